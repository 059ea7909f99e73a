/*
 * Routes a container's directory-service calls either to an in-process DSComponent or, while none
 * is set, through the connector as remote invocations addressed to the domain's directory service.
 * Each call picks its path by testing whether directory is null. On the remote path it passes the
 * argument values together with their type names, so the remote side can pick the overload.
 * Failures, except in ping and createDirectory, go through convertException, so callers see an
 * MFRuntimeException or a DSNotStartedException. setLocalDS switches every later call to the local
 * path by dropping the connector.
 */
package com.bradetec.mf.framework.container;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.framework.comm.IConnectorServer;
import com.bradetec.mf.framework.directory.DSComponent;

import java.util.HashMap;
import java.util.StringTokenizer;

class ContainerDS
{
	/**
	 * Remote transport, used only while directory is null; it must be non-null until setLocalDS is
	 * called, and it is null afterwards.
	 */
	private IConnectorServer connector;
	/**
	 * Local directory service; null selects the remote path in every method.
	 */
	private DSComponent directory;
	/**
	 * Only its domain name is read, to build the canonical name of the directory service that
	 * remote calls are addressed to.
	 */
	private final IContainerIdentity containerIdentity;
	
	/**
	 * Passed unchanged as the first argument of every connector.invoke call.
	 */
	private final String commType;

	ContainerDS( final IConnectorServer connector,
				 final IContainerIdentity containerIdentity,
				 final String commType )
	{
		this.connector = connector;
		this.containerIdentity = containerIdentity;
		this.commType = commType;
	}
	
	/**
	 * The argument must be non-null, because the connector is cleared here and a null directory
	 * would send later calls to the cleared connector.
	 */
	void setLocalDS( final DSComponent directory )
	{
		this.directory = directory;
		this.connector =  null;
	}

	/**
	 * Local mode echoes name back without any call, while remote mode returns the String that the
	 * directory service's ping produces; remote failures propagate unwrapped, unlike in the other
	 * methods.
	 */
	String ping( final String name ) throws Exception
	{
		final String returnValue;
		
		if( directory == null )
			returnValue = (String)connector.invoke(
					commType,
					new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE", "DIRECTORY SERVICE" ).getCanonicalName(),
					"ping",
					new Object[] { name },
					new String[] { String.class.getName() } );
		else
			returnValue = name;
		
		return returnValue;
	}

