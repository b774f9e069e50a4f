/*
 * Round-trips data through Encryption built from a password, with or without explicit salts, and
 * checks that decrypting with a different password throws EncryptionException.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /**
     * Fixed salts let two separate instances derive the same keys from the same password.
     */
    private static final byte[] ENC_SALT = "enc-salt".getBytes(StandardCharsets.UTF_8);
    private static final byte[] HMAC_SALT = "mac-salt".getBytes(StandardCharsets.UTF_8);
    private static final String TEXT = "session store contents";

    @Test
    public void saltedKeysRoundTripInANewInstance() throws EncryptionException {
        // A second instance decrypts, so nothing but the salts and password is shared between
        // encrypting and decrypting.
        byte[] encrypted = new Encryption(ENC_SALT, HMAC_SALT, "secret".toCharArray()).encrypt(TEXT);

        // This only shows the output differs from the UTF-8 plaintext bytes.
        assertFalse(Arrays.equals(TEXT.getBytes(StandardCharsets.UTF_8), encrypted));
        byte[] decrypted = new Encryption(ENC_SALT, HMAC_SALT, "secret".toCharArray()).decrypt(encrypted);
        assertEquals(TEXT, new String(decrypted, StandardCharsets.UTF_8));
    }

    @Test
    public void passwordOnlyRoundTrips() throws EncryptionException {
        byte[] data = {1, 2, 3, 4, 5};
        // One instance both encrypts and decrypts here, so this does not show that another
        // password-only instance could decrypt.
        Encryption encryption = new Encryption("secret".toCharArray());

        assertArrayEquals(data, encryption.decrypt(encryption.encrypt(data)));
    }

    @Test
    public void wrongPasswordFails() throws EncryptionException {
        // Salts match and only the password differs, so the failure can only come from the
        // password.
        byte[] encrypted = new Encryption(ENC_SALT, HMAC_SALT, "secret".toCharArray()).encrypt(TEXT);
        try {
            new Encryption(ENC_SALT, HMAC_SALT, "other".toCharArray()).decrypt(encrypted);
            fail("decrypted with the wrong password");
        } catch (EncryptionException expected) {
            // the HMAC check rejects the data
        }
    }
}
