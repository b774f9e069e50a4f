/*
 * Writes log bytes into AES-encrypted files that roll over by size, and pairs each file with a
 * ".pw" file holding its random password encrypted under an RSA public key. The first write opens
 * a file pair through initFilePair, and later writes add to the open stream until the next message
 * would pass maxBytes. At that point doFinal closes the stream and a new pair is opened. The
 * fields crypt, bytesWritten and currentPasswordPath are shared state that says whether a file is
 * open, how full it is and which password file it belongs to. getEncryptedFilePairs lists the
 * finished pairs in the same directory, and it can also include the pair still being written.
 */
package com.ixravio.ion.operations;

import strutil.StringBuilders;

import android.annotation.SuppressLint;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;

public class EncryptFileRoller {
    private static final String TAG = EncryptFileRoller.class.getSimpleName();
    private static final String RSA_ALGORITHM = "RSA/NONE/OAEPWithMD5AndMGF1Padding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String path;
    private final long maxBytes;
    private final PublicKey publicKey;
    private long bytesWritten;
    private AES256JNCryptorOutputStream crypt;
    private String currentPasswordPath;

    public EncryptFileRoller(final String path, final long maxBytes, final PublicKey publicKey) {
        this.path = path;
        this.maxBytes = maxBytes;
        this.publicKey = publicKey;
    }

    @SuppressLint("TrulyRandom")
    private static byte[] encrypt(final String plainText, final PublicKey publicKey) throws EncryptRollerException {
        try {
            final Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        } catch (Exception cause) {
            throw new EncryptRollerException("Failed to encrypt password", cause);
        }
    }

    private void initFilePair() throws EncryptRollerException {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHHmmssSSS", Locale.US);
        final LocalDateTime ldt = LocalDateTime.now();
        // Each log file name is the base path plus a timestamp down to the millisecond, so every
        // rollover gets its own name unless two fall in the same millisecond.
        final String logPath = this.path + "-" + ldt.format(formatter);
        {
            final File encryptedLogFile = new File(logPath);
            final File parent = encryptedLogFile.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new EncryptRollerException("Unable to create parent directory for encrypted files");
                }
            }
            try {
                // The stream is handed to the encryption stream, which closes it in doFinal.
                final OutputStream fos = new BufferedOutputStream(new FileOutputStream(encryptedLogFile));
                try {
                    // 130 random bits printed in base 32 give a password of at most 26 characters,
                    // since each digit carries 5 bits.
                    final BigInteger big = new BigInteger(130, RANDOM);
                    final String password = big.toString(32);
                    // The password file is written before the stream exists, and this call also
                    // sets currentPasswordPath, so an open stream always has its password file on
                    // disk.
                    this.savePassword(password, this.publicKey, logPath);
                    crypt = new AES256JNCryptorOutputStream(fos, password.toCharArray()); //NOSONAR
                } catch (final CryptorException | IOException | EncryptRollerException setupFailure) {
                    fos.close();
                    throw setupFailure;
                }
            } catch (final CryptorException | IOException encryptionSetupFailure) {
                throw new EncryptRollerException("Failed setup encryption", encryptionSetupFailure);
            }
        }
    }

    private void savePassword(final String password, final PublicKey publicKey, final String path) throws IOException, EncryptRollerException {
        final byte[] key = encrypt(password, publicKey);
        // The ".pw" suffix is the marker that getEncryptedFilePairs searches for, and it splits on
        // this suffix to get back the log file path.
        this.currentPasswordPath = StringBuilders.concatPlain(path, ".pw");
        final File file = new File(this.currentPasswordPath);
        FileUtils.writeByteArrayToFile(file, key);
    }

    public void doFinal() throws EncryptRollerException {
        // Calling this with no open stream does nothing, so it can be called repeatedly.
        if (crypt == null) {
            return;
        }
        try {
            // Clearing the stream, even after a failed close, makes the next write open a new file
            // pair. Clearing the current password path lets getEncryptedFilePairs list the
            // finished file.
            bytesWritten = 0;
            crypt.close();
            this.currentPasswordPath = null;
        } catch (final IOException closeFailure) {
            throw new EncryptRollerException("Failed to close encryption stream", closeFailure);
        } finally {
            crypt = null;
        }
    }

    public List<Pair<String, String>> getEncryptedFilePairs(final boolean includeCurrent) {
        final List<Pair<String, String>> encryptedFiles = new ArrayList<>();
        final String directoryPath = new File(this.path).getParent();
        if (directoryPath != null) {
            final File directory = new File(directoryPath);
            final File[] files = directory.listFiles();
            if (files != null) {
                for (final File file : files) {
                    final String name = file.getName();
                    // Any file in the directory whose name contains ".pw" counts. The open pair is
                    // skipped only when includeCurrent is false and a file is still open.
                    if (name.contains(".pw") && (includeCurrent || this.currentPasswordPath == null
                            || !name.equals(new File(this.currentPasswordPath).getName()))) {
                        final String path = file.getAbsolutePath();
                        // Pairs are (password file, log file). For example, "/d/log-X.pw" gives
                        // the pair ("/d/log-X.pw", "/d/log-X").
                        encryptedFiles.add(Pair.of(path, path.split("\\.pw")[0]));
                    }
                }
            }
        }
        return encryptedFiles;
    }

    public void write(final String log) throws EncryptRollerException {
        this.write(log.getBytes(StandardCharsets.UTF_8));
    }

    public void write(final byte[] message) throws EncryptRollerException {
        // initialize if first write
        if (this.crypt == null) {
            this.initFilePair();
        } else if (this.bytesWritten > 0 && this.maxBytes < (this.bytesWritten + message.length)) {
            // Do close and new init.
            this.doFinal();
            this.initFilePair();
        }

        try {
            this.crypt.write(message);
            // The count is of plaintext bytes, not the encrypted size that ends up on disk.
            this.bytesWritten += message.length;
        } catch (final IOException writeFailure) {
            throw new EncryptRollerException("Failed to write bytes", writeFailure);
        }
    }
}
