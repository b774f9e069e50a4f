package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Encryption class for symmetric-key cryptography.<br>
 *
 */
public class Encryption {

    private static final String TAG = Encryption.class.getSimpleName();

    /**
     * Iteration count handed to every AES256JNCryptor created here. Salted keys are derived with
     * it, so data written under one count is not readable under another.
     */
    private static final int ITERATIONS = 1000;

    private SecretKey encryptionKey;

    private SecretKey hmacKey;

    private final char[] password;

    /**
     * Constructor that initializes {@link Encryption} given the password.
     *
     * @param password The password used to generate the encryption and HMAC keys.
     */
    public Encryption(char[] password) {
        // Both keys stay null with this constructor, so encrypt and decrypt always take the
        // password branch.
        this.password = password;
    }

    /**
     * Constructor that initializes {@link Encryption} given the password, encryption
     * salt, and hmac salt.
     *
     * @param encSalt The salt for the key used to encrypt data
     * @param hmacSalt The salt for the key used to hmac data
     * @param password The password used to generate the encryption and HMAC keys.
     */
    public Encryption(byte[] encSalt, byte[] hmacSalt, char[] password) throws EncryptionException {
        // Both keys come from the same password but separate salts. The same password and salts
        // must be given again to read back data written by this instance.
        try {
            this.password = password;
            AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
            this.encryptionKey = cryptor.keyForPassword(password, encSalt);
            this.hmacKey = cryptor.keyForPassword(password, hmacSalt);
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Encrypts a string.
     *
     * @param data The string to be encrypted.
     * @return The encrypted data.
     * @throws EncryptionException If an error occurred while encrypting.
     */
    public byte[] encrypt(String data) throws EncryptionException {
        return encrypt(data.getBytes(Charsets.UTF_8));
    }

    /**
     * Encrypts a byte array.
     *
     * @param data The byte array to be encrypted.
     * @return The encrypted data.
     * @throws EncryptionException If an error occurred while encrypting.
     */
    public byte[] encrypt(byte[] data) throws EncryptionException {
        Logger.d(TAG, "encrypting data");
        try {
            // The branch depends only on whether the salted constructor was used. Decrypt makes
            // the same choice, so data must be read by an instance built the same way.
            if (encryptionKey != null) {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.encryptData(data, encryptionKey, hmacKey);
            } else {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.encryptData(data, password);
            }
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }

    }
	
	/**
     * Decrypts a byte array.
     *
     * @param data The byte array to be decrypted.
     * @return The decrypted data.
     * @throws EncryptionException If an error occurred while decrypting.
     */
    public byte[] decrypt(byte[] data) throws EncryptionException {
        Logger.d(TAG, "decrypting data");
        try {
            if (encryptionKey != null) {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.decryptData(data, encryptionKey, hmacKey);
            } else {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.decryptData(data, password);
            }
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }
}
