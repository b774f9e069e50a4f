package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.log.Logger;

/**
 * Holds one pending system message in static fields shared across activities; both methods
 * synchronize on the class.
 */
class SystemMessage {
  private static final String TAG = SystemMessage.class.getSimpleName();
  static String systemMessage = null;
  static String systemOkLabel = null;
  static String systemTitle = null;

  public SystemMessage() {
  }

  public static void onDismissClick(IonActivity activity, DialogInterface dialog, int button) {
    activity.onResume();
  }

  /**
   * Update and configure the System Message Model
   *
   * @param title   The title string to set.
   * @param message The system message string to set.
   * @param okLabel The ok button label string to set.
   */
  public static synchronized void configureSystemMessage(
      final String title, final String message, final String okLabel) {
    systemTitle = title;
    systemMessage = message;
    systemOkLabel = okLabel;
  }

  /**
   * Displays the system message if it exists and clears the stored message fields.
   *
   * @return {@code true} if a system message was displayed<br>
   * {@code false} if no system message was configured.
   */
  public static synchronized boolean displaySystemMessage(final IonActivity currentActivity) {
    Logger.i(TAG, systemMessage);

    // Only the message decides whether anything is shown; the title and label may be null.
    if (systemMessage != null) {
      // if there is a system message, showError it in an alert dialog
      DialogInterface.OnClickListener onDismissListener = new DialogActionListener(
          0, currentActivity);
      currentActivity.getDialogs().showError(systemTitle, systemMessage, systemOkLabel,
          onDismissListener, null, null, null, null, null);
      // The fields are cleared after showing, so each configured message is displayed once.
      systemTitle = null;
      systemOkLabel = null;
      systemMessage = null;
      return true;
    }

    return false;
  }
}
