/*
 * Keeps the directory's authentication domains in step with their user and group sources. At
 * construction it reads each domain descriptor under /authentication/domains and, for external
 * domains, loads and caches the management SPI class and connects an AuthSource. It then imports
 * users and groups for the domains that need it and starts the background updates. An external
 * domain is kept current either by its own ServiceMaintainer that re-reads the whole source, or by
 * an EventListener that applies pushed changes and queues them while delayed. A shared refresh
 * thread stamps the _MFRefreshTime element of the domains that no polling thread stamps. All
 * writes go through DSUpdater, which registers the calling thread so okToModify and okToDeleteDir
 * let it change the protected external directories and refresh elements that other threads are
 * refused.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.mx.util.ServiceMaintenance;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Passed as this to every AuthSource it creates; its two logging methods forward to the directory
 * service.
 */
final class AuthenticationConfigManager implements ILogger, IDebuggingMasks
{

	/**
	 * Base name of the per-domain element whose RECENT_REFRESH_TIME attribute holds the last
	 * refresh in milliseconds; okToModify refuses it to unregistered threads in any directory.
	 */
	public static final String	MF_REFRESH_ELEMENT	= "_MFRefreshTime";
	private static final String	NEWLINE				= System.getProperty("line.separator");

	/**
	 * Timeout given to getUsers and getGroups during the initial import in the constructor.
	 */
	private static final long	INITIALIZE_DOMAIN_TIMEOUT	= 30000;	// 30 seconds

	/**
	 * Timeout for source reads after start-up: by polling threads, event recovery and
	 * connection-parameter changes.
	 */
	private static final long	ASYNC_UPDATE_TIMEOUT		= 60000;	// 60 seconds

	/**
	 * Polling period of each external domain without an event listener; the constructor swaps in
	 * the test value when asked.
	 */
	private static final long	UPDATE_FREQUENCY			= 600000;	// 10 minutes

	private static final long	TEST_UPDATE_FREQUENCY		= 5000;		// for tests

	/**
	 * 4 × 600000 = 2400000 ms between refresh stamps; both test values are 5000 ms, so tests stamp
	 * on every poll.
	 */
	private static final long	REFRESH_FREQUENCY			= UPDATE_FREQUENCY * 4;	// 40 minutes

	private static final long	TEST_REFRESH_FREQUENCY		= TEST_UPDATE_FREQUENCY;	// for tests

	private static final String	DOMAINS_DIRECTORY			= "/authentication/domains";
	private static final String	DOMAIN_DESCRIPTOR			= "_MFDomainDescriptor";

	private static final String	DOMAIN_DESC_TYPE			= "MF_AUTHENTICATION_DOMAIN";

	private static final String	EXTERNAL_USER_TYPE			= "MF_AUTHENTICATION_USER";
	private static final String	EXTERNAL_GROUP_TYPE			= "MF_AUTHENTICATION_GROUP";

	private static final String	REFRESH_TYPE				= "MF_REFRESH_TIME";

	/**
	 * Version string given to every element this class creates.
	 */
	private static final String	AUTH_RELEASE_VERSION		= "2.0";

	private static final String	SPI_DESC_TYPE				= "MF_MANAGEMENT_SPI";

	/**
	 * MEMBER_TYPE value written for each group member, since only users are stored as members.
	 */
	private static final String	USER_GROUP_MEMBER_TYPE		= "user";

	// descriptor attributes
	private static final String	MEMBER_TYPE					= "MEMBER_TYPE";
	private static final String	MEMBER_NAME					= "MEMBER_NAME";

	// domain descriptor attributes
	private static final String	DOMAIN_NAME_ATT				= "DOMAIN_NAME";
	private static final String	DOMAIN_MGMT_SPI_ATT			= "MGMT_SPI";
	private static final String	DOMAIN_EXTERNAL_ATT			= "EXTERNAL";
	private static final String	DOMAIN_CONNECTION_PARAM_ATT	= "CONNECTION_PARAMETERS";

	// external user descriptor attributes
	private static final String	EXTERNAL_USER_NAME_ATT		= "USER_NAME";
	private static final String	EXTERNAL_USER_PASSWORD_ATT	= "PASSWORD";

	// external group descriptor attributes
	private static final String	EXTERNAL_GROUP_NAME_ATT		= "GROUP_NAME";
	private static final String	EXTERNAL_GROUP_MEMBERS_ATT	= "GROUP_MEMBERS";

	// authentication management SPI attributes
	private static final String	SPI_SOURCE_TYPE_ATT			= "MGMT_SPI_NAME";
	private static final String	SPI_CLASS_NAME_ATT			= "CLASS_NAME";
	private static final String	SPI_CLASSPATH_ATT			= "CLASSPATH";

	// refresh time element attributes
	private static final String	REFRESH_TIME_ATT			= "RECENT_REFRESH_TIME";

	// dir constants
	private static final String	EXTERNAL_DIR				= "external";
	/**
	 * Relative to a domain directory: domainID + "/" + this gives the directory that holds one
	 * element per external user.
	 */
	private static final String	EXTERNAL_USERS_DIR			= "external/_MFUsers";
	private static final String	EXTERNAL_GROUPS_DIR			= "external/_MFGroups";

	private DirectoryService	m_ds;
	private DSUpdater			m_dsUpdater;

	/**
	 * Loaded domains keyed by directory name; a Hashtable because polling, refresh and listener
	 * threads read it while other calls remove entries.
	 */
	private Hashtable			m_domains;
	/**
	 * SPI configurations keyed by SPI element name, so domains that reference the same SPI share
	 * one loaded class.
	 */
	private HashMap				m_spis;
	private ILogger				m_logger;

	/**
	 * Every directory found under the domains directory, including those that failed to load;
	 * lookups in m_domains skip the failed ones.
	 */
	private IDirIdentity[]		m_domainIDs;
	/**
	 * Used as a set of protected external user and group directories; rebuilt by
	 * getNeedUpdateDomains.
	 */
	private HashMap				m_forbiddenDirs;

	/**
	 * The shared refresh thread, created only when some domain needs it.
	 */
	private ServiceMaintainer	m_DSManagedUpdateThread;

	/**
	 * True until createAsyncUpdates runs and again after stopAsyncUpdates; while true,
	 * connection-parameter changes are ignored.
	 */
	private boolean				m_isStopped									= true;

	/**
	 * Set once by close(); afterwards descriptor changes are ignored.
	 */
	private boolean				m_isClosing									= false;

	private long				m_updateFrequency;

	private long				m_refreshFrequency;



	/**
	 * The order matters: domains must be loaded before getNeedUpdateDomains can create their
	 * directories and refresh elements, and the initial import runs before the update threads
	 * start.
	 */
	AuthenticationConfigManager(final DirectoryService ds, final ILogger logger, final boolean useTestFrequencies)
		throws DirectoryServiceException
	{
		m_ds = ds;
		m_dsUpdater = new DSUpdater();
		m_logger = logger;

		m_updateFrequency = useTestFrequencies ? TEST_UPDATE_FREQUENCY : UPDATE_FREQUENCY;
		m_refreshFrequency = useTestFrequencies ? TEST_REFRESH_FREQUENCY : REFRESH_FREQUENCY;

		getDomainsFromDS();
		initDomains(INITIALIZE_DOMAIN_TIMEOUT, getNeedUpdateDomains());
		createAsyncUpdates(m_updateFrequency);
	}



