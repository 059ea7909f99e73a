/*
 * Encrypts and decrypts byte arrays with a password, through two static methods found by
 * reflection on a crypto class loaded when this class initializes. A separate decrypt without a
 * password creates a PBEString by reflection on every call. If a required class or method is
 * missing, the running container logs the problem and is told to shut down with code 2. A failure
 * inside a call is logged and rethrown as EncryptionException.
 */
package com.bradetec.mf.framework.container;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final public class PBE {
    /**
     * Resolved once in the static initializer and shared by every call.
     */
    private static Class m_pbeClass;
    static private Method m_encryptMethod;
    static private Method m_decryptMethod;

    static {
        try {
            m_pbeClass = Class.forName("progress.message.crypto.PBETool");
        }
        catch(ClassNotFoundException ex){
            AbstractContainer.getContainer().logMessage(null, "Encryption classes not found on classpath", 1);
            ( (AbstractContainer)AbstractContainer.getContainer() ).internalShutdown(2);
        }
        try {
            // encrypt invokes readStream and decrypt invokes readPBEStream. Both are looked up as
            // methods taking (byte[], String) and are invoked with a null target, which requires
            // them to be static.
            m_encryptMethod = m_pbeClass.getMethod("readStream", new Class[] {byte[].class, String.class});
            m_decryptMethod = m_pbeClass.getMethod("readPBEStream", new Class[] {byte[].class, String.class});
        }
        catch(NoSuchMethodException ex){
            AbstractContainer.getContainer().logMessage(null, "Failed to determine crypto routines", 1);
            ( (AbstractContainer)AbstractContainer.getContainer() ).internalShutdown(2);
        }

    }

    static public byte[] encrypt(byte[] data, String password) throws EncryptionException {
        byte[] result;
        try {
            // The invoked method's own exception, not its reflective wrapper, is passed to the
            // logger.
            result = (byte[])m_encryptMethod.invoke(null, new Object[] {data, password});
        }
        catch(InvocationTargetException ex) {
            AbstractContainer.getContainer().logMessage(null, "Encryption failure, trace follows...", ex.getTargetException(), 1);
            throw new EncryptionException("Failed to encrypt data");
        }
        catch(IllegalAccessException ex) {
            AbstractContainer.getContainer().logMessage(null, "Encryption failure, trace follows...", ex, 1);
            throw new EncryptionException("Failed to encrypt data");
        }
        return result;
    }

    /**
     * Mirrors encrypt through the decrypt method. Any failure ends in an EncryptionException
     * without partial output.
     */
    static public byte[] decrypt(byte[] data, String password) throws EncryptionException {
        byte[] result;
        try {
            result = (byte[])m_decryptMethod.invoke(null, new Object[] {data, password});
        }
        catch(InvocationTargetException ex) {
            if (AbstractContainer.getContainer() != null) // none in a stand-alone Directory Service
                AbstractContainer.getContainer().logMessage(null, "Decryption failure, trace follows...", ex.getTargetException(), 1);
            throw new EncryptionException("Failed to decrypt data");
        }
        catch(IllegalAccessException ex) {
            AbstractContainer.getContainer().logMessage(null, "Decryption failure, trace follows...", ex, 1);
            throw new EncryptionException("Failed to decrypt data");
        }
        return result;
    }

    /**
     * Creates a new PBEString on each call and invokes its decrypt(byte[]). getDeclaredMethod
     * finds only a method declared on PBEString itself, not one it inherits.
     */
    static public byte[] decrypt(byte[] data) throws EncryptionException {
        Object pbe = null;

    	try 
		{
	    	
	    	pbe = Class.forName("com.bradetec.mf.framework.container.PBEString").newInstance();
        }
        catch (ClassNotFoundException ex) 
		{
            AbstractContainer.getContainer().logMessage(null, "Encryption classes not found on classpath", 1);
            ( (AbstractContainer)AbstractContainer.getContainer() ).internalShutdown(2);
        }
		catch (InstantiationException ex) 
		{
			AbstractContainer.getContainer().logMessage(null, "Decryption failure, trace follows...", ex, 1);
			throw new EncryptionException("Failed to decrypt data");
		}
		catch (IllegalAccessException ex) 
		{
			AbstractContainer.getContainer().logMessage(null, "Decryption failure, trace follows...", ex, 1);
			throw new EncryptionException("Failed to decrypt data");
		}

    	Method decryptMethod = null;
    	
    	try {
            decryptMethod = pbe.getClass().getDeclaredMethod("decrypt", new Class[] {byte[].class});
        }
        catch (NoSuchMethodException ex) 
		{
            AbstractContainer.getContainer().logMessage(null, "Failed to determine crypto routines", 1);
            ( (AbstractContainer)AbstractContainer.getContainer() ).internalShutdown(2);
        }
        
		try 
		{
			// The result is returned exactly as PBEString.decrypt produced it.
			return (byte[]) decryptMethod.invoke(pbe, new Object[] {data});
		}
		catch (InvocationTargetException ex) 
		{
			// data that cannot be read as encrypted is returned unchanged
			if(ex.getTargetException() instanceof IOException) 
				return data;
			else 
			{
				AbstractContainer.getContainer().logMessage(null, "Decryption failure, trace follows...", ex.getTargetException(), 1);
				throw new EncryptionException("Failed to decrypt data");				
			}
		}
		catch (IllegalAccessException ex) 
		{
			AbstractContainer.getContainer().logMessage(null, "Decryption failure, trace follows...", ex, 1);
			throw new EncryptionException("Failed to decrypt data");
		}
    }
}
