/*
 * Keeps a registry from source name to notification type to handler set, and acts itself as the
 * one handler registered with the component context. Callers add or remove handlers locally, then
 * call subscribe so the context's registration for each source matches that source's current
 * types. Incoming notifications are routed by the source's canonical name and the notification
 * type to every matching handler. cleanup drops all context registrations and empties the
 * registry.
 */
package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Provides notification handler management functionality.
 */
final class NotificationManager implements INotificationHandler {

    private IFrameworkComponentContext m_context;
    /**
     * Keys are source names; values are HashMaps from type to a HashSet of handlers, and writers
     * and handleNotification lock this map itself.
     */
    private HashMap m_idMap = new HashMap();
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    NotificationManager(IFrameworkComponentContext context) {
        m_context = context;
    }

    void cleanup() {
        // Must precede clear, because a null argument resolves to the registry's current keys;
        // clearing first would leave nothing to unregister.
        unsubscribe(null);
        m_idMap.clear();
    }

    void addNotificationHandler(String source, String type, INotificationHandler handler) {
        synchronized (m_idMap) {
            // Retrieve or create the type collection.
            HashMap targetIdMap = (HashMap) m_idMap.get(source);
            if (targetIdMap == null) {
                targetIdMap = new HashMap();
                m_idMap.put(source, targetIdMap);
            }

            // Retrieve or create the handler collection.
            HashSet handlerSet = (HashSet) targetIdMap.get(type);
            if (handlerSet == null) {
                handlerSet = new HashSet();
                targetIdMap.put(type, handlerSet);
            }

            // Add the handler.
            handlerSet.add(handler);
        }
    }

    synchronized void removeNotificationHandler(String source, String type, INotificationHandler handler) {
        synchronized (m_idMap) {
            // Retrieve the type collection.
            HashMap targetIdMap = (HashMap) m_idMap.get(source);
            if (targetIdMap == null) {
                return;
            }

            // Retrieve the handler collection.
            HashSet handlerSet = (HashSet) targetIdMap.get(type);
            if (handlerSet == null) {
                return;
            }

            // Remove the handler.
            handlerSet.remove(handler);
            // Empty sets and type maps are pruned, so a source with no handlers left drops out of
            // getAllNotificationSources; subscribe(null) therefore skips it, and its context
            // registration is removed only when subscribe is given its name.
            if (handlerSet.size() == 0) {
                targetIdMap.remove(type);
                if (targetIdMap.size() == 0) {
                    m_idMap.remove(source);
                }
            }
        }
    }

    /**
     * A null array means every source that still has handlers.
     */
    void subscribe(String[] nsSources) {
        if (nsSources == null) {
            nsSources = getAllNotificationSources();
        }
        for (int n = 0; n < nsSources.length; n++) {
            HashMap typeMap = (HashMap) m_idMap.get(nsSources[n]);

            // When there are no notifications types at all for the given 
            // source, we need to remove the handler from it.
            String[] types = (typeMap == null)
                ? EMPTY_STRING_ARRAY
                : (String[]) typeMap.keySet().toArray(EMPTY_STRING_ARRAY);

            if (types.length == 0) {
                m_context.removeNotificationHandler(nsSources[n], this);
            }
            else {
                // For example, source "a" with types x and y registers this object once for both
                // types in a single call.
                m_context.addNotificationHandler(nsSources[n], this, types);
            }
        }
    }

    void unsubscribe(String[] nsSources) {
        if (nsSources == null) {
            nsSources = getAllNotificationSources();
        }
        for (int n = 0; n < nsSources.length; n++) {
            m_context.removeNotificationHandler(nsSources[n], this);
        }
    }

    String[] getAllNotificationSources() {
        return (String[]) m_idMap.keySet().toArray(EMPTY_STRING_ARRAY);
    }

    public void handleNotification(INotification notification) {
        // Copy the set of notification handlers, under the lock the writers take.
        Object[] handlers;
        synchronized (m_idMap) {
            HashMap typeMap = (HashMap) m_idMap.get(notification.getSourceIdentity()
                .getCanonicalName());
            if (typeMap == null) {
                return;
            }
            HashSet handlerSet = (HashSet) typeMap.get(notification.getType());
            if (handlerSet == null) {
                return;
            }

            handlers = handlerSet.toArray();
        }

        // Sequentially notify the handlers.
        for (int n = 0; n < handlers.length; n++) {
            ((INotificationHandler) handlers[n]).handleNotification(notification);
        }
    }
}
