/*
 * Runs a scheduling loop that polls each container's state and records it in CurrentDomainState.
 * Pending Check entries sit in a list ordered by scheduled time, and the loop wakes at least once
 * a second to start a thread for each due check at the head. Each check reads its interval and
 * timeout from the container configuration, polls through AgentManager, stores the result, then
 * replaces itself with a successor inserted in time order. The reschedule methods align the list
 * with the domain state, and cleanup stops the loop.
 */
package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.runtime.IContainerState;

import java.util.ArrayList;
import java.util.HashSet;

//
// Status polling mechanism
//
final class DomainStateMonitor extends Thread {
	
	private AgentManager m_manager;
	private CurrentDomainState m_domainState;
	private IComponentContext m_context;
	
	/**
	 * These defaults are used when the container's MONITORING attribute set lacks a value or
	 * cannot be read.
	 */
	private Integer m_defaultStatusPollInterval = new Integer(60); // in seconds
	private Integer m_defaultStatusPollTimeout = new Integer(30); // in seconds
	
	/**
	 * The loop only looks at the head, so entries are kept in ascending scheduledTime order.
	 * Entries at Long.MAX_VALUE, whether running or disabled, sit at the tail.
	 */
	private ArrayList m_scheduledStatusChecks = new ArrayList();
	private boolean m_run = true;

	// Constructor
	DomainStateMonitor(AgentManager manager, CurrentDomainState domainState, IComponentContext context) {
		super("AGENT MANAGER - Domain State Monitor");
		m_manager = manager;
		m_domainState = domainState;
		m_context = context;
	}

	public void run() {
	
		reschedule();
		
		while (m_run) {
			
			synchronized (DomainStateMonitor.this) {
	
				while (m_scheduledStatusChecks.size() > 0) {
				
					Check check = (Check)m_scheduledStatusChecks.get(0);
					
					// A check created with time 0 by either reschedule method is always due.
					if (check.scheduledTime < System.currentTimeMillis()) {
						// Setting MAX_VALUE and moving the check to the tail keeps it from
						// starting twice. It also marks the check as parked for
						// reschedule(String).
						check.scheduledTime = Long.MAX_VALUE;
						m_scheduledStatusChecks.remove(check);
						m_scheduledStatusChecks.add(check);
						
						// Each poll gets its own thread, so a container that blocks up to its
						// timeout does not delay the others.
						Thread t = new Thread(check, "AGENT MANAGER - Domain State Monitor Check");
						t.start();
					}
					else {
						break;
					}
				}				

				if (m_run) {
					try {
						// wait releases the monitor, which lets Check threads and the reschedule
						// methods edit the list. The notify in cleanup ends the wait early.
						DomainStateMonitor.this.wait(1000);
					}
					catch(InterruptedException exc) {
						// ignore
					}
				}
			}
		}
	}
	
	synchronized void cleanup() {
		m_scheduledStatusChecks.clear();
		m_run = false;
		notify();
	}

    synchronized void reschedule() {

		// Checks for containers no longer in the domain state are removed. New containers get a
		// time-0 check at the head, and existing checks keep their schedule.
		IContainerState[] states = m_domainState.getDomainState();

		HashSet newContainers = new HashSet();

		for (int i=0; i<states.length; i++) {
			newContainers.add(states[i].getRuntimeIdentity().getCanonicalName());
		}

	    Object[] oldStatusChecks = m_scheduledStatusChecks.toArray();

		HashSet oldContainers = new HashSet();
		
		for (int i=0; i<oldStatusChecks.length; i++) {
			
			if (newContainers.contains(((Check)oldStatusChecks[i]).container)) {
				oldContainers.add(((Check)oldStatusChecks[i]).container);
			}
			else {
				m_scheduledStatusChecks.remove(oldStatusChecks[i]);
			}
		}
		
		for (int i=0; i<states.length; i++) {
			String containerName = states[i].getRuntimeIdentity().getCanonicalName();
			if (!oldContainers.contains(containerName)) {
				m_scheduledStatusChecks.add(0, new Check(0, containerName));
			}
		}
    }

    /**
     * Acts only on a check parked at Long.MAX_VALUE, replacing it with an immediate one. A check
     * with a pending time, or an unknown container, leaves the list unchanged.
     */
    synchronized void reschedule(String container) {

		int size = m_scheduledStatusChecks.size();

		for (int i=0; i<size; i++) {
			Check check = (Check)m_scheduledStatusChecks.get(i);
			if (check.container.equals(container)) {
				if (check.scheduledTime==Long.MAX_VALUE) {
					m_scheduledStatusChecks.remove(i);
					m_scheduledStatusChecks.add(0, new Check(0, check.container));
				}
				return;
			}
		}
    }

	private final class Check implements Runnable, Comparable {
		