    IElement getElement( final String nsName, final String elName )
    {
        try
        {
            // The canonical name is rebuilt on every call from the domain name, with both
            // remaining parts set to "DIRECTORY SERVICE".
            if( directory == null )
                return (IElement)connector.invoke(
                		commType,
                        new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
                                "DIRECTORY SERVICE" ).getCanonicalName(),
                        "getElement",
                        new Object[] { nsName, elName },
                        new String[] { String.class.getName(),
                                       String.class.getName() } );
            else
                return directory.getElement( nsName, elName );
        }
        catch( Exception e )
        {
            throw convertException( e, "Failed to get configuration: "+elName );
        }
    }

    /**
     * Uses the same remote "getElement" operation as getElement, but with Boolean.TRUE as the
     * second argument; the Boolean type name in the signature selects that overload rather than
     * the two-String one.
     */
    IElement getElementForUpdate( final String nsName )
	{
		try
		{
			if( directory == null )
				return (IElement)connector.invoke(
						commType,
						new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE", "DIRECTORY SERVICE" ).getCanonicalName(),
						"getElement",
						new Object[]{ nsName, Boolean.TRUE },
						new String[] { String.class.getName(),
									   Boolean.class.getName() } );
			else
				return directory.getElement( nsName, Boolean.TRUE );
		}
		catch( Exception e )
		{
			throw convertException( e, "Failed to get configuration: "+nsName );
		}
	}
	
    IElement[] getElements( final String nsName, final String[] elemNames )
    {
		try
		{        
	        // The second signature entry comes from the runtime array class, which for a String[]
	        // is "[Ljava.lang.String;".
	        if( directory == null )
	            return (IElement[])connector.invoke(
	                    commType,
	                    new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
	                            "DIRECTORY SERVICE" ).getCanonicalName(),
	                    "getElements",
	                    new Object[] { nsName, elemNames },
	                    new String[] { String.class.getName(),
	                                   elemNames.getClass().getName() } );
	        else
	            return directory.getElements( nsName, elemNames );
		}
		catch( Exception e )
		{
			// Joins the requested names for the message, so {"a","b","c"} gives "a,b,c"; the last
			// name gets no comma because i+1 equals the length there.
			String elementNamesList = "";
			for (int i = 0; i < elemNames.length; i++)
			{
				elementNamesList += elemNames[i] + (i+1 == elemNames.length ? "" : ",");
			}
			throw convertException( e, "Failed to get configurations: "+elementNamesList );
		}
    }
    
    /**
     * Same routing and exception wrapping as getElement, but the result is a binary attachment.
     */
    IBlob getBlob( final String nsName, final String blobName )
    {
        try
        {
	        if( directory == null )
	            return (IBlob)connector.invoke(
	                    commType,
	                    new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
	                            "DIRECTORY SERVICE" ).getCanonicalName(),
	                    "getBlob",
	                    new Object[] { nsName, blobName },
	                    new String[] { String.class.getName(),
	                                   String.class.getName() } );
	        else
	            return directory.getBlob( nsName, blobName );
        }
        catch( Exception e )
        {
            throw convertException( e, "Failed to get binary attachment: "+blobName );
        }
    }

	IElement[] getAllElements( final String nsName, final String elName )
    {
		try
		{
	        if( directory == null )
	            return (IElement[])connector.invoke(
	                    commType,
	                    new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
	                            "DIRECTORY SERVICE" ).getCanonicalName(),
	                    "getAllElements",
	                    new Object[] { nsName, elName },
	                    new String[] { String.class.getName(),
	                                   String.class.getName() } );
	        else
	            return directory.getAllElements( nsName, elName );
		}
		catch( Exception e )
		{
			throw convertException( e, "Failed to get configuration: "+elName );
		}
	}

	/**
	 * The signature types of knownElements and knownNamespaces are taken from their runtime
	 * classes, so on the remote path both must be non-null, and a HashMap subclass would advertise
	 * its own class name.
	 */
	IDirElement[] getUpdatedList( final String nsName, final IElementIdentity[] knownElements, final HashMap knownNamespaces, final Long lastUpdate )
    {
		try
		{        
	        if( directory == null )
	            return (IDirElement[])connector.invoke(
	                    commType,
	                    new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
	                            "DIRECTORY SERVICE" ).getCanonicalName(),
	                    "getUpdatedList",
	                    new Object[] { nsName, knownElements, knownNamespaces, lastUpdate },
	                    new String[] { String.class.getName(),
	                                   knownElements.getClass().getName(),
	                                   knownNamespaces.getClass().getName(),
	                                   Long.class.getName() } );
	        else
	            return directory.getUpdatedList( nsName, knownElements, knownNamespaces, lastUpdate );
		}
		catch( Exception e )
		{
			throw convertException( e, "Failed to get updated configuration." );
		}
    }
    
	IDirElement[] getNewElements( final String nsName, final String elName, final IElementIdentity[] knownNamespaces )
    {
		try
		{        
			final IDirElement[] elements;

			if( directory == null )
	            elements = (IDirElement[])connector.invoke(
	                    commType, 
	                    new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
	                            "DIRECTORY SERVICE" ).getCanonicalName(),
	                    "getNewElements",
	                    new Object[] { nsName, elName, knownNamespaces },
	                    new String[] { String.class.getName(),
	                                   String.class.getName(),
	                                   knownNamespaces.getClass().getName() } );
	        else
	        	elements = directory.getNewElements( nsName, elName, knownNamespaces );
			
	        return elements;
		}
		catch( Exception e )
		{
			throw convertException( e, "Failed to get configuration of new elements." );
		}
    }
    
	/**
	 * Returns the Long token produced by the directory service for a subscription to the named
	 * elements in nsName.
	 */
	public Long subscribe( final String nsName, final String[] elements )
    {
		try
		{        
			final Long token;
			
			if( directory == null )
	        	token = (Long)connector.invoke(
	                    commType,
	                    new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
	                            "DIRECTORY SERVICE" ).getCanonicalName(),
	                    "subscribe",
	                    new Object[] { nsName, elements },
	        			new String[] { String.class.getName(),
	        						   elements.getClass().getName() } );
	        else
	        	token = directory.subscribe( nsName, elements );
	            
	        return token;
		}
		catch( Exception e )
		{
			throw convertException( e, "Failed to get configuration of new elements." );
		}
    }

	/**
	 * A DirectoryServiceException triggers one pass that creates the parent directories and one
	 * retry; a failure of the retry, or any other failure, is thrown.
	 */
	INextVersionToken setElement( final IBasicElement elem )
    {
		// Allows a single parent-creation pass; once it is true, a further
		// DirectoryServiceException ends the loop by throwing.
		boolean parentsCreated = false;
		while( true )
		{
		
			try
	        {
	        	final INextVersionToken token;
	        	
	        	// The delta-view argument is always null, but the remote signature still names
	        	// IDeltaView so that the two-argument overload is found.
	        	if( directory == null )
		        	token = (INextVersionToken)connector.invoke(
		                    commType,
		                    new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
		                            "DIRECTORY SERVICE" ).getCanonicalName(),
		                    "setElement",
		                    new Object[] {  elem, null },
		        			new String[] { IBasicElement.class.getName(),
		        						   IDeltaView.class.getName() } );
		        else
		        	token = directory.setElement( elem, null );
		            
		        return token;
	        }
			catch( DirectoryServiceException dse )
			{
				// the parents exist now, so the failure has another cause
				if( parentsCreated )
					throw convertException( dse, "Failed to set configuration: "+elem.getIdentity().getName() );
				// Set before any directory is created, so the next attempt is the last, even when
				// some creations fail silently.
				parentsCreated = true;

				// we have to create all the parent directories
				final String startChar = "/";
				// Worked example: for the name "a/b/c/el" (a leading slash is skipped by the
				// tokenizer), the first token "a" gives fullPath "/a", which this pass does not
				// create.
				String fullPath = startChar;
				
				String elementName = elem.getIdentity().getName();
				StringTokenizer tokens = new StringTokenizer( elementName, "/" );

				final String firstNsName = tokens.nextToken();
				
				fullPath = fullPath + firstNsName;

				// countTokens counts only the remaining tokens, so the loop creates each middle
				// segment and stops before the element name: after "a" three tokens remain, "/a/b"
				// is created at i=3 and "/a/b/c" at i=2, and i=1 exits, leaving "el".
				for (int i = tokens.countTokens(); i > 1; i--)
				{
					final String nsName = tokens.nextToken();
				   
				   fullPath = fullPath + '/' + nsName;

					try
					{
						// Prefixes are created from the shallowest down, so each directory's
						// parent is attempted before the directory itself.
						createDirectory(fullPath);
					}
					catch(DirectoryServiceException dse2)
					{
						// ignore - the directory may already exist
					}
					catch( Exception e )
					{
						throw convertException( e, "Failed to create DS directory: "+fullPath );
					}
				}

				// now try setting the element again
			}
			catch( Exception e )
			{
				// Failures other than DirectoryServiceException are not retried.
				throw convertException( e, "Failed to set configuration: "+elem.getIdentity().getName() );
			}
		}
    }

	/**
	 * Throws raw exceptions, so that setElement can decide which ones to ignore.
	 */
	private void createDirectory( final String parentPath ) throws Exception
    {
        if( directory == null )
        	connector.invoke(
                        commType,
                        new CanonicalName( containerIdentity.getDomainName(), "DIRECTORY SERVICE",
                                "DIRECTORY SERVICE" ).getCanonicalName(),
                        "createDirectory",
                        new Object[] { parentPath },
                        new String[] { String.class.getName() } );
        else
            directory.createDirectory( parentPath );
    }
	
	/**
	 * Returns rather than throws, so callers write throw convertException(...). The
	 * DSNotStartedException case throws directly, which requires that exception to be unchecked,
	 * after linking an InvokeTimeoutException built from its own text.
	 */
	private MFRuntimeException convertException( final Exception e, final String message )
	{
		if( e instanceof DSNotStartedException )
		{
			final DSNotStartedException dsse = (DSNotStartedException)e;
	
			dsse.setLinkedException( new InvokeTimeoutException( e.toString() ) );
			throw dsse;
		}
        
		final MFRuntimeException mfre;

		// An existing MFRuntimeException passes through unchanged and message is dropped; any
		// other exception is wrapped with message and linked as its cause.
		if( e instanceof MFRuntimeException )
			mfre = (MFRuntimeException)e;
		else
		{
			mfre = new MFRuntimeException( message );
			mfre.setLinkedException( e );
		}
		
		return mfre;
	}

}
