package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Records which subscribers (container canonical names) want to hear of changes to which element
 * or directory names. A subscription expires when it is not renewed within the duration. The set
 * of subscribers is kept in the store so that a restarted Directory Service can announce itself
 * to them.
 */
public class SubscriptionRegistry
{
    /** name -> ( subscriber key -> Long expiry time ) */
    private HashMap m_subscriptions = new HashMap();

    /** subscriber key -> subscriber key, as last stored */
    private HashMap m_subscribers = new HashMap();

    private long m_duration;
    private long m_nextPurge;
    private IPersistSubscribers m_persist;

    public SubscriptionRegistry( long duration, IPersistSubscribers persist ) throws DirectoryServiceException
    {
        m_duration = duration;
        m_persist = persist;
        m_nextPurge = System.currentTimeMillis() + duration;

        String[] stored = persist.getSubscribers();
        for( int i = 0; i < stored.length; i++ )
            m_subscribers.put( stored[i], stored[i] );
    }


    public synchronized void subscribe( String subscriberKey, String[] names ) throws DirectoryServiceException
    {
        long expiry = System.currentTimeMillis() + m_duration;
        for( int i = 0; i < names.length; i++ )
            subscribe( subscriberKey, names[i], expiry );

        storeSubscribers( subscriberKey );
    }


    public synchronized void subscribe( String subscriberKey, String name ) throws DirectoryServiceException
    {
        subscribe( subscriberKey, name, System.currentTimeMillis() + m_duration );

        storeSubscribers( subscriberKey );
    }


    private void subscribe( String subscriberKey, String name, long expiry )
    {
        HashMap subscribers = (HashMap)m_subscriptions.get( name );
        if( subscribers == null )
        {
            subscribers = new HashMap();
            m_subscriptions.put( name, subscribers );
        }
        subscribers.put( subscriberKey, new Long( expiry ) );
    }


    /**
     * Returns the subscribers whose subscription to the name has not expired; never null.
     */
    public synchronized String[] getSubscribers( String name )
    {
        ArrayList result = new ArrayList();
        HashMap subscribers = (HashMap)m_subscriptions.get( name );
        if( subscribers != null )
        {
            long now = System.currentTimeMillis();
            Iterator it = subscribers.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                if( ( (Long)entry.getValue() ).longValue() > now )
                    result.add( entry.getKey() );
            }
        }
        return (String[])result.toArray( new String[result.size()] );
    }


    /**
     * Forgets the subscriptions; the stored subscribers stay for the next start.
     */
    public synchronized void close()
    {
        m_subscriptions.clear();
    }


    /**
     * Stores the set of subscribers when a new one comes, and once per duration drops the expired
     * subscriptions and the subscribers left without any.
     */
    private void storeSubscribers( String subscriberKey ) throws DirectoryServiceException
    {
        long now = System.currentTimeMillis();
        if( now < m_nextPurge )
        {
            if( m_subscribers.containsKey( subscriberKey ) )
                return;
            m_subscribers.put( subscriberKey, subscriberKey );
        }
        else
        {
            HashMap live = new HashMap();
            Iterator names = m_subscriptions.values().iterator();
            while( names.hasNext() )
            {
                HashMap subscribers = (HashMap)names.next();
                Iterator it = subscribers.entrySet().iterator();
                while( it.hasNext() )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    if( ( (Long)entry.getValue() ).longValue() <= now )
                        it.remove();
                    else
                        live.put( entry.getKey(), entry.getKey() );
                }
                if( subscribers.isEmpty() )
                    names.remove();
            }
            m_subscribers = live;
            m_nextPurge = now + m_duration;
        }

        m_persist.setSubscribers( (String[])m_subscribers.keySet().toArray( new String[m_subscribers.size()] ) );
    }
}