		long scheduledTime;
		String container;
		long[] pollingParams = new long[2]; // interval and timeout in millisecconds
		
		private Check(long scheduledTime, String container) {
			this.scheduledTime = scheduledTime;
			this.container = container;
		}
		
		public void run() {

			// If the container or its configuration is gone, the check drops itself and schedules
			// no successor.
			if (!updatePollingParams()) {
				synchronized (DomainStateMonitor.this) {
					m_scheduledStatusChecks.remove(this);
				}
				return;
			}

			long now = System.currentTimeMillis();

			// With interval 0 no poll happens, and the successor is parked at Long.MAX_VALUE until
			// reschedule(String) revives it.
			if (pollingParams[0]!=0) { // If interval is zero -> don't poll, just reschedule
											
				long timeout = now + pollingParams[1];
				
				try {
					if ((m_manager.m_traceMask & 0x10)>0) {
						m_context.logMessage("Polling container: "+container, 7);
					}

					IContainerState state = m_manager.getContainerState(container, pollingParams[1]);

					m_domainState.updateContainerState(container, state);
				}
				catch(Exception ex) {
					
					try {
						// A failed poll records state 1 stamped with the poll start time.
						m_domainState.updateContainerState(container, (short)1, now); // No response
					}
					catch(IllegalArgumentException exc) {
						// container is no longer known to the domain state
						synchronized (DomainStateMonitor.this) {
							m_scheduledStatusChecks.remove(this);
						}
						return;
					}
				}
				
				// After polling container may be removed from configuration
				if (!updatePollingParams()) {
					synchronized (DomainStateMonitor.this) {
						m_scheduledStatusChecks.remove(this);
					}
					return;
				}
			}
			
			// Schedule next check
			long scheduledTime = (pollingParams[0]==0 ? Long.MAX_VALUE : now + pollingParams[0]);
			// With the default 60 s interval, the successor is due at now + 60000 ms.
			Check newCheck = new Check(scheduledTime, container);


			synchronized (DomainStateMonitor.this) {

				// The running check is removed from its parked tail position before the successor
				// is inserted.
				m_scheduledStatusChecks.remove(this);

				if (newCheck.scheduledTime == Long.MAX_VALUE) {
					m_scheduledStatusChecks.add(newCheck);
					return;	
				}
				
				
				int size = m_scheduledStatusChecks.size();

				// Inserts the successor before the first later entry, so ascending order holds.
				// Equal times are ordered by container name.
				for (int i=0; i<size; i++) {
					if (newCheck.compareTo((Check)m_scheduledStatusChecks.get(i))<0) {
						m_scheduledStatusChecks.add(i, newCheck);
						return;
					}
				}
				
				m_scheduledStatusChecks.add(newCheck);			
			}
		}
		
		// Reads poll interval and timeout from the container configuration (defaults if absent);
		// returns false if the container or its configuration no longer exists
		private boolean updatePollingParams() {
			
			Integer pollInterval = null;
			Integer timeout = null;
				
			// Any exception while reading the configuration still returns true, and the poll then
			// uses the defaults.
			try {
				IContainerState state = m_domainState.getContainerState(container);
				if (state==null) { return false; }
				IElement config = m_context.getConfiguration(
						state.getRuntimeIdentity().getConfigIdentity().getName(),
						true);
				if (config==null) { return false; }
					
				IAttributeSet monitoring = (IAttributeSet)config.getAttributes().getAttribute("MONITORING");
				if (monitoring!=null) {
					pollInterval = (Integer)monitoring.getAttribute("STATUS_POLL_INTERVAL");
					timeout = (Integer)monitoring.getAttribute("STATUS_POLL_TIMEOUT");
				}
				return true;
			}
			catch(Exception ex) {
				return true;
			}
			finally {
				// This runs on every exit, including the early false returns. A missing interval
				// becomes 60 * 1000 = 60000 ms, and a missing timeout 30000 ms.
				pollInterval = (pollInterval!=null ? pollInterval : m_defaultStatusPollInterval);
				timeout = (timeout!=null ? timeout : m_defaultStatusPollTimeout);
				pollingParams[0] = pollInterval.intValue()*1000;
				pollingParams[1] = timeout.intValue()*1000;
			}						
		}
		
		// Compare scheduled times, then by container name
		public int compareTo(Object rhs) {
			
			// Orders by scheduled time, then by container name, and returns 0 only for the same
			// object or equal time and name.
			if (rhs==this) {
				return 0;
			}

			if (scheduledTime < ((Check)rhs).scheduledTime) {
				return -1;
			} else if (scheduledTime > ((Check)rhs).scheduledTime) {
				return 1;
			}
			
			return container.compareTo(((Check)rhs).container);
		}
	}
}