	// ****************************************

	public final void logInformativeMessage(final String msg)
	{
		// Forwarded to the directory service so AuthSource messages share its log.
		m_ds.logMessage(msg);
	}



	public final void logDebugMessage(final int mask, final String msg)
	{
		m_ds.logDebugMessage(mask, msg);
	}



	// ****************************************

	public synchronized final void modifyDomainConnectionParameters(final IElement elem)
	{

		// Reacts to a changed domain descriptor by reconnecting an external domain whose
		// connection parameters differ. Once closed, or while updates are stopped, the change is
		// dropped. A failed reconnect removes the domain from m_domains.
		if (m_isClosing)
		{
			return;
		}

		HashMap newParameters = null;

		EntityName ename = null;

		try
		{
			// The descriptor lives inside its domain directory, so its parent name is the domain
			// ID: "<domainDir>/_MFDomainDescriptor" gives "<domainDir>".
			ename = new EntityName(elem.getIdentity().getName());
		}
		catch (ConfigException e)
		{
			e.printStackTrace();
			return;
		}

		String domainID = ename.getParent();

		DomainConfiguration domain = (DomainConfiguration) m_domains.get(domainID);

		if (domain == null)
		{
			// not a new element. It is a modification of an existing domain
			// descriptor -
			// and a weird case of a missing domain.
			return;
		}

		if (!domain.m_external)
		{
			// not interested
			return;
		}

		if (m_isStopped)
		{
			// another weird case - ignore the new connection parameters
			m_ds.logMessage("Ignores new connection parameters of domain \"" + domain.m_name + "\", with configuration id \""
				+ domain.m_domainID + "\" since the Directory Service is in a read-only state.");
			return;
		}

		// A missing attribute set means no parameters, which validConnectionParameters accepts.
		IAttributeSet params = (IAttributeSet) elem.getAttributes().getAttribute(DOMAIN_CONNECTION_PARAM_ATT);
		newParameters = params == null ? null : params.getAttributes();

		if (!this.validConnectionParameters(newParameters))
		{
			m_ds.logMessage("The new connection parameters of domain \"" + domain.m_name + "\", with configuration id \""
				+ domain.m_domainID
				+ "\" are not valid - the new parameters are ignored.");
			return;
		}

		if (equalConnectionParam(newParameters, domain.m_connectionParameters))
		{
			// no changes
			return;
		}

		// Updates are stopped before the source is closed, so no polling thread or listener replay
		// uses the old source while it is replaced.
		stopAsyncUpdate(domain);

		close(domain);

		domain.m_connectionParameters = newParameters;

		// Connects with the new parameters and registers a fresh listener; failure leaves
		// m_externalSource null.
		createAuthSource(domain, m_logger);

		if (domain.m_externalSource == null)
		{
			m_ds.logMessage("Failed to connect with new connection parameters of domain \"" + domain.m_name + "\", with configuration id \""
				+ domain.m_domainID + "\".");
			m_ds.logMessage("Domain \"" + domain.m_name + "\" is not being updated from the external source.");
			// The domain is dropped from the map, so polling, refresh stamping and
			// getExternalDomainsDescriptors no longer see it.
			m_domains.remove(domainID);
			return;
		}

		// Only event-driven domains are re-imported here; a polled domain gets fresh data from the
		// thread started below.
		if (domain.m_eventListener != null)
		{
			try
			{
				updateAll(domain, ASYNC_UPDATE_TIMEOUT, true);
			}
			catch (Exception e)
			{

				// A timeout keeps the domain, since later events or polls can bring it up to date;
				// any other failure disconnects and drops it.
				if (e instanceof TimeoutException)
				{
					// will try later
				}
				else
				{
					m_ds.logMessage("Failed to update domain \"" + domain.m_name + "\": " + e.getMessage());
					m_ds.logMessage("Domain \"" + domain.m_name + "\" is not being updated from the external source.");

					close(domain);
					m_domains.remove(domainID);
					return;
				}
			}
		}

		// For an event-driven domain this leaves delay mode and replays the queued events;
		// otherwise it starts a new polling thread.
		startExternalAsyncUpdate(domain, m_updateFrequency);
	}



	/**
	 * Both null counts as equal and exactly one null as different; otherwise the sizes must match
	 * and each key of cp1 must map to an equal string in cp2. Example: {host=a} against {host=b}
	 * gives false.
	 */
	private boolean equalConnectionParam(final HashMap cp1, final HashMap cp2)
	{

		if (cp1 == null && cp2 == null)
		{
			return true;
		}

		if (cp1 == null)
		{
			return false;
		}

		if (cp2 == null)
		{
			return false;
		}

		if (cp1.size() != cp2.size())
		{
			return false;
		}

		for (Iterator iter = cp1.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();
			String value1 = (String) cp1.get(key);
			String value2 = (String) cp2.get(key);

			if (value2 == null)
			{
				return false;
			}

			if (!value1.equals(value2))
			{
				return false;
			}
		}

		return true;
	}



	/**
	 * Null is accepted as no parameters; any value that is not a String fails the whole map.
	 */
	private boolean validConnectionParameters(final HashMap params)
	{

		if (params == null)
		{
			// no parameters - that is alright
			return true;
		}

		Collection values = params.values();

		for (Iterator iter = values.iterator(); iter.hasNext();)
		{
			if (!(iter.next() instanceof String))
			{
				return false;
			}
		}

		return true;
	}



	/**
	 * Users are imported before groups; a TimeoutException from the source propagates before
	 * anything after it runs, and the refresh stamp is written only when asked.
	 */
	private void updateAll(final DomainConfiguration domain, final long timeout, final boolean updateRefreshElement)
		throws DirectoryServiceException, TimeoutException
	{
		updateExternalUsers(domain, timeout);
		updateExternalGroups(domain, timeout);

		if (updateRefreshElement)
		{
			updateRefreshElement(domain.m_domainID + "/" + MF_REFRESH_ELEMENT);
		}
	}



	private void updateExternalUsers(final DomainConfiguration domain, final long timeout)
		throws TimeoutException
	{

		// The timeout is passed to the source; its TimeoutException goes to the caller.
		IPasswordUser[] users = domain.m_externalSource.getUsers(timeout);

		if (users == null)
		{
			users = new IPasswordUser[0];
		}

		String parentName = domain.m_domainID + "/" + EXTERNAL_USERS_DIR;

		// convert
		IDirElement[] elements = externalUsersToElements(users, parentName, domain.m_name);

		try
		{
			// Passes the users directory as the directory to clear, unlike appendExternalUsers,
			// which passes null for incremental event updates.
			m_dsUpdater.importFromList(elements, new String[]
				{
					parentName
				});
		}
		catch (Throwable er)
		{
			// Import failures are only logged, so updateAll still goes on to groups and the
			// refresh stamp.
			er.printStackTrace();
			m_ds.logMessage(er.toString());
		}
	}



