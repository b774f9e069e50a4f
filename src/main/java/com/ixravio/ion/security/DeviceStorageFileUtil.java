package com.ixravio.ion.security;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.commons.io.FileUtils;

/**
 * Utility to read and write the device storage file, where tenant certificate references and settings for the
 * device are stored per region.
 */
@Instrumented
public class DeviceStorageFileUtil {

    public static final String DEVICES_DIR = "/devices";
    public static final String DEVICE_STORAGE_FILE = "device_map";
    public static final String NO_MEDIA_FILE = ".nomedia";
    private static final String TAG = DeviceStorageFileUtil.class.getSimpleName();

    /**
     * Deserialize the storage JSON back to a {@link DeviceStorageMap}.
     *
     * @param bytes The array of bytes read from the map device storage file.
     * @return The deserialized map which could be null if empty.
     */
    private static DeviceStorageMap fromJson(final byte[] bytes) {
        DeviceStorageMap map = null;
        // A freshly created storage file is empty, and an empty file gives null here rather than a
        // parse error.
        if (bytes.length > 0) {
            Gson gson = new Gson();
            // Decodes with the platform default charset to match getBytes() in
            // writeDeviceStorageFile, so change both together.
            final String fileJson = new String(bytes);
            Type type = new TypeToken<DeviceStorageMap>() {
            }.getType();
            map = GsonInstrumentation.fromJson(gson, fileJson, type);
        }
        return map;
    }

    /**
     * Get the device storage file in the application's files directory. The directory, a .nomedia file and the
     * storage file itself are created if they do not exist.
     *
     * @return The device storage file.
     */
    public static File getDeviceStorageFile() throws IOException {
        Logger.d(TAG, "getDeviceStorageFile for env/regions");
        // Everything lives under the app's private files directory.
        File devicesDirectory = new File(IonApplication.getInstance().getApplicationContext().getFilesDir() + DEVICES_DIR);
        if (!devicesDirectory.exists()) {
            devicesDirectory.mkdir();
        }
        // The .nomedia file keeps media scanners from indexing this directory.
        File nomediaFile = new File(devicesDirectory, NO_MEDIA_FILE);
        if (!nomediaFile.exists()) {
            nomediaFile.createNewFile();
        }
        File devicesFile = new File(devicesDirectory, DEVICE_STORAGE_FILE);
        // Creating an empty file here means readers see zero bytes instead of a missing file.
        if (!devicesFile.exists()) {
            devicesFile.createNewFile();
        }
        return devicesFile;
    }

    /**
     * Read the device certificate storage file from the file system.
     *
     * @return The contents of the device storage file, or null if the file is empty or cannot be read.
     */
    public static DeviceStorageMap readDeviceStorageFile() {
        try {
            // A read failure and an empty file both return null, so callers cannot tell them
            // apart.
            return fromJson(FileUtils.readFileToByteArray(getDeviceStorageFile()));
        } catch (IOException e) {
            Logger.d(TAG, "readDeviceStorageFile error ", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
            return null;
        }
    }

    /**
     * Serialize a {@link DeviceStorageMap} to JSON.
     *
     * @param deviceStorageMap The map to be serialized.
     * @return The JSON, or null if the map is null.
     */
    private static String toJson(final DeviceStorageMap deviceStorageMap) {
        String jsonString = null;
        if (deviceStorageMap != null) {
            Gson gson = new Gson();
            jsonString = GsonInstrumentation.toJson(gson, deviceStorageMap);
        }
        return jsonString;
    }

    /**
     * Write out a set of key value pairs to the device storage file as JSON and store it on disk.
     *
     * @param map The map to write out to the device storage file.
     */
    public static void writeDeviceStorageFile(final DeviceStorageMap map) {
        try {
            final File deviceStorageFile = getDeviceStorageFile();

            // A null map writes nothing and leaves the existing file as it was. Otherwise the
            // whole file is replaced.
            if (map != null) {
                final String deviceMapString = toJson(map);
                if (deviceMapString != null) {
                    FileUtils.writeByteArrayToFile(deviceStorageFile, deviceMapString.getBytes());
                }
            }
        } catch (IOException e) {
            Logger.d(TAG, "writeDeviceStorageFile error ", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
    }
}
