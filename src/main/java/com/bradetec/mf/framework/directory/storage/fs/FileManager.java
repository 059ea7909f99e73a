package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.container.EncryptionException;
import com.bradetec.mf.framework.container.PBE;
import com.bradetec.mf.framework.directory.storage.DSEncryptionException;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

//
// Manages file system physical storage
//
final class FileManager {

	/**
	 * When null, files hold the two maps as plain serialized objects; otherwise each map is
	 * serialized and PBE-encrypted into a byte array, and readFile tells the formats apart by the
	 * first object's type.
	 */
	private String m_password = null;
	private FSTransactionManager m_trManager = null;

	FileManager(String password, FSTransactionManager trManager) 
		throws Exception
	{
		m_password = password;
        m_trManager = trManager;
	}

	// Returns element or null if there is no element with given name
	IDirElement getElement(java.io.File file, EntityName name) 
		throws StorageException
	{
		// A missing file reads as empty maps, so an absent file and an absent name both yield
		// null.
		return (IDirElement)readFile(file, false).elements.get( name.getBaseName() );   
	}

	// Returns array of elements. If file does not exist, returns empty array
	IDirElement[] getElements(java.io.File file) 
		throws StorageException
	{
        // Read file
        IdsAndElements ids = readFile(file, false);

        return (IDirElement[])ids.elements.values().
			toArray(new IDirElement[ids.elements.size()]);
	}

	// Returns array of element ids. If file does not exist, returns empty array
    IElementIdentity[] getIds(java.io.File file) 
        throws StorageException
    {
		// Read file
		IdsAndElements ids = readFile(file, true);

        return (IElementIdentity[])ids.ids.values().
				toArray(new IElementIdentity[ids.ids.size()]);
    }

	// If element exists, remove it and return removed element id
	// Otherwise do nothing
	IElementIdentity deleteElement(java.io.File file, EntityName name) 
		throws StorageException
	{
        String eName = name.getBaseName();
 		// Both maps are keyed by element base name, so the id and the element are looked up and
 		// removed under the same key.
 		IdsAndElements ids = readFile(file, false);

		IElementIdentity id = (IElementIdentity)ids.ids.get(eName);
		if (id==null) {
			return null;
		}

		ids.ids.remove(eName);
		ids.elements.remove(eName);
		
		// Store updated identities and elements in file
		// The file lives in the directory named by the element's parent entity; updateFile
		// removes the file when no ids remain.
		updateFile(file, ids.ids, ids.elements, name.getParentEntity());

		return id;
	}


	// Remove requested elements and return removed element ids
	IElementIdentity[] deleteElements(java.io.File file, EntityName[] names) 
		throws StorageException
	{
		EntityName parent = null;

 		IdsAndElements ids = readFile(file, false);

		// Remove elements from collections
        ArrayList idsArray = new ArrayList();
        for ( int i = 0; i < names.length; i++ ) {

            String eName = names[i].getBaseName();

            // Names not in the file are skipped; a duplicate name matches only once because its id
            // is gone after the first removal.
            if ( ids.ids.get( eName ) != null ) {

                // Only the parent entity of the last match is used, so all names are expected to
                // share one directory; with no match the file is not rewritten.
                parent = names[i];

                Object id = ids.ids.remove( eName );
                if ( id != null ) idsArray.add( id );

                ids.elements.remove( eName );
            }
        }

		// Store updated identities and elements in file
		if (parent!=null) {
			updateFile(file, ids.ids, ids.elements, parent.getParentEntity());
		}

		// Exit
        IElementIdentity[] result = new IElementIdentity[idsArray.size()];
        idsArray.toArray(result);
        return result;
	}

	// Add new element
	void setElement(java.io.File file, IDirElement element) 
		throws StorageException
	{
        // Pass request to sub-fuction
		setElementsInternal(file, new IDirElement[] { element }, 
			getParentDir( element ));
	}

	// Add new elements
	// Note: this method assumes (but does not check it) that all elements in array belongs to the same directory
	void setElements(java.io.File file, IDirElement[] elements) 
		throws StorageException
	{
		// The parent directory is taken from the first element, so an empty array cannot be
		// handled.
		if (elements.length==0) {
			throw new IllegalArgumentException();
		}
        // Pass request to sub-fuction
		setElementsInternal(file, elements, getParentDir(elements[0]));
	}

	// Add new elements
	private void setElementsInternal(java.io.File file, IDirElement[] elements, 
        EntityName entityName) throws StorageException
	{
		// Read file
		IdsAndElements ids = readFile(file, false);
		
		// Add elements to collections
		for (int i=0; i<elements.length; i++) {
			IElementIdentity id = elements[i].getIdentity();

			String name = null;

			try {
                EntityName entity = new EntityName( id.getName() );
                name = entity.getBaseName();
            }            
            catch ( Exception e ) {
                // Execution flow never reaches here
                throw new Error( e.toString() );
            }

			// An element with the same base name replaces the stored one; both maps are updated
			// together to keep their keys equal.
			ids.ids.put(name, id);
			ids.elements.put(name, elements[i]);
		}
		
		// Store updated identities and elements in file
		updateFile(file, ids.ids, ids.elements, entityName);
	}