	/**
	 * Incremental form of updateExternalUsers used by the event listener: the same conversion, but
	 * the import gets no directory to clear.
	 */
	private void appendExternalUsers(final IPasswordUser[] rawUsers, final DomainConfiguration domain)
	{

		IPasswordUser[] users = rawUsers;

		if (users == null)
		{
			users = new IPasswordUser[0];
		}

		String parentName = domain.m_domainID + "/" + EXTERNAL_USERS_DIR;

		// convert
		IDirElement[] elements = externalUsersToElements(users, parentName, domain.m_name);

		try
		{
			m_dsUpdater.importFromList(elements, null);
		}
		catch (Throwable er)
		{
			er.printStackTrace();
			m_ds.logMessage(er.toString());
		}
	}



	private void updateExternalGroups(final DomainConfiguration domain, final long timeout)
		throws TimeoutException
	{

		IGroup[] groups = domain.m_externalSource.getGroups(timeout);

		if (groups == null)
		{
			groups = new IGroup[0];
		}

		String parentName = domain.m_domainID + "/" + EXTERNAL_GROUPS_DIR;

		// convert
		IDirElement[] elements = externalGroupsToElements(groups, parentName, domain.m_name);

		try
		{
			m_dsUpdater.importFromList(elements, new String[]
				{
					parentName
				});
		}
		catch (Throwable er)
		{
			er.printStackTrace();
			m_ds.logMessage(er.toString());
		}
	}



	private void appendExternalGroups(final IGroup[] rawGroups, final DomainConfiguration domain)
	{

		IGroup[] groups = rawGroups;

		if (groups == null)
		{
			groups = new IGroup[0];
		}

		String parentName = domain.m_domainID + "/" + EXTERNAL_GROUPS_DIR;

		// convert
		IDirElement[] elements = externalGroupsToElements(groups, parentName, domain.m_name);

		try
		{
			m_dsUpdater.importFromList(elements, null);
		}
		catch (Throwable er)
		{
			er.printStackTrace();
			m_ds.logMessage(er.toString());
		}
	}



	/**
	 * principalType is the relative directory (users or groups), so each name becomes
	 * domainID/principalType/principal.
	 */
	private void deleteExternalPrincipals(final String[] principals, final DomainConfiguration domain, final String principalType)
	{

		try
		{
			m_dsUpdater.deleteElements(externalPrincipalToElementNames(principals, domain.m_domainID + "/" + principalType));
		}
		catch (Throwable er)
		{
			er.printStackTrace();
			m_ds.logMessage(er.toString());
		}
	}



	/**
	 * Example: parent "<domainDir>/external/_MFUsers" with ["bob"] gives
	 * ["<domainDir>/external/_MFUsers/bob"].
	 */
	private String[] externalPrincipalToElementNames(final String[] externals, final String parentName)
	{

		String[] names = new String[externals.length];

		for (int i = 0; i < externals.length; i++)
		{
			names[i] = parentName + "/" + externals[i];
		}

		return names;
	}



	/**
	 * Builds one element per distinct group name, named under groupsDir. Each member is stored as
	 * a nested attribute set keyed by the user name, holding MEMBER_NAME and MEMBER_TYPE "user".
	 */
	private IDirElement[] externalGroupsToElements(final IGroup[] groups, final String groupsDir, final String domainName)
	{
		ArrayList validElementArray = new ArrayList();

		HashMap examinedGroups = new HashMap();

		for (int i = 0; i < groups.length; i++)

		{
			IPasswordUser[] users = groups[i].getGroupUsers();

			if (users == null)
			{
				users = new IPasswordUser[0];
			}

			String groupName = groups[i].getName();

			// put returns the earlier value, so non-null means the name was already seen and the
			// first group with it is kept.
			if (examinedGroups.put(groupName, Boolean.TRUE) != null)
			{
				m_ds.logMessage("A duplicate group \"" + groupName + "\"  was received from external source of domain \"" + domainName
					+ "\" - ignoring the second one.");
				continue;
			}

			IDirElement member = ElementFactory.createElement(groupsDir + "/" + groupName, EXTERNAL_GROUP_TYPE, AUTH_RELEASE_VERSION);
			IAttributeSet descriptor = member.getAttributes();

			try
			{
				// name
				descriptor.setStringAttribute(EXTERNAL_GROUP_NAME_ATT, groupName);

				// members

				IAttributeSet memberofset = descriptor.createAttributeSet(EXTERNAL_GROUP_MEMBERS_ATT);

				for (int j = 0; j < users.length; j++)
				{
					String userName = users[j].getName();

					IAttributeSet userentry = memberofset.createAttributeSet(userName);

					userentry.setStringAttribute(MEMBER_NAME, userName);
					userentry.setStringAttribute(MEMBER_TYPE, USER_GROUP_MEMBER_TYPE);

				}

				validElementArray.add(member.doneUpdate());
			}
			catch (Throwable error)
			{
				// Any attribute failure becomes an Error through throwError and propagates out of
				// this method, ending the whole conversion.
				throwError(error);
			}
		}

		IDirElement[] validElementResult = new IDirElement[validElementArray.size()];
		validElementArray.toArray(validElementResult);

		return validElementResult;
	}



	/**
	 * Builds one element per distinct user name, holding the name and the password bytes;
	 * duplicates after the first are logged and skipped.
	 */
	private IDirElement[] externalUsersToElements(final IPasswordUser[] users, final String usersDir, final String domainName)
	{

		ArrayList validElementArray = new ArrayList();

		HashMap examinedUsers = new HashMap();

		for (int i = 0; i < users.length; i++)
		{
			String userName = users[i].getName();

			if (examinedUsers.put(userName, Boolean.TRUE) != null)
			{
				m_ds.logMessage("A duplicate User \"" + userName + "\"  was received from external source of domain \"" + domainName
					+ "\" - ignoring the second one.");
				continue;
			}

			byte[] password = users[i].getPassword();


			IDirElement member = ElementFactory.createElement(usersDir + "/" + userName, EXTERNAL_USER_TYPE, AUTH_RELEASE_VERSION);
			IAttributeSet attributes = member.getAttributes();

			try
			{
				// name
				attributes.setStringAttribute(EXTERNAL_USER_NAME_ATT, userName);

				// password
				attributes.setBytesAttribute(EXTERNAL_USER_PASSWORD_ATT, password);

				validElementArray.add(member.doneUpdate());
			}
			catch (Throwable error)
			{
				throwError(error);
			}
		}

		IDirElement[] validElementResult = new IDirElement[validElementArray.size()];
		validElementArray.toArray(validElementResult);

		return validElementResult;
	}



