/*
 * Finds a non-loopback address for the device by walking every network interface. The first IPv4
 * address found is returned at once. Failing that, the last IPv6 address seen is kept as a
 * fallback, and if there are none the result is an empty string. A SocketException is logged, and
 * whatever was found up to that point is returned.
 */
package com.ixravio.ion.operations;

import android.annotation.SuppressLint;

import com.ixravio.ion.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getName();

    public List<NetworkInterface> getInterfaces() throws SocketException {
        final Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        // A null enumeration becomes an empty list, so callers can loop without a null check.
        if (enumeration == null) {
            return new ArrayList<>();
        } else {
            return Collections.list(enumeration);
        }
    }

    @SuppressLint("DefaultLocale")
    public String getIpAddress() {
        String ipAddress = "";
        try {
            for (final NetworkInterface ni : this.getInterfaces()) {
                for (final InetAddress address : Collections.list(ni.getInetAddresses())) {
                    final String hostAddress = address.getHostAddress();
                    if (!address.isLoopbackAddress()) {
                        if (address instanceof Inet4Address) {
                            // Always favor an IPV4 address:
                            ipAddress = hostAddress.toUpperCase();
                            return ipAddress;
                        } else {
                            // Set a backup IP Address:
                            ipAddress = hostAddress.toUpperCase();
                        }
                    }
                }
            }
        } catch (final SocketException socketException) {
            // Notice we don't escalate here this is making a best effort guess.
            Logger.e(TAG, "Couldn't determine IP Address", socketException);
        }
        return ipAddress;
    }
}