	// Write element ids and elements to file
	private void updateFile(java.io.File file, HashMap ids, HashMap elements, EntityName name) 
		throws StorageException
	{
        FileOutputStream fos = null;
        try {

            // The transaction manager tracks the file as a child of the directory entity, named by
            // the file name.
            EntityName n = name.createChild( file.getName() );

            // Remove file if no elements
            if ( ids.size() == 0 ) {

                m_trManager.deleteElement( n );
                file.delete();
                return;
            }

            // Check if we need to add file or update/delete
            if ( file.exists() ) {
                m_trManager.deleteElement( n );
            }
            else {
                m_trManager.newElement( n.getName() );
            }

            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream oos = new ObjectOutputStream(bos);

			// Ids must be written before elements: readFile stops after the first object when only
			// ids are needed.
			if (m_password==null) {
				oos.writeObject(ids);
				oos.writeObject(elements);
			}
			else { // convert objects to bytearrays and write them
				oos.writeObject( convertObjectToBytes( ids ) );
				oos.writeObject( convertObjectToBytes( elements ) );
			}
           
            oos.close();
        }
        catch (Exception ex) {
            try {
                fos.close();
            }
            catch (Exception e) {
                // ignore
            }
            // Any write failure, including encryption, surfaces as StorageException carrying the
            // path.
            throw new StorageException( "Could not write file'':" + 
				file.getPath() + " " + ex.toString() );
        }
    }

    // Read element ids (if idsOnly!=true, elements) from file
	private IdsAndElements readFile(java.io.File file, boolean idsOnly) throws StorageException 
	{
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        // Missing file or directory reads as empty, non-null maps so callers can use them
        // directly.
        if (!file.exists() || file.isDirectory()) {
            return new IdsAndElements(true);
        }

		// Maps start null and are filled below; with idsOnly the elements map stays null.
		IdsAndElements res = new IdsAndElements();

        try {
            fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
	        ois = new ObjectInputStream(bis);

			// read ids
	        if (m_password==null) {
				// read unencrypted serialised object
				Object x = ois.readObject();
				// check if it is really HashMap (and not byte[]), otherwise
				// DS should not be started
				if (x instanceof byte[]) {
					throw new DSEncryptionException(
					"Could not access the Directory Service because of a wrong or a lacking encryption password."
					);
				}
				res.ids = (HashMap)x;
			}
			else { // read encrypted data
                res.ids = readEncryptedData(ois);
			}
			if (idsOnly) { // we are done with ids...
				ois.close();
				return res;
			}

			// read elements
			if (m_password==null) {
			        // read unencrypted serialised object
				res.elements = (HashMap)ois.readObject();
			}
			else { // read encrypted data
				res.elements = readEncryptedData(ois);
			}
			
			ois.close();

		}
        catch (Exception e) {
            try {
                // fis is null if the file could not be opened; the resulting exception is
                // swallowed here.
                fis.close();
            }
            catch (Exception ex) {
                // ignore
            }

			// A wrong or lacking password is rethrown and the file kept; any other read failure
			// deletes the file and reads as empty, losing its contents.
			if (e instanceof DSEncryptionException) {
				throw (DSEncryptionException)e;
			} else if (e instanceof EncryptionException) { // need to throw StorageException
				throw new DSEncryptionException("Failed to read encrypted data",(EncryptionException)e);
			} else {
	            System.err.println("Could not read corrupt file '" + file.getName() + "':" + e.toString());
		    if (file.delete()) {
			    System.err.println("The " + file.getPath() + " file is has been removed. ");
	        } else {
			    System.err.println("Could not remove " + file.getPath() + " - please remove it manually. ");
		    }
            }
			return new IdsAndElements(true);
		}

		return res;
    }

    /**
     * Throws Error if the identity name does not parse as an EntityName.
     */
    EntityName getParentDir( IDirElement element )
    {
        EntityName parentName = null;
        String elmtName = element.getIdentity().getName();

        try {
            EntityName e = new EntityName( elmtName );
            parentName = e.getParentEntity();
        }
        catch ( Exception ex ) {

            // This should never happen since the caller has to ensure
            // that the identity is of the right form, however
            // we need to appease the compiler
            throw new Error();
        }

        return parentName;
    }    
		
		// Decode HashMap (decrypt from bytes...)
	private HashMap readEncryptedData( ObjectInputStream ois )
		   throws Exception
	{
		Object o = ois.readObject();
		// check if it is not HashMap (unencrypted), then
		// DS should not be started
		if (o instanceof HashMap) {
			throw new DSEncryptionException(
			"Could not access the Directory Service because of a wrong or a lacking encryption password."
			);
		}
		// decode into hashmap
		byte[] encryptedBuf = (byte[])o;
		// The decrypted bytes are a serialization stream of the map, as produced by
		// convertObjectToBytes.
		byte[] unencryptedBuf = PBE.decrypt(encryptedBuf, m_password);
		ByteArrayInputStream bais = new ByteArrayInputStream(unencryptedBuf);
		return (HashMap)(new ObjectInputStream(bais)).readObject();
	}
		
		// Encode objects and convert it to byte array 
	private byte[] convertObjectToBytes( Object o )
		    throws Exception
	{	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		// now encrypt it...
		byte[] unencryptedBuf = baos.toByteArray();
		byte[] encryptedBuf = PBE.encrypt(unencryptedBuf, m_password);
		baos.close();
		return encryptedBuf;			
	}
    
    /**
     * init=true gives empty maps; false leaves them null for readFile to fill.
     */
    private class IdsAndElements {
        IdsAndElements() { 
            this(false); 
        }
        IdsAndElements(boolean init) { 
            if (init) { 
                ids = new HashMap();
                elements = new HashMap();
            }
            else {
                ids = null;
                elements = null;
            }
        }
		HashMap ids;			// Id's of elements
        HashMap elements;		// Elements
    }
}
