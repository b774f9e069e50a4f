/*
 * Checks that EncryptFileRoller splits log text into encrypted files once a 100-byte limit is
 * passed, and that each file can be read back. Each log file's .pw companion holds a password
 * encrypted with the RSA public key. The private key recovers that password, which then opens the
 * log through JNCryptor's AES-256 input stream.
 */
package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cryptonode.jncryptor.AES256JNCryptorInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class EncryptFileRollerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rollsPastItsSizeAndPasswordDecryptsWithPrivateKey() throws Exception {
        // Android's platform provider set includes Bouncy Castle, which serves RSA/NONE/OAEP with MD5.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With 2048-bit keys, OAEP with MD5 needs 2 x 16 + 2 = 34 bytes of overhead, leaving at
        // most 222 bytes for the password.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The roller only encrypts, so it gets just the public key; files are named from the
        // pwlogs/app path and roll at 100 bytes.
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder.getRoot(), "pwlogs/app").getPath(), 100, keys.getPublic());

        // Two 60-byte lines come to 120 bytes, past the 100-byte limit, so two files result.
        roller.write("first line, sixty bytes long .............................\n");
        Thread.sleep(5); // file names go down to the millisecond
        roller.write("second line, also sixty bytes long .......................\n");
        // Finishes the current file before the pairs are listed.
        roller.doFinal();

        List<Pair<String, String>> pairs = roller.getEncryptedFilePairs(false);
        assertEquals(2, pairs.size());
        List<String> logs = new ArrayList<>();
        for (Pair<String, String> pair : pairs) {
            // Each pair is the password file and the log file, and the password file's name is the
            // log file's name plus .pw.
            assertEquals(pair.getLeft(), pair.getRight() + ".pw");
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithMD5AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String password = new String(cipher.doFinal(FileUtils.readFileToByteArray(new File(pair.getLeft()))), StandardCharsets.UTF_8);
            try (InputStream in = new AES256JNCryptorInputStream(new FileInputStream(pair.getRight()), password.toCharArray())) {
                logs.add(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        // Sorted because pair order isn't asserted; "first" sorts before "second".
        Collections.sort(logs);
        assertEquals("first line, sixty bytes long .............................\n", logs.get(0));
        assertEquals("second line, also sixty bytes long .......................\n", logs.get(1));
    }
}
