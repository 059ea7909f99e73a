package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.ListContainsExpression;
import com.bradetec.mf.common.config.query.ListItemStartsWithExpression;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Various utilities.
 */
public final class Util {

    /**
     * Remove a container component from a collection, if it is present. This method
     * does not create a new collection when it is not found.
     *
     * @param ctx        The associated context.
     * @param identity   The container component identity.
     */
    public static void removeContainerComponent(ITriggerDSContext ctx, String identity)
        throws DirectoryServiceException {

        // Descendant mode: the identity is a prefix, so the container and every identity beneath
        // it in the slash-separated hierarchy is removed.
        removeFromCollection(ctx, identity, "COMPONENTS", true);
    }

    /**
     * Remove a component from one or more collections, if it is present. This method
     * does not create any new collections.
     *
     * @param ctx        The associated context.
     * @param identity   The component identity.
     */
    public static void removeComponent(ITriggerDSContext ctx, String identity)
        throws DirectoryServiceException {

        // Exact-match mode: only list items equal to the identity are removed.
        removeFromCollection(ctx, identity, "COMPONENTS", false);
    }

    /**
     * Remove a container from one or more collections, if it is present. This method
     * does not create any new collections.
     *
     * @param ctx        The associated context.
     * @param identity   The container identity.
     */
    public static void removeContainer(ITriggerDSContext ctx, String identity)
        throws DirectoryServiceException {

        removeFromCollection(ctx, identity, "CONTAINERS", false);
    }

    /**
     * Remove an item from one or more collections, if it is present. This method
     * does not create any new collections.
     *
     * @param ctx               The associated context.
     * @param identity          The item identity.
     * @param elementName       The name of the element.
     * @param deleteDescendents True if the method should delete item descendents, assumes a slash-separated
     *                             hierarchy.
     */
    private static void removeFromCollection(ITriggerDSContext ctx, String identity,
                                             String elementName, boolean deleteDescendents)
        throws DirectoryServiceException {

        // Without a /collections directory there is nothing to search, and the directory is never
        // created here.
        if (!ctx.directoryExists("/collections")) {
            return;
        }
        try {
            // Build a query to find all collections that are affected. The expression
            // matches any collection that has at least one matching item from the list.
            AttributeName csAttrName = new AttributeName(elementName);
            FromDirectory dir = new FromDirectory("/collections");
            Where query;
            if (deleteDescendents) {
                // Prefix match, e.g. identity "/a/b" selects collections listing "/a/b" or
                // "/a/b/c".
                ListItemStartsWithExpression stringMatchEx = new ListItemStartsWithExpression(csAttrName, identity);
                query = new Where(new BooleanExpression[]{stringMatchEx});
            }
            else {
                ListContainsExpression containsEx = new ListContainsExpression(csAttrName, identity);
                query = new Where(new BooleanExpression[]{containsEx});
            }

            IDirElement[] dirElements = ctx.getElements(
                new Query().setFrom(dir).setWhere(query), true);

            // For each element, remove the components and store the delta.
            for (int i = 0; i < dirElements.length; i++) {
                IAttributeSet collElementAttrs = dirElements[i].getAttributes();

                // Ignore collections whose list comes from a template.
                if (collElementAttrs.getAttributeMetaData(elementName).isFromTemplate()) {
                    continue;
                }
                IAttributeList compList = (IAttributeList) collElementAttrs.getAttribute(elementName);
                boolean update = false;
                // Walks from the end so that deleting an item does not shift the indices still to
                // be visited.
                for (int index = compList.getCount() - 1; index >= 0; index--) {
                    String compIdentityName = (String) compList.getItem(index);
                    // The query only selects collections, so each item is tested again with the
                    // same rule. Every match is removed, duplicates included.
                    if ((!deleteDescendents && compIdentityName.equals(identity)) ||
                        (deleteDescendents && compIdentityName.startsWith(identity))) {
                        compList.deleteAttributeItem(index);
                        update = true;
                    }
                }
                // Only collections that actually changed are written back, one delta each.
                if (update) {
                    ctx.setElement((IDeltaElement) dirElements[i].doneUpdate());
                }
            }
        } catch (ConfigException ce) {
            ce.printStackTrace();
            // A ConfigException surfaces as an Error, so DirectoryServiceException stays the only
            // checked failure callers see.
            throw new Error(ce.toString());
        }
    }
}
