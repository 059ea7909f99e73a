/*
 * Keeps the latest known state of each non-template container in a Hashtable keyed by canonical
 * name string. Each value is a one-element Object array holding the ContainerState, and that array
 * is the per-container lock. Containers start in state 0 with host "<UNKNOWN>". The update methods
 * compare timestamps so that stale notifications are dropped. State 1 resets component states, and
 * while a container is in state 3 its component updates are applied.
 */
package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.runtime.impl.ContainerState;

import java.util.Enumeration;
import java.util.Hashtable;

//
// This class manages "CURRENT" domain state, i.e. the most recently
// known state of each container in the domain.
//
final class CurrentDomainState {

    /**
     * Values are one-element arrays rather than states, so an updater can lock the array and
     * replace element 0 without touching the map entry or locking the whole table.
     */
    private Hashtable m_containerStates; // <canonical name, { ContainerState }>

	// Constructor. Creates state of container with specified configuration objects
    CurrentDomainState( IElement[] containerConfigs ) {

        m_containerStates = new Hashtable();

        for ( int i = 0; i < containerConfigs.length; i++ )
            addContainer( containerConfigs[ i ] );
    }

    void addContainer( IElement containerConfig ) {

		// The cast requires every configuration passed here to be an IDirElement, otherwise a
		// ClassCastException is thrown.
		if(((IDirElement)containerConfig).isTemplate())
			return;

        IContainerIdentity id = new ContainerIdentity(containerConfig);

        IElementIdentity configId = id.getConfigIdentity();

        // The uid is empty, so the key depends only on domain and container name, and adding a
        // second container with the same names replaces the earlier entry.
        CanonicalName cName = new CanonicalName(
                id.getDomainName(),
                id.getContainerName(),
                "" /* empty container uid */ );

        ContainerState cState = new ContainerState( cName, configId);
        cState.setState( (short)0 );
        cState.setContainerHost( "<UNKNOWN>" );

        //put containerState objects into a "combo" array for synchronization
        m_containerStates.put(cName.getCanonicalName(), new Object[] {cState});
    }

    /**
     * Matches on the configuration identity name rather than on the map key. It stops at the first
     * match, so at most one entry is removed per call.
     */
    void removeContainer( String containerConfigName ) {
        // Hashtable methods lock on the table itself, so holding this lock keeps puts and removes
        // out for the whole scan.
        synchronized( m_containerStates ) {            
            Enumeration c = m_containerStates.keys();
            while ( c.hasMoreElements() ) {

                Object key = c.nextElement();

                IContainerState cs = (IContainerState)
                    (((Object[])m_containerStates.get(key))[0]);

                IContainerIdentity identity = cs.getRuntimeIdentity();
                IElementIdentity config = identity.getConfigIdentity();
                
                if ( config.getName().equals( containerConfigName ) ) {
                    m_containerStates.remove( key );
                    break;
                }
            }
        }
    }

    /**
     * The returned array is new, but its elements are the live state objects held at that moment.
     * A later replacement of element 0 is not reflected in it.
     */
    IContainerState[] getDomainState() {
        synchronized( m_containerStates ) {            
            Object[] combos = m_containerStates.values().toArray();
    
            IContainerState[] states = new IContainerState[combos.length];
            for ( int i = 0; i < combos.length; i++ ) {
    
                Object[] combo = (Object[])combos[ i ];
                states[ i ] = (IContainerState)combo[ 0 ];
            }

            return states;
        }
    }
    
    // Returns the state of the container or null if the container is unknown
    ContainerState getContainerState( String containerName )
    {
        // No lock is taken here. The caller gets whichever state object element 0 holds at that
        // instant.
        Object[] combo = (Object[])m_containerStates.get( containerName );
        if ( combo == null ) {
            return null;
        }
        
        return (ContainerState)combo[ 0 ];
    }
    

    // Replaces the stored container state unless it is older than the existing one
    void updateContainerState( String containerName, 
        IContainerState updatedContainerState ) 
    {
        // An unknown container name is silently ignored.
        Object[] combo = (Object[])m_containerStates.get( containerName );
        if ( combo == null ) {
            return;
        }
    
        synchronized ( combo )
        {        
            ContainerState toChange = (ContainerState)combo[ 0 ];
            
            // if updatedContainerState timestamp is < existing timestamp, 
            // return without change
            if ( updatedContainerState.getTimeStamp() < 
                    toChange.getTimeStamp() )
            {
                return;
            }            
            combo[ 0 ] = updatedContainerState;
          }
    }
        
