package com.ixravio.ion.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides assistant methods around HTTP requests.
 */
public final class RequestHelper
{
    private static final String TAG = RequestHelper.class.getSimpleName();

    /**
     * Both sets are process-wide; each is guarded by synchronizing on the set itself. A request
     * already in a set is held only once.
     */
    private static final Set<CernRequest<?>> failedRequests = new HashSet<>();
    private static final Set<CernRequest<?>> notConnectedRequests = new HashSet<>();

    private RequestHelper()
    {
        // Uncallable
    }

    public static void addFailedRequest(final CernRequest<?> request)
    {
        synchronized (failedRequests)
        {
            failedRequests.add(request);
        }
    }


    public static void addNotConnectedRequest(final CernRequest<?> request)
    {
        synchronized (notConnectedRequests)
        {
            notConnectedRequests.add(request);
        }
    }

    /**
     * Cancels matching requests in both sets, not only the failed ones. The lock order is
     * notConnectedRequests, then failedRequests; other code that takes both locks needs the same
     * order to avoid deadlock. The tag must not be null. Requests with a null tag are skipped.
     */
    public static void cancelPendingFailedRequests(final String tag)
    {
        synchronized (notConnectedRequests)
        {
            Iterator<CernRequest<?>> iter = notConnectedRequests.iterator();

            while (iter.hasNext())
            {
                CernRequest<?> curr = iter.next();

                if (tag.equals(curr.getTag()))
                {
                    curr.cancel();

                    // Remove the item if the cancel took place
                    if (curr.isCanceled())
                    {
                        iter.remove();
                    }
                }
            }

            synchronized (failedRequests)
            {
                iter = failedRequests.iterator();

                while (iter.hasNext())
                {
                    CernRequest<?> curr = iter.next();

                    if (tag.equals(curr.getTag()))
                    {
                        curr.cancel();

                        // Remove the item if the cancel took place
                        if (curr.isCanceled())
                        {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clear all curently stored failed requests as they could now be considered invalid.  This should be called in
     * cases where a fresh start is wanted. An example is when a user logout our login.
     *
     * @return All removed failed requestes. The returned value will never be null.
     */
    public static Collection<CernRequest<?>> clearFailedRequests()
    {
        // A new list is returned, so callers can iterate it after the lock is released; it is
        // empty when nothing was stored.
        final List<CernRequest<?>> ret = new ArrayList<>();

        synchronized (failedRequests)
        {
            if (!failedRequests.isEmpty())
            {
                ret.addAll(failedRequests);
                failedRequests.clear();
            }
        }

        return ret;
    }

    /**
     * Clear all curently stored not connected requests as they could now be considered invalid.  This should be called
     * in cases where a fresh start is wanted. An example is when a user logout our login.
     *
     * @return All removed not connected requests. The returned value will never be null.
     */
    public static Collection<CernRequest<?>> clearNotConnectedRequests()
    {
        final List<CernRequest<?>> ret = new ArrayList<>();

        synchronized (notConnectedRequests)
        {
            if (!notConnectedRequests.isEmpty())
            {
                ret.addAll(notConnectedRequests);
                notConnectedRequests.clear();
            }
        }
        return ret;
    }

    /**
     * Returns the current application name. This is interpreted by looking in the application manifest for
     * {@code android:label}.
     *
     * @return The value of {@code android:label} in the manifest, or "(unknown)" if the application info could not
     * be found.
     */
    public static String getApplicationName(final Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try
        {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // do nothing
        }

        // Falls back to "(unknown)" when the package lookup throws.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    /**
     * A null error counts as a communication error, as does any error without a network response.
     */
    public static boolean isCommunicationError(VolleyError error)
    {
        // If there is no error or no response, then there was a communication issue with the server
        return error == null || error.networkResponse == null;
    }

    public static boolean isConnected(Context context)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
        {
            // Make sure the active network connection is valid and is marked as connected
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * The error must not be null. Codes above 499 count as server errors, so 503 is true and 499
     * is false.
     */
    public static boolean isServerError(VolleyError error)
    {
        return error.networkResponse != null && error.networkResponse.statusCode > 499;
    }
}