	/**
	 * The time starts at 0, which getNeedUpdateDomains reads as never refreshed and so as needing
	 * an initial import.
	 */
	private IBasicElement createRefreshElement(final String refreshElementName)
	{
		IBasicElement refreshElement = null;

		IDirElement member = ElementFactory.createElement(refreshElementName, REFRESH_TYPE, AUTH_RELEASE_VERSION);

		IAttributeSet attributes = member.getAttributes();

		try
		{
			// refresh time
			attributes.setLongAttribute(REFRESH_TIME_ATT, new Long(0));
			refreshElement = member.doneUpdate();
		}
		catch (Throwable error)
		{
			throwError(error);
		}

		return refreshElement;
	}



	private long getRefreshTime(final IElement refreshElement)
	{
		// The attribute is expected to hold a Long; the cast and unboxing turn it into the
		// primitive millisecond value.
		return (long) (Long) refreshElement.getAttributes().getAttribute(REFRESH_TIME_ATT);
	}



	/**
	 * Reads the element for update, stamps the current time and writes it through DSUpdater so
	 * okToModify lets this thread change _MFRefreshTime.
	 */
	private void updateRefreshElement(final String refreshElementName)
	{
		try
		{
			IDirElement elem = m_ds.getElement(refreshElementName, true);
			elem.getAttributes().setLongAttribute(REFRESH_TIME_ATT, new Long(System.currentTimeMillis()));
			m_dsUpdater.setElement(elem.doneUpdate());
		}
		catch (Throwable e)
		{
			// Two threads can stamp the same element; the version conflict means the other write
			// won, and its newer stamp is enough.
			if (e instanceof VersionOutofSyncException)
			{
				return; // ignore, since this just this thread that lost the
				// race.
			}

			throwError(e);
		}
	}



	/**
	 * Logs the cause's text and rethrows it as an unchecked Error, so the callers need no throws
	 * clause.
	 */
	private void throwError(final Throwable e)
	{
		Error error = new Error(e.toString());
		e.printStackTrace();
		m_ds.logMessage(error.toString());
		throw error;
	}



	// ****************************************

	private void getDomainsFromDS()
		throws DirectoryServiceException
	{

		// Reset first, so a missing domains directory leaves empty maps and no domain IDs instead
		// of leftovers.
		m_domains = new Hashtable();
		m_spis = new HashMap();
		m_domainIDs = new IDirIdentity[0];

		try
		{
			m_domainIDs = m_ds.listDirectories(DOMAINS_DIRECTORY);
		}
		catch (DirectoryServiceException e)
		{
			// missing domains isn't a crisis
			m_ds.logDebugMessage(64, "AuthenticationConfigManager: No \"" + DOMAINS_DIRECTORY + "\" directory.");
			return;
		}

		for (int i = 0; i < m_domainIDs.length; i++)
		{
			// Each domain directory must hold "<domainDir>/_MFDomainDescriptor"; a directory
			// without one is logged and skipped.
			String descriptorName = m_domainIDs[i].getName() + "/" + DOMAIN_DESCRIPTOR;
			IDirElement descriptor = m_ds.getElement(descriptorName, false);

			if (descriptor == null)
			{
				m_ds.logMessage("Could not find the domain decriptor for the \"" + m_domainIDs[i].getName() + "\" domain.");
				continue;
			}

			DomainConfiguration domain = getDomainConfFromElement(descriptor, m_domainIDs[i].getName());

			if (domain == null)
			{
				// the error was already posted
				continue;
			}

			// the cache of already loaded SPIs may have this one
			MgmtSPIConfiguration spi = (MgmtSPIConfiguration) m_spis.get(domain.m_mgmtSpiRef);

			// The SPI is loaded only for the first external domain that references it; later ones
			// reuse the cached class.
			if (domain.m_external && spi == null)
			{
				descriptor = m_ds.getElement(domain.m_mgmtSpiRef, false);

				if (descriptor == null)
				{
					m_ds.logMessage("Could not find the \"" + domain.m_mgmtSpiRef + "\" configuration.");
					logDomainFailure(domain.m_name);
					continue;
				}

				spi = getSPIConfFromElement(descriptor);

				if (spi == null)
				{
					// the error was already posted
					logDomainFailure(domain.m_name);
					continue;
				}

				// The class is loaded with the classpath listed in the SPI element; null means
				// loading failed, and the SPI stays out of the cache.
				spi.m_spiClass = getSPIClass(spi.m_className, spi.m_classpath);

				if (spi.m_spiClass == null)
				{
					logDomainFailure(domain.m_name);
					continue;
				}

				m_spis.put(domain.m_mgmtSpiRef, spi);
			}

			if (domain.m_external)
			{
				// Each domain gets its own management instance, even when the class is shared.
				domain.m_managementInstance = getSPIInstance(spi.m_spiClass);

				if (domain.m_managementInstance == null)
				{
					logDomainFailure(domain.m_name);
					continue;
				}

				createAuthSource(domain, m_logger);

				if (domain.m_externalSource == null)
				{
					logDomainFailure(domain.m_name);
					continue;
				}
			}

			if (domain.m_external)
			{
				m_ds.logMessage("Connected to the external source of the \"" + domain.m_name + "\" domain.");
			}
			// Only domains that passed every check reach the map; failed ones stay in m_domainIDs
			// but are skipped by the null lookups elsewhere.
			m_domains.put(m_domainIDs[i].getName(), domain);
		}

	}



	/**
	 * Rebuilds the protected directories and returns the IDs of domains needing a full import. A
	 * domain is chosen if its refresh element is missing (it is then created with time 0), if the
	 * stored time is 0, or if it has an event listener. Example: a polled domain stamped earlier
	 * is not chosen; an event-driven one always is.
	 */
	ArrayList getNeedUpdateDomains()
		throws DirectoryServiceException
	{
		m_forbiddenDirs = new HashMap();
		ArrayList needUpdateDomains = new ArrayList();

		for (int i = 0; i < m_domainIDs.length; i++)
		{
			String domainID = m_domainIDs[i].getName();

			DomainConfiguration domain = (DomainConfiguration) m_domains.get(domainID);

			if (domain == null)
			{
				// the error was already posted
				continue;
			}

			if (domain.m_external)
			{

				// protect the external users dir and external groups dir,
				// and make sure the external dirs exist
				String externalDir = domainID + "/" + EXTERNAL_DIR;
				String externalUsersDir = domainID + "/" + EXTERNAL_USERS_DIR;
				String externalGroupsDir = domainID + "/" + EXTERNAL_GROUPS_DIR;

				// Protection is registered before the directories are created, so from here on
				// only registered threads may change their contents.
				m_forbiddenDirs.put(externalUsersDir, Boolean.TRUE);
				m_forbiddenDirs.put(externalGroupsDir, Boolean.TRUE);

				if (!m_ds.directoryExists(externalDir))
				{
					m_ds.createDirectory(externalDir);

				}

				if (!m_ds.directoryExists(externalUsersDir))
				{
					m_ds.createDirectory(externalUsersDir);
				}

				if (!m_ds.directoryExists(externalGroupsDir))
				{
					m_ds.createDirectory(externalGroupsDir);
				}
			}

			// make sure the "_MFRefreshTime" element exists
			String refreshElementName = domainID + "/" + MF_REFRESH_ELEMENT;

			IDirElement refreshElement = m_ds.getElement(refreshElementName, false);

			if (refreshElement == null)
			{
				// missing refresh elements requires an initial update even if
				// a domain isn't external,
				// since we don't know what is going on with the domain
				// contents.
				m_ds.setElement(createRefreshElement(refreshElementName), null);
				needUpdateDomains.add(domainID);
			}
			else
			{
				if (getRefreshTime(refreshElement) == 0)
				{
					needUpdateDomains.add(domainID);
				}
				else
				{
					if (domain.m_eventListener != null)
					{
						// there is an event listener
						// - the domain may have missed updates.
						needUpdateDomains.add(domainID);
					}
				}
			}
		}

		return needUpdateDomains;
	}



