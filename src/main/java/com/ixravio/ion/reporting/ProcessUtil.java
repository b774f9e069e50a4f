package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Tells which process of the app the code runs in.
 */
public final class ProcessUtil {

    private ProcessUtil() {
    }

    /**
     * @return the name of the current process, or the package name when it can't be found
     */
    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * @return true when the code runs in a process other than the app's main one
     */
    public static boolean isRemote(Context context) {
        return !context.getPackageName().equals(getProcessName(context));
    }
}
