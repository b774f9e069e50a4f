package com.ixravio.ion.util;

import android.content.Context;
import android.provider.Settings;
import android.util.AtomicFile;

import androidx.annotation.NonNull;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import strutil.StringBuilders;

/**
 * Helper class for generating encryption helper data
 *
 */
public final class EncryptionHelper {

    private static final String TAG = EncryptionHelper.class.getSimpleName();

    private static final String SALT_FILE_SUFFIX = "_salt";

    private static final String SEED_FILE_SUFFIX = "_seed";

    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionHelper() {
        // non-instantiatable
    }

    /**
     * Generates a fixed hash string from some arbitrary numbers and text.
     *
     * @return the combined string
     */
    public static String generateHash() {
        // Every input is a constant, so the result is the same on every call and every device.
        // time is a double and prints with a trailing ".0": 24534 + 48 gives "1152Unable to read
        // salt file24582.0".
        int n = 1152;
        int m1 = 24534;
        int m2 = 48;
        double time = m1 + m2;
        return n + "" + "Unable to read salt file" + time;
    }

    /**
     * Generate an encryption hash
     * @param context any Context, preferably applicationContext
     * @return an encryption hash
     */
    public static String generateV1Hash(Context context) {
        int n = 1152;
        int m1 = 24534;
        int m2 = 48;
        double time = m1 + m2;
        // The result is stable for one device. A null ANDROID_ID is replaced by the text
        // "emulator".
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(deviceId == null) {
            return n + "" + "emulator" + time;
        } else {
            return n + "" + deviceId + time;
        }
    }

    /**
     * Creates or retrieves a salt that is used to secure data alongside other sources of entropy.
     *
     * @param fileName The name of the file to contain the salt value.
     * @param context The {@link Context} of this application.
     * @return The eight byte salt value to use when hashing. {@code null} is returned if an error
     *         occurred during a read/write.
     */
    public static byte[] getSalt(@NonNull String fileName, @NonNull Context context) {
        // The file is kept under the app's files directory as fileName plus "_salt". Once it
        // exists it is reused, so later calls return the same salt.
        AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), StringBuilders.concatPlain(fileName, SALT_FILE_SUFFIX)));
        if (!atomicFile.getBaseFile().exists()) {
            // A new salt is eight random bytes. A salt read from an existing file is returned at
            // whatever length was stored.
            byte[] salt = new byte[8];
            RANDOM.nextBytes(salt);
            FileOutputStream fos = null;
            try {
                fos = atomicFile.startWrite();
                fos.write(salt);
                atomicFile.finishWrite(fos);
                return salt;
            } catch (IOException e) {
                // A salt that could not be written is not returned, so callers never get a value
                // that is missing on the next run. They get null instead.
                atomicFile.failWrite(fos);
                Logger.e(TAG, "Could not write to the salt file.", e);
            }
        } else {
            try {
                return atomicFile.readFully();
            } catch (IOException e) {
                Logger.e(TAG, "Could not read the salt file.", e);
            }
        }
        return null;
    }

    /**
     * Creates a secure byte value that is used to secure data.
     *
     * @param fileName The name of the file to contain the stored value.
     * @param context The {@link Context} of this application.
     * @return The bytes of a string based off some securable data.
     */
    public static byte[] getSecureBytes(@NonNull String fileName, @NonNull Context context) {
        // If the seed cannot be read or written, string concatenation appends the text "null" in
        // its place.
        return (generateHash() + getSeed(fileName, context)).getBytes(Charsets.UTF_8);
    }

    /**
     * Creates a secure string value that is used to secure data.
     *
     * @param fileName The name of the file to contain the stored value.
     * @param context The {@link Context} of this application.
     * @return A {@link String} based off some securable data.
     */
    public static String getSecureString(@NonNull String fileName, @NonNull Context context) {
        return generateHash() + getSeed(fileName, context);
    }

    /**
     * Creates a seed that is used alongside other sources of entropy to protect secure data.
     *
     * @param fileName The name of the file to contain the seed.
     * @param context The {@link Context} of this application.
     * @return A generated seed. {@code null} is returned if an error occurred during a read/write.
     */
    private static String getSeed(@NonNull String fileName, @NonNull Context context) {
        AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), StringBuilders.concatPlain(fileName, SEED_FILE_SUFFIX)));
        if (!atomicFile.getBaseFile().exists()) {
            // The seed is a random integer below 2^65 written in base 32. That is at most 13
            // digits, since 65 / 5 = 13, and fewer when leading digits are zero.
            String seed = new BigInteger(65, RANDOM).toString(32);
            FileOutputStream fos = null;
            try {
                fos = atomicFile.startWrite();
                fos.write(seed.getBytes(Charsets.UTF_8));
                atomicFile.finishWrite(fos);
                return seed;
            } catch (IOException e) {
                atomicFile.failWrite(fos);
                Logger.e(TAG, "Could not write to the seed file.", e);
            }
        } else {
            try {
                return new String(atomicFile.readFully(), Charsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not read the seed file.", e);
            }
        }
        return null;
    }

}