	/**
	 * Imports only external domains. Failures are collected and then disconnected and removed from
	 * m_domains after the loop.
	 */
	void initDomains(final long timeout, final ArrayList toUpdate)
	{

		ArrayList failedDomainIDs = new ArrayList();

		for (int i = 0; i < toUpdate.size(); i++)
		{
			String domainID = (String) toUpdate.get(i);

			DomainConfiguration domain = (DomainConfiguration) m_domains.get(domainID);

			if (domain == null)
			{
				// the error was already posted
				continue;
			}

			if (domain.m_external)
			{
				try
				{
					updateAll(domain, timeout, true);
				}
				catch (Exception e)
				{
					String msg = null;

					if (e instanceof TimeoutException)
					{
						msg = "Failed to initialize domain \"" + domain.m_name + "\" because of timeout.";
					}
					else
					{
						msg = "Failed to initialize domain \"" + domain.m_name + "\": " + e.getMessage();
					}

					m_ds.logMessage(msg);

					failedDomainIDs.add(domainID);
				}
			}
		}

		// close the failed domains
		for (int i = 0; i < failedDomainIDs.size(); i++)
		{
			// remove returns the configuration it dropped, which close(domain) then disconnects.
			close((DomainConfiguration) m_domains.remove(failedDomainIDs.get(i)));
		}

		// With force set, external domains are skipped and only the other domains get a stamp.
		updateRefreshElements(true);
	}



	/**
	 * Builds the source and offers it a listener. If the source accepts it, the domain is
	 * event-driven; otherwise it is polled. The listener starts in delay mode, so events are
	 * queued until stopDelay. Any failure leaves both fields null, which callers treat as a failed
	 * connection.
	 */
	private void createAuthSource(final DomainConfiguration domain, final ILogger logger)
	{
		try
		{
			domain.m_externalSource = new AuthSource(domain.m_managementInstance, domain.m_name, domain.m_connectionParameters, this);

			EventListener listener = new EventListener(domain);

			if (domain.m_externalSource.registerListener(listener))
			{
				domain.m_eventListener = listener;
			}
			else
			{
				domain.m_eventListener = null;
			}

			domain.m_externalSource.connect();
		}
		catch (Throwable e)
		{
			m_ds.logDebugMessage(64, "SPI Error " + e.toString());
			domain.m_externalSource = null;
			domain.m_eventListener = null;
		}
	}



	private void logDomainFailure(final String domainName)
	{
		m_ds.logMessage("Could not load the \"" + domainName + "\" domain.");
	}



	/**
	 * Returns null after logging when loading fails for any reason.
	 */
	private Class getSPIClass(final String className, final IAttributeList classpath)
	{
		try
		{
			return m_ds.loadClass(className, DirectoryService.listToClasspath(classpath));
		}
		catch (Throwable e)
		{
		}

		m_ds.logMessage("Could not load SPI authentication management class \"" + className + "\".");

		return null;
	}



	/**
	 * newInstance needs an accessible no-argument constructor; a class that does not implement
	 * IManagement is rejected.
	 */
	private IManagement getSPIInstance(final Class managementClass)
	{
		try
		{
			Object instance = managementClass.newInstance();

			if (!(instance instanceof IManagement))
			{
				m_ds.logMessage(managementClass.getName() + " does not implement the authentication management SPI interface.");
				return null;
			}

			return (IManagement) instance;
		}
		catch (Throwable e)
		{
		}

		m_ds.logMessage("Could not create an instance of an authentication management class \""
			+ managementClass.getName()
			+ "\".");

		return null;
	}



	/**
	 * Each run stamps the refresh elements without force, at m_refreshFrequency intervals.
	 */
	private ServiceMaintainer startRefreshElementThread()
	{

		ServiceMaintenance refreshElement = new ServiceMaintenance()
		{
			/**
			 * @see com.bradetec.mx.util.ServiceMaintenance#doMaintenance()
			 */
			public Exception doMaintenance()
			{
				updateRefreshElements(false);
				return null;
			}



			/**
			 * @see com.bradetec.mx.util.ServiceMaintenance#onAccessibilityChange(boolean)
			 */
			public void onAccessibilityChange(final boolean accessible)
			{
			}
		};

		return new ServiceMaintainer("Element Refresher", refreshElement, m_refreshFrequency, false);
	}



	/**
	 * Without force, non-external domains and connected event-driven domains are stamped; polled
	 * ones stamp themselves in updateExternalDomain. With force, every external domain is skipped.
	 * Example: an event-driven domain whose source is disconnected gets no stamp here.
	 */
	void updateRefreshElements(final boolean force)
	{
		// A copy, since domains are removed and closed on other threads meanwhile.
		Collection allDomains = new ArrayList(m_domains.values());

		for (Iterator iter = allDomains.iterator(); iter.hasNext();)
		{
			DomainConfiguration domain = (DomainConfiguration) iter.next();
			AuthSource source = domain.m_externalSource;

			if (domain.m_external
				&& (force
				|| domain.m_eventListener == null
				|| source == null
				|| !source.isConnected()))
			{
				// external domains are refreshed here only when an event
				// listener is registered and the source is connected;
				// otherwise their own update thread does it.
				continue;
			}


			// a non-external domain or an external domain driven by events
			updateRefreshElement(domain.m_domainID + "/" + MF_REFRESH_ELEMENT);
		}
	}



	/**
	 * Descriptor names of the external domains loaded at the time of the call.
	 */
	String[] getExternalDomainsDescriptors()

	{
		ArrayList externalDescriptors = new ArrayList();

		Collection allDomains = m_domains.values();

		for (Iterator iter = allDomains.iterator(); iter.hasNext();)
		{
			DomainConfiguration domain = (DomainConfiguration) iter.next();

			if (domain.m_external)
			{
				externalDescriptors.add(domain.m_domainID + "/" + DOMAIN_DESCRIPTOR);
			}
		}

		String[] externalDescriptorResult = new String[externalDescriptors.size()];
		externalDescriptors.toArray(externalDescriptorResult);

		return externalDescriptorResult;
	}



	/**
	 * Registers the caller before anything else, so its later directory changes pass okToModify.
	 * This happens even when the domain is unknown or not external, so every call must be paired
	 * with endClosingDomain.
	 */
	void startClosingDomain(final String domainToClose)

