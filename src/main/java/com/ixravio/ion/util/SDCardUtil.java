package com.ixravio.ion.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods around accessing the public SD card storage.
 */
public final class SDCardUtil {

  private static final String TAG = SDCardUtil.class.getSimpleName();

  private static final String IXRAVIO_DIRECTORY_NAME = ".ixravio";

  private SDCardUtil() {
    // Uncallable
  }

  /**
   * Checks that external storage is mounted, showing an error toast if it is not.
   *
   * @param errorMessageId String resource ID for the error toast; no toast is shown if not positive
   * @throws IOException if SD card not available
   */
  public static void checkSDCardMounted(final int errorMessageId) throws IOException {
    final String storageState = Environment.getExternalStorageState();
    // Only a fully mounted state passes; read-only media and every other state take the failure
    // path.
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      Logger.d(TAG, "getStorageFile: external storage available, proceeding: " + storageState);
    } else {
      Logger.e(TAG,
          "getStorageFile: external storage not available! Throwing IOException. State: " + storageState);

      // A non-positive id suppresses the toast, but the IOException is still thrown.
      if (errorMessageId > 0) {
        Looper mainLooper = Looper.getMainLooper();
        // A thread without a looper has a null myLooper(), so it takes the posting path.
        boolean fromMainThread = Looper.myLooper() == mainLooper;

        if (fromMainThread) {
          SDCardUtil.createToast(errorMessageId).show();
        } else {
          // Toast must be called from the UI thread so we post to the main thread an runnable
          // calling the toast methods that can be invoked when the main thread is ready.
          new Handler(mainLooper).post(() -> SDCardUtil.createToast(errorMessageId).show());
        }
      }

      // Throw the exception.
      throw new IOException("Media is not available or ready");
    }
  }

  /**
   * Helper methods to create a toast that looks the same everywhere.
   *
   * @param messageId String resource ID of the string that should be shown.
   * @return A new long-duration toast.
   */
  private static Toast createToast(final int messageId) {
    // The application instance is used as the context, so the toast works from any caller and is
    // not tied to an activity.
    return Toast.makeText(IonApplication.getInstance(), messageId, Toast.LENGTH_LONG);
  }

  /**
   * Get the file reference to the public Ixravio projects SD card directory.
   *
   * @return File
   */
  public static File getIxravioDirectory() {
    // Only the path is returned; the directory is neither checked nor created. The leading dot
    // hides it in many file browsers.
    return Environment.getExternalStoragePublicDirectory(IXRAVIO_DIRECTORY_NAME);
  }
}
