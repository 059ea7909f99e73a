// Stands in for the vendor's password-based encryption tool, progress.message.crypto.PBETool,
// which is not available; com.bradetec.mf.framework.container.PBE looks up its two static
// methods by name. Written on javax.crypto: AES-GCM with a key derived from the password by
// PBKDF2, so data read with a wrong password fails instead of giving garbage.
package progress.message.crypto;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBETool
{
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 10000;

    /**
     * Encrypts data with the password. The result holds the salt, the IV and the ciphertext.
     */
    public static byte[] readStream(byte[] data, String password) throws Exception
    {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);

        byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data);

        return ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length).put(salt).put(iv).put(encrypted).array();
    }

    /**
     * Decrypts what readStream gave; a wrong password or changed data throws.
     */
    public static byte[] readPBEStream(byte[] data, String password) throws Exception
    {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(salt).get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);

        return createCipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encrypted);
    }

    private static Cipher createCipher(int mode, String password, byte[] salt, byte[] iv) throws Exception
    {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