	{
		// register this thread so its changes are authorized
		m_dsUpdater.registerThread();

		// disconnect from external source and stop management.

		DomainConfiguration domain = (DomainConfiguration) m_domains.get(domainToClose);

		if (domain == null || !domain.m_external)
		{
			return;
		}

		stopAsyncUpdate(domain);
		close(domain);
		m_domains.remove(domainToClose);
	}



	void endClosingDomain()
	{
		m_dsUpdater.unregisterThread();
	}



	/**
	 * An event-driven domain only leaves delay mode. Any other domain gets a polling
	 * ServiceMaintainer that carries its domain ID.
	 */
	private void startExternalAsyncUpdate(final DomainConfiguration domain, final long updateFrequency)
	{

		if (domain.m_eventListener != null)
		{
			// an event listener is registered - just enable the event delivery
			domain.m_eventListener.stopDelay();
			return;
		}

		ServiceMaintenance updateExternal = new ServiceMaintenance()
		{
			// called with the domain ID the maintainer was created with
			public Exception doMaintenance(final String domainID)
			{
				// Looks the domain up by ID on every run, so the run works on the current entry in
				// m_domains.
				return updateExternalDomain((DomainConfiguration) m_domains.get(domainID));
			}



			/**
			 * @see com.bradetec.mx.util.ServiceMaintenance#doMaintenance()
			 */
			public Exception doMaintenance()
			{
				m_ds.logMessage("ERROR: startExternalAsyncUpdate.doMaintenance() shold never be called.");
				return null;
			}



			/**
			 * @see com.bradetec.mx.util.ServiceMaintenance#onAccessibilityChange(boolean)
			 */
			public void onAccessibilityChange(final boolean accessible)
			{

				if (accessible)
				{
					m_ds.logDebugMessage(64, "External authentication information update is started.");
				}
				else
				{
					m_ds.logDebugMessage(64, "External authentication information update failed - keep trying...");
				}

			}
		};


		domain.m_externalUpdateThread = new ServiceMaintainer(updateExternal, updateFrequency, false, domain.m_domainID);
	}



	/**
	 * Re-imports users and groups on every run, but stamps the refresh element only once
	 * m_refreshFrequency has passed. The first run always stamps, since the last stamp starts at
	 * 0. With the default frequencies, every fourth run stamps. Failures are returned, not thrown.
	 */
	private Exception updateExternalDomain(final DomainConfiguration domain)
	{

		// passed to the thread is the domain ID

		try
		{
			// update the external domain as often as required, but the
			// "_MFRefreshTime"
			// element should be updated less often.

			long now = System.currentTimeMillis();

			boolean refreshDue = (now - domain.m_lastUpdateThreadRefresh) >= m_refreshFrequency;

			updateAll(domain, ASYNC_UPDATE_TIMEOUT, refreshDue);

			if (refreshDue)
			{
				domain.m_lastUpdateThreadRefresh = now;

			}

			return null;
		}
		catch (Exception e)
		{

			return e;
		}
	}



	/**
	 * Marking stopped first makes connection-parameter changes be ignored while the threads wind
	 * down. The refresh thread is closed and joined before the domains are stopped.
	 */
	synchronized void stopAsyncUpdates()
	{

		m_isStopped = true;

		if (m_DSManagedUpdateThread != null)
		{
			m_DSManagedUpdateThread.close();

			try
			{
				m_DSManagedUpdateThread.join();
			}
			catch (InterruptedException e)
			{
				// should not happen
			}
			m_DSManagedUpdateThread = null;
		}

		Collection allDomains = m_domains.values();

		for (Iterator iter = allDomains.iterator(); iter.hasNext();)
		{
			DomainConfiguration domain = (DomainConfiguration) iter.next();
			stopAsyncUpdate(domain);
		}
	}



	/**
	 * A polled domain's thread is closed and joined; an event-driven domain instead goes back to
	 * delay mode, so events are queued rather than applied.
	 */
	synchronized void stopAsyncUpdate(final DomainConfiguration domain)
	{

		if (domain.m_externalUpdateThread != null)
		{
			domain.m_externalUpdateThread.close();

			try
			{
				domain.m_externalUpdateThread.join();
			}
			catch (InterruptedException e)
			{
				// should not happen
			}

			domain.m_externalUpdateThread = null;
		}
		else if (domain.m_eventListener != null)
		{
			// an event listener is registered - disable the event delivery

			domain.m_eventListener.startDelay();
		}
	}



	// *******************

	void createAsyncUpdates()
	{
		createAsyncUpdates(m_updateFrequency);
	}



	/**
	 * Starts each external domain's updates. The refresh thread is created if any domain is not
	 * external or has an event listener, because polled external domains stamp themselves.
	 */
	private synchronized void createAsyncUpdates(final long updateFrequency)
	{

		m_isStopped = false;

		boolean needRefreshThread = false;

		Collection allDomains = m_domains.values();

		for (Iterator iter = allDomains.iterator(); iter.hasNext();)
		{

			DomainConfiguration domain = (DomainConfiguration) iter.next();

			if (domain.m_external)
			{
				startExternalAsyncUpdate(domain, updateFrequency);

				if (domain.m_eventListener != null)
				{
					// events don't refresh on a schedule - the refresh
					// thread is needed
					needRefreshThread = true;
				}
				continue; // without a listener the update thread refreshes
			}

			// non-external domains need the refresh thread
			needRefreshThread = true;
		}

		if (needRefreshThread)
		{
			m_DSManagedUpdateThread = startRefreshElementThread();
		}
	}



	/**
	 * Marks closing so later descriptor changes are ignored, stops every update, then disconnects
	 * every source.
	 */
	synchronized void close()
	{
		m_isClosing = true;

		stopAsyncUpdates();

		Collection allDomains = m_domains.values();

		for (Iterator iter = allDomains.iterator(); iter.hasNext();)
		{
			DomainConfiguration domain = (DomainConfiguration) iter.next();
			close(domain);
		}
	}



	/**
	 * Domains that are not external have no source to disconnect.
	 */
	private void close(final DomainConfiguration domain)
	{

		if (!domain.m_external)
		{
			return;
		}

		if (domain.m_externalSource != null)
		{
			domain.m_externalSource.disconnect();
		}

		domain.m_externalSource = null;
	}



	// ****************************************

	public String toString()

	{
		// Lists the cached SPIs, the loaded domains and the protected directories, each section
		// only when non-empty.
		String result = "";

		if (m_spis.size() > 0)
		{
			result += "Management SPIs:" + NEWLINE;
		}

		Collection allSPIs = m_spis.values();

		for (Iterator iter = allSPIs.iterator(); iter.hasNext();)
		{
			MgmtSPIConfiguration spi = (MgmtSPIConfiguration) iter.next();
			result += spi.m_sourceType + " " + spi.m_className + NEWLINE;
		}

		if (m_domains.size() > 0)
		{
			result += NEWLINE + "Domains:" + NEWLINE;
		}

		Collection allDomains = m_domains.values();

		for (Iterator iter = allDomains.iterator(); iter.hasNext();)
		{
			DomainConfiguration domain = (DomainConfiguration) iter.next();
			result += domain.m_name + (domain.m_external ? " 'external' " : " 'DS managed' ") + (domain.m_mgmtSpiRef != null ? domain.m_mgmtSpiRef : "")
				+ " "
				+ NEWLINE;
		}

		if (m_forbiddenDirs.size() > 0)
		{
			result += NEWLINE + "Restricted Directories:" + NEWLINE;
		}

		Iterator forbiddenDirsIter = m_forbiddenDirs.keySet().iterator();
		while (forbiddenDirsIter.hasNext())
		{
			result += (String) forbiddenDirsIter.next() + NEWLINE;
		}

		return result;
	}



