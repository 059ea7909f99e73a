/*
 * Exercises configuration elements. storedElement builds a read-only element and changedClone
 * edits a writable clone of it. The tests check the delta that doneUpdate returns, that a
 * read-only element rejects writes, and that a delta applies once, to the version it was made
 * from. They also check that change handlers hear only changes to their own attribute of their own
 * element, and what survives Java serialization with and without a cache.
 */
package com.bradetec.mf.common.config.impl;

import static org.junit.Assert.*;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ElementTest
{
    /** A stored element: /a with NAME, OLD, CONTAINERS {c1 {AUTO_START}} and LIST [a, b, c, d]. */
    private static Element storedElement() throws Exception
    {
        Element element = (Element)ElementFactory.createElement("/a", "T", "2.0");
        IAttributeSet attributes = element.getAttributes();
        attributes.setStringAttribute("NAME", "one");
        attributes.setStringAttribute("OLD", "x");
        attributes.createAttributeSet("CONTAINERS").createAttributeSet("c1").setBooleanAttribute("AUTO_START", Boolean.TRUE);
        IAttributeList list = attributes.createAttributeList("LIST");
        for (int i = 0; i < 4; i++)
            list.addStringItem("abcd".substring(i, i + 1));
        // Read-only makes the element behave as stored: any write, even through nested sets and
        // lists, throws ReadOnlyException, and edits must go through createWritableClone.
        element.setReadOnly(true);
        return element;
    }

    /** A writable clone of the stored element with NAME modified, OLD deleted, NEW added, c2 added, LIST [a, c, x]. */
    private static IElement changedClone(Element stored) throws Exception
    {
        IElement clone = stored.createWritableClone();
        IAttributeSet attributes = clone.getAttributes();
        attributes.setStringAttribute("NAME", "two");
        attributes.deleteAttribute("OLD");
        attributes.setIntegerAttribute("NEW", new Integer(1));
        ((IAttributeSet)attributes.getAttribute("CONTAINERS")).createAttributeSet("c2");
        IAttributeList list = (IAttributeList)attributes.getAttribute("LIST");
        // Items are deleted from the highest index down so the lower index still points at the
        // original item: deleting 3 removes d, then deleting 1 removes b, leaving [a, c]. Deleting
        // 1 first would shift d to index 2, and deleting 3 would then be out of range.
        list.deleteAttributeItem(3);
        list.deleteAttributeItem(1);
        list.addStringItem("x");
        return clone;
    }

    @Test
    public void changedWritableCloneGivesDeltaOfAddedModifiedAndDeleted() throws Exception
    {
        Element stored = storedElement();
        // doneUpdate on the clone returns the difference from the element it was cloned from, not
        // a new element.
        IDeltaElement delta = (IDeltaElement)changedClone(stored).doneUpdate();

        IDeltaAttributeSet attributes = delta.getDeltaAttributes();
        assertEquals(Arrays.asList(new String[] { "NEW" }), Arrays.asList(attributes.getNewAttributesNames()));
        // Compared as sets so the order of the names does not matter. CONTAINERS counts as
        // modified because a set was added inside it, and LIST because items were deleted and
        // added.
        assertEquals(new HashSet(Arrays.asList(new String[] { "NAME", "CONTAINERS", "LIST" })), new HashSet(Arrays.asList(attributes.getModifiedAttributesNames())));
        assertEquals(Arrays.asList(new String[] { "OLD" }), Arrays.asList(attributes.getDeletedAttributesNames()));
        assertEquals("two", attributes.getNewValue("NAME"));
        assertEquals(Arrays.asList(new String[] { "c2" }), Arrays.asList(((IDeltaAttributeSet)attributes.getNewValue("CONTAINERS")).getNewAttributesNames()));
        IDeltaAttributeList list = (IDeltaAttributeList)attributes.getNewValue("LIST");
        // Deleted item numbers are positions in the original list, 1 for b and 3 for d, while
        // getNewItems holds only the appended x.
        assertArrayEquals(new int[] { 1, 3 }, list.getDeletedItemNumbers());
        assertArrayEquals(new Object[] { "x" }, list.getNewItems());
        // The stored element still holds "one", so editing the clone does not write through to its
        // source.
        assertEquals("one", stored.getAttributes().getAttribute("NAME"));
    }

    @Test
    public void elementThatIsNotWritableRefusesChanges() throws Exception
    {
        final Element stored = storedElement();
        assertThrows(ReadOnlyException.class, () -> ((IAttributeSet)stored.getAttributes().getAttribute("CONTAINERS")).setStringAttribute("NAME", "two"));
        assertThrows(ReadOnlyException.class, () -> ((IAttributeList)stored.getAttributes().getAttribute("LIST")).addStringItem("e"));
        assertThrows(ReadOnlyException.class, () -> stored.doneUpdate());
    }

    @Test
    public void deltaAppliesOnlyToTheVersionItWasMadeFrom() throws Exception
    {
        Element stored = storedElement();
        IElement changed = changedClone(stored);
        IDeltaDirElement delta = (IDeltaDirElement)changed.doneUpdate();

        // next starts at the version the delta was made from; after one apply its attributes equal
        // the edited clone's and its version is 1.
        Element next = (Element)stored.createWritableClone();
        next.doApplyDelta(delta);
        assertEquals(changed.getAttributes(), next.getAttributes());
        assertEquals(1, next.getIdentity().getVersion());
        // Applying the same delta again finds next already past that version; the exception marks
        // this case with isOldDelta.
        assertTrue(assertThrows(VersionMisMatchException.class, () -> next.doApplyDelta(delta)).isOldDelta());
    }

    @Test
    public void handlersHearOfChangesToTheirAttributeOfTheirElementOnly() throws Exception
    {
        Element stored = storedElement();
        final ArrayList heard = new ArrayList();
        ChangeRegistration registration = new ChangeRegistration();
        // The handler is keyed by the name the stored element's CONTAINERS set reports from
        // getAttributeName.
        registration.registerAttributeChangeHandler(((AttributeSet)stored.getAttributes().getAttribute("CONTAINERS")).getAttributeName(),
            new IAttributeChangeHandler()
            {
                public void itemDeleted()
                {
                    heard.add("deleted");
                }

                public void itemModified(Object delta)
                {
                    // Records the first new name in the nested delta, which is c2 for the delta
                    // made by changedClone.
                    heard.add(((IDeltaAttributeSet)delta).getNewAttributesNames()[0]);
                }
            });

        Element other = (Element)ElementFactory.createElement("/b", "T", "2.0");
        other.getAttributes().createAttributeSet("CONTAINERS");
        Element otherClone = (Element)other.createWritableClone();
        ((IAttributeSet)otherClone.getAttributes().getAttribute("CONTAINERS")).createAttributeSet("c3");
        // A delta of element /b adds c3 to its own CONTAINERS; the expected list has no c3, so a
        // set of the same name in another element must not reach the handler.
        registration.setDelta((IDeltaElement)otherClone.doneUpdate());
        registration.fireAttributeChangeHandlers(true);

        registration.setDelta((IDeltaElement)changedClone(stored).doneUpdate());
        registration.fireAttributeChangeHandlers(true);

        IElement clone = stored.createWritableClone();
        clone.getAttributes().deleteAttribute("CONTAINERS");
        registration.setDelta((IDeltaElement)clone.doneUpdate());
        // The deletion delta is fired, adjustHandlers runs, and the same delta is fired again; the
        // expected list holds a single "deleted", so the handler hears the deletion once over this
        // whole sequence.
        registration.fireAttributeChangeHandlers(false);
        registration.adjustHandlers();
        // doneUpdate is called again on the same clone to get the deletion delta a second time.
        registration.setDelta((IDeltaElement)clone.doneUpdate());
        registration.fireAttributeChangeHandlers(true);

        assertEquals(Arrays.asList(new String[] { "c2", "deleted" }), heard);
    }

    private static Element serialized(Element element) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(element);
        return (Element)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void serializedElementKeepsItsAttributesUnlessTheyAreLeftToTheCache() throws Exception
    {
        final Element stored = storedElement();
        Element copy = serialized(stored);
        assertEquals(stored.getAttributes(), copy.getAttributes());
        assertTrue(stored.getIdentity().equalEntity(copy.getIdentity()));
        final Element read = copy;
        // Read-only state survives serialization, so the copy also refuses writes.
        assertThrows(ReadOnlyException.class, () -> read.getAttributes().setStringAttribute("NAME", "two"));

        // A one-slot array lets the anonymous cache keep the last attributes it was given;
        // removeAttributes and adjustSize do nothing.
        final AttributeSet[] cached = new AttributeSet[1];
        IElementCache cache = new IElementCache()
        {
            public IAttributeSet getAttributes(Element element)
            {
                return cached[0];
            }

            public void storeAttributes(Element element)
            {
                cached[0] = (AttributeSet)element.getAttributes();
            }

            public void removeAttributes(String elementName)
            {
            }

            public void adjustSize(int size)
            {
            }
        };
        // cached[0] is set only in storeAttributes, so the final assertion relies on cacheMe
        // handing the element to the cache. dontWriteAttributes then keeps the attributes out of
        // the serialized form, so the copy reads null until setCache lets getAttributes fetch them
        // from the cache.
        stored.cacheMe(cache);
        stored.dontWriteAttributes(true);
        copy = serialized(stored);
        assertNull(copy.getAttributes());
        copy.setCache(cache);
        // A freshly built element stands as the expected content, since the stored one and the
        // cached set are the same object.
        assertEquals(storedElement().getAttributes(), copy.getAttributes());
    }
}