    // Returns true only if the container was switched to state 3
    boolean updateContainerState( String containerName, short state, long timestamp ) {

        // An unknown name throws instead of returning. DomainStateMonitor catches this exception
        // to drop the check of a removed container.
        Object[] combo = (Object[])m_containerStates.get( containerName );
        if ( combo == null ) {
            throw new IllegalArgumentException();
        }
    
        synchronized ( combo )
        {
            
            ContainerState toChange = (ContainerState)combo[ 0 ];

            if ( state == 1 )
            {
            
                // switch container to state 1 and reset all existing component states

                if ( timestamp != toChange.getTimeStamp() &&
                     (timestamp == 0 || timestamp >= toChange.getTimeStamp()) )
                {
                    toChange.setTimestamp( timestamp );

                    // If the container is already in state 1, only the timestamp moves; component
                    // states are left untouched.
                    if ( toChange.getState() == 1 )
                        return false;
                    
                    toChange.setState( (short)1 );

                    // clear old component's states
                    IComponentState[] components = toChange.getComponentStates();

                    for ( int i = 0; i < components.length; i++ )
                    {
                        ComponentState component = (ComponentState)components[ i ];

                        component.setState( (short)1 );
                        component.setLastErrorLevel( 0 );
                        component.setLastErrorDescription( "" );
                    }
                }

                return false;
            }
            else if ( state == 3 ) {
        
                // Needs a strictly newer timestamp. True is returned only when the state actually
                // changes to 3 from another value.
                if ( timestamp > toChange.getTimeStamp() )
                {                                    
                    toChange.setTimestamp( timestamp );
                    
                    if ( toChange.getState() == 3 )
                        return false;

                    // if different state, set to 3
                    toChange.setState( (short)3 );
                    return true;
                }

                // notification is not newer than the current state, ignore it
                return false;
            }

            // any other state is ignored
            return false;
        }
    }

    /**
     * Returns false when the container is unknown, when a component was updated under a container
     * already in state 3, or when the update was ignored. It returns true when a state-3 container
     * gets a stale update or lacks the component, and when an incoming state 3 forces the
     * container to 3.
     */
    boolean updateComponentState( String containerName, String componentName, 
        short state, String lastErrorDescription, Integer lastErrorLevel,
        long timestamp )
    {                        
        Object[] combo = (Object[])m_containerStates.get( containerName );
        if ( combo == null ) {
            return false;
        }
    
        synchronized ( combo )
        {
            ContainerState toChange = (ContainerState)combo[ 0 ];

            // While the container is in state 3, any incoming component state is applied, provided
            // it is newer.
            if ( toChange.getState() == 3 )
            {
                // Stale or same-time updates are skipped without changing anything.
                if ( timestamp <= toChange.getTimeStamp() )
                {
                    return true;
                }

                //update timestamp
                toChange.setTimestamp( timestamp );

                // update the matching component state
                IComponentState[] componentStates = toChange.getComponentStates();
                // Only the first component with a matching name is updated.
                for ( int i = 0; i < componentStates.length; i++ )
                {
                    if ( componentStates[ i ].getRuntimeIdentity().
                             getComponentName().
                             equals( componentName ) 
                       )
                    {
                
                        updateComponentState( componentStates[ i ], state,
                            lastErrorDescription, lastErrorLevel
                            );

                        return false;
                    }
                }

                // nested component is not found
                return true;
            } 
            else if ( state == 3 )
            {
                // Here the container is not in state 3 but the component reports 3, so the
                // container is switched to 3 as well.
                if ( timestamp <= toChange.getTimeStamp() )
                {
                    return true;
                }

                // give new timestamp to container
                toChange.setTimestamp( timestamp );

                // force also container state change
                toChange.setState( (short)3 );

                // Unlike the loop above, this one updates every component with a matching name.
                IComponentState[] componentStates = toChange.getComponentStates();
                for ( int i = 0; i < componentStates.length; i++ )
                {
                    if ( componentStates[ i ].getRuntimeIdentity().
                             getComponentName().
                             equals( componentName ) 
                       )
                    {
                        updateComponentState( componentStates[ i ], state,
                            lastErrorDescription, lastErrorLevel
                            );
                    }
                }

                return true;
            }

            // The container is not in state 3 and the incoming state is not 3, so the update is
            // ignored.
            return false;
        }
    }
    
    void removeComponentState( String containerName, String componentName,
    long timestamp )
    {
        Object[] combo = (Object[])m_containerStates.get( containerName );
        if ( combo == null ) {
            return;
        }
    
        synchronized ( combo )
        {
            ContainerState toChange = (ContainerState)combo[ 0 ];

            // Removals are ignored while the container is in state 1. An equal timestamp is
            // accepted, and only an older one is rejected.
            if ( toChange.getState() == 1 )
            {
                return;
            }            
            else if ( timestamp < toChange.getTimeStamp() )
            {
                return;
            }
            
            toChange.setTimestamp( timestamp );
            toChange.removeComponentState( componentName );
        }        
    }

    /**
     * This private overload writes the values directly, without any timestamp check. Callers hold
     * the container's lock.
     */
    private void updateComponentState( IComponentState cState, short state, 
        String lastErrorDescription, Integer lastErrorLevel
        ) 
    {        
        ((ComponentState)cState).setState( state );
        ((ComponentState)cState).setLastErrorDescription( lastErrorDescription );
        ((ComponentState)cState).setLastErrorLevel( lastErrorLevel );
    }

}