	/**
	 * Builds a configuration from a domain descriptor, or returns null after logging. A missing
	 * name becomes "?" and a missing EXTERNAL flag means false. Non-string connection parameters
	 * are rejected, and so is an external domain without an SPI reference.
	 */
	private DomainConfiguration getDomainConfFromElement(final IElement descriptor, final String dirName)
	{

		IElementIdentity descriptorID = descriptor.getIdentity();

		if (!descriptorID.getType().equals(DOMAIN_DESC_TYPE))
		{
			m_ds.logMessage("\"" + descriptorID.getName() + "\" has the wrong type. Should be \"" + DOMAIN_DESC_TYPE + "\".");
			return null;
		}

		IAttributeSet attribs = descriptor.getAttributes();

		DomainConfiguration domain = new DomainConfiguration();

		domain.m_domainID = dirName;

		String tmp = (String) attribs.getAttribute(DOMAIN_NAME_ATT);
		domain.m_name = tmp == null ? "?" : tmp;

		Reference ref = (Reference) attribs.getAttribute(DOMAIN_MGMT_SPI_ATT);
		domain.m_mgmtSpiRef = ref == null ? null : ref.getElementName();

		Boolean external = (Boolean) attribs.getAttribute(DOMAIN_EXTERNAL_ATT);
		domain.m_external = external == null ? false : external.booleanValue();

		IAttributeSet attSet = (IAttributeSet) attribs.getAttribute(DOMAIN_CONNECTION_PARAM_ATT);
		domain.m_connectionParameters = attSet == null ? null : attSet.getAttributes();

		if (!this.validConnectionParameters(domain.m_connectionParameters))
		{
			m_ds.logMessage("The connection parameters of domain \""
				+ domain.m_name
				+ "\", with configuration id \""
				+ descriptorID.getName()
				+ "\" are not valid - must be of type String.");
			return null;
		}

		if (domain.m_external && domain.m_mgmtSpiRef == null)
		{
			// external domain is required to reference an authentication
			// management SPI class
			m_ds.logMessage("Domain \""
				+ domain.m_name
				+ "\", with configuration id \""
				+ descriptorID.getName()
				+ "\" is external, but does not contain the manadatory reference to an authentication management SPI class.");

			return null;
		}

		return domain;
	}



	/**
	 * Returns null after logging on a wrong type; a missing source type becomes "?", while class
	 * name and classpath stay as found, possibly null.
	 */
	private MgmtSPIConfiguration getSPIConfFromElement(final IElement descriptor)
	{

		IElementIdentity elemID = descriptor.getIdentity();

		if (!elemID.getType().equals(SPI_DESC_TYPE))
		{
			m_ds.logMessage("\"" + elemID.getName() + "\" has the wrong type. Should be \"" + SPI_DESC_TYPE + "\".");

			return null;
		}

		IAttributeSet attribs = descriptor.getAttributes();

		MgmtSPIConfiguration spi = new MgmtSPIConfiguration();

		String tmp = (String) attribs.getAttribute(SPI_SOURCE_TYPE_ATT);
		spi.m_sourceType = tmp == null ? "?" : tmp;

		spi.m_className = (String) attribs.getAttribute(SPI_CLASS_NAME_ATT);
		spi.m_classpath = (IAttributeList) attribs.getAttribute(SPI_CLASSPATH_ATT);

		return spi;
	}



	/**
	 * ServiceMaintainer threads and registered threads pass every check. Other threads are refused
	 * for any element directly inside a protected directory, and for any element named
	 * _MFRefreshTime. Example: "<domainDir>/external/_MFUsers/bob" is refused because its parent
	 * is protected.
	 */
	void okToModify(final EntityName entityName) throws DirectoryServiceException
	{

		String parentName = entityName.getParentEntity().getName();

		Thread curThread = Thread.currentThread();

		if (!(curThread instanceof ServiceMaintainer) && !m_dsUpdater.isAuthorized(curThread))

		{

			if (m_forbiddenDirs.get(parentName) != null)
			{
				throw new DirectoryServiceException("Elements under the \"" + parentName + "\" directory cannot be modified.");
			}
			else if (entityName.getBaseName().equals(MF_REFRESH_ELEMENT))
			{
				String msg = '"' + MF_REFRESH_ELEMENT + "\" cannot be modified.";
				throw new DirectoryServiceException(msg);
			}
		}
	}



	/**
	 * The root and /_MFSystem can never be deleted; a protected directory only by a registered
	 * thread, and ServiceMaintainer threads are not exempt here.
	 */
	void okToDeleteDir(final EntityName dirToDelete) throws DirectoryServiceException
	{
		String dirName = dirToDelete.getName();

		if (dirName.equals("/") || dirName.equals("/_MFSystem"))
		{
			String msg = '"' + dirName + "\" cannot be deleted.";
			throw new DirectoryServiceException(msg);
		}

		if (m_forbiddenDirs.get(dirName) != null)
		{
			if (!m_dsUpdater.isAuthorized(Thread.currentThread()))
			{
				throw new DirectoryServiceException("The \"" + dirName + "\" directory cannot be modified.");
			}
		}

	}



	/**
	 * Parses the name and turns a parse failure into a DirectoryServiceException, so callers see a
	 * single exception type.
	 */
	void okToModify(final String elemName) throws DirectoryServiceException
	{
		try
		{
			okToModify(new EntityName(elemName));
		}
		catch (ConfigException e)
		{
			throw new DirectoryServiceException(e.getMessage());
		}
	}

	// ****************************************

	private final class DomainConfiguration
	{
		DomainConfiguration()
		{
		}



		String							m_name;
		/**
		 * Directory name of the domain and its key in m_domains; every per-domain path is built
		 * from it.
		 */
		String							m_domainID;			// the name of the
		// configuration
		// element
		String							m_mgmtSpiRef;
		boolean							m_external;
		IManagement						m_managementInstance	= null;
		HashMap							m_connectionParameters	= null;
		AuthSource						m_externalSource		= null;
		ServiceMaintainer				m_externalUpdateThread	= null;
		EventListener					m_eventListener			= null;
		/**
		 * Starts at 0, so the first polling run always stamps the refresh element.
		 */
		long							m_lastUpdateThreadRefresh	= 0;
	};

	// ****************************************

	private final class MgmtSPIConfiguration
	{
		String				m_sourceType;
		String				m_className;
		IAttributeList		m_classpath;
		Class				m_spiClass;

		public MgmtSPIConfiguration()
		{
		}
	};

	// ****************************************

	private final class EventListener implements IAuthListener
	{
		private final class Event
		{
			Object	m_data;
			short	m_type;



			Event(final Object data, final short type)
			{
				m_data = data;
				m_type = type;
			}



			Event(final short type)
			{
				m_data = null;
				m_type = type;
			}
		};

		/**
		 * Event codes stored in queued events and switched on in applyDelayedEvents.
		 */
		final short	UPDATE_USERS			= 1;
		final short	UPDATE_GROUPS			= 2;
		final short	DELETE_USERS			= 3;
		final short	DELETE_GROUPS			= 4;
		final short	CONNECTION_RECOVERED	= 5;

		private DomainConfiguration	m_domainConfig;
		private boolean				m_delayMode;
		private ArrayList			m_events;
		private String				m_refreshElementName;



		EventListener(final DomainConfiguration domainConfig)
		{
			m_domainConfig = domainConfig;
			// Starts delayed, so events that come before startExternalAsyncUpdate calls stopDelay
			// are queued, not applied.
			m_delayMode = true;

			m_events = new ArrayList();

			m_refreshElementName = m_domainConfig.m_domainID + "/" + MF_REFRESH_ELEMENT;
		}



		synchronized void stopDelay()
		{
			// Delay is turned off before the replay, so a replayed CONNECTION_RECOVERED takes its
			// immediate path.
			m_delayMode = false;
			applyDelayedEvents();

		}



		synchronized void startDelay()
		{
			m_delayMode = true;
		}



		/**
		 * @see IAuthListener#connectionRecovered()
		 */
		public synchronized void connectionRecovered()
		{

			// While not delayed, this runs a full re-import. Delay mode stays on during the
			// import, so any event that reaches this listener meanwhile is queued and replayed by
			// the final stopDelay.
			if (m_delayMode)
			{
				// postpone
				m_events.add(new Event(CONNECTION_RECOVERED));
			}
			else
			{
				// start a new event cycle
				startDelay();
				try
				{
					updateAll(m_domainConfig, ASYNC_UPDATE_TIMEOUT, true);
				}
				catch (Exception e)
				{
					if (e instanceof TimeoutException)
					{
						// will try again
					}
					else
					{
						m_ds.logMessage("Failed to update domain \""
							+ m_domainConfig.m_name
							+ "\": "
							+ e.getMessage());

						m_ds.logMessage("Domain \"" + m_domainConfig.m_name + "\" is not being updated from the external source.");
					}
				}

				stopDelay();
			}
		}



		/**
		 * @see IAuthListener#updateUsers(com.bradetec.security.pass.client.IPasswordUser[])
		 */
		public synchronized void updateUsers(final IPasswordUser[] users)
		{
			// Applied right away, this adds or overwrites the given users without clearing the
			// others, then stamps the refresh element.
			if (m_delayMode)
			{
				// postpone
				m_events.add(new Event(users, UPDATE_USERS));
			}
			else
			{
				appendExternalUsers(users, m_domainConfig);
				updateRefreshElement(m_refreshElementName);
			}
		}



		/**
		 * @see IAuthListener#updateGroups(com.bradetec.security.pass.mf.IGroup[])
		 */
		public synchronized void updateGroups(final IGroup[] groups)
		{
			if (m_delayMode)
			{
				// postpone
				m_events.add(new Event(groups, UPDATE_GROUPS));
			}
			else
			{
				appendExternalGroups(groups, m_domainConfig);
				updateRefreshElement(m_refreshElementName);
			}
		}



		/**
		 * @see IAuthListener#deletePrincipals(java.lang.String[], boolean)
		 */
		public synchronized void deletePrincipals(final String[] principals, final boolean isUser)
		{
			// isUser picks both the queued event code and the directory the names are deleted
			// from.
			if (m_delayMode)
			{
				// postpone
				m_events.add(new Event(principals, isUser ? DELETE_USERS : DELETE_GROUPS));
			}
			else
			{
				deleteExternalPrincipals(principals, m_domainConfig, isUser ? EXTERNAL_USERS_DIR : EXTERNAL_GROUPS_DIR);
				updateRefreshElement(m_refreshElementName);
			}
		}



		private void applyDelayedEvents()
		{
			// Taken before the replay: a replayed CONNECTION_RECOVERED ends in stopDelay, which
			// comes back here and must find only the events queued since.
			ArrayList events = m_events;
			m_events = new ArrayList();

			for (int i = 0; i < events.size(); i++)
			{
				Event ev = (Event) events.get(i);

				// Events are replayed in arrival order, so a delete after an update of the same
				// principal still wins.
				switch (ev.m_type)
				{
				case UPDATE_USERS:
					appendExternalUsers((IPasswordUser[]) ev.m_data, m_domainConfig);
					break;

				case UPDATE_GROUPS:
					appendExternalGroups((IGroup[]) ev.m_data, m_domainConfig);
					break;

				case DELETE_USERS:
					deleteExternalPrincipals((String[]) ev.m_data, m_domainConfig, EXTERNAL_USERS_DIR);
					break;

				case DELETE_GROUPS:
					deleteExternalPrincipals((String[]) ev.m_data, m_domainConfig, EXTERNAL_GROUPS_DIR);
					break;

				case CONNECTION_RECOVERED:
					connectionRecovered();
					break;
				}
			}

			if (events.size() > 0)
			{
				// safety measure - just in case the exception occurred and
				// the _MFRefreshTime element wasn't created/updated.
				// updating the existing or creating a new one is required to
				// give the other side an indication that the domain can be
				// loaded.
				updateRefreshElement(m_refreshElementName);
			}
		}
	};

	// ****************************************

	private final class DSUpdater
	{
		/**
		 * Registered threads, used as a set; a Hashtable because the update threads and listeners
		 * register at the same time.
		 */
		Hashtable	m_authorizedThreads;



		DSUpdater()
		{
			m_authorizedThreads = new Hashtable();
		}



		boolean isAuthorized(final Thread thread)
		{

			return m_authorizedThreads.containsKey(thread);
		}



		void registerThread()
		{
			m_authorizedThreads.put(Thread.currentThread(), Boolean.TRUE);
		}



		void unregisterThread()
		{
			m_authorizedThreads.remove(Thread.currentThread());
		}



		void importFromList(final IDirElement[] elements, final String[] dirsToClear)
			throws DirectoryServiceException
		{

			try
			{
				// The thread is registered only for this call and unregistered in finally, even
				// when the import fails.
				registerThread();
				m_ds.importFromList(elements, dirsToClear);
			}
			finally
			{
				unregisterThread();
			}
		}



		void deleteElements(final String[] names)
			throws DirectoryServiceException
		{

			try
			{
				registerThread();
				m_ds.deleteElements(names);
			}
			finally
			{
				unregisterThread();
			}
		}



		void setElement(final IBasicElement elem)
			throws DirectoryServiceException
		{

			try
			{
				registerThread();
				m_ds.setElement(elem, null);
			}
			finally
			{
				unregisterThread();
			}
		}
	};

};
