package com.ixravio.ion.security;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * Allows sending of the user activity to CernSession
 *
 */
public final class SSOActivityTransmitter {

    private static final String TAG = SSOActivityTransmitter.class.getSimpleName();

    //Constants
    public static final int TRANSMISSION_PERIOD = 30; //In Seconds

    static final String USER_ACTIVITY_URL = "/api/v2/authn/session/heartbeat";
    private static final String SESSION_ID_PROPERTY = "session_id";
    private static final String CSRF_PROPERTY = "csrf_token";
    private static final String ELAPSED_PROPERTY = "elapsed_time";

    /**
     * Set at class load, so a heartbeat sent right after scheduling reports an elapsed time close
     * to zero.
     */
    private static long lastUserActivity = System.currentTimeMillis();
    static ScheduledExecutorService scheduler = null;


    private SSOActivityTransmitter() {
    }

    public static String getTag() {
        return TAG;
    }

    public static void onUserActivity() {
        //Records the latest user activity and starts the transmission scheduler if needed
        lastUserActivity = System.currentTimeMillis();
        // This check runs without the lock. scheduleActivityTransmission repeats it under the
        // class lock, so concurrent callers still create only one executor.
        if (scheduler == null) {
            scheduleActivityTransmission();
        }
    }


    /**
     * Static synchronized methods share the class monitor with stopActivityScheduler, so starting
     * and stopping cannot interleave.
     */
    private static synchronized void scheduleActivityTransmission() {
        //if the scheduler is already started, we don't need to do it again
        if (scheduler == null) {
            // Initial delay is 0: the first heartbeat runs at once on the scheduler thread, then
            // every TRANSMISSION_PERIOD seconds.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            //Every TRANSMISSION_PERIOD seconds, transmit the last user activity
            scheduler.scheduleAtFixedRate(() -> sendUserActivity(), 0, TRANSMISSION_PERIOD, TimeUnit.SECONDS);
        }
    }

    public static synchronized void stopActivityScheduler() {
        if (scheduler != null) {
            // shutdown cancels future periodic runs. Nulling the field lets the next
            // onUserActivity create a fresh executor.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Sends the last activity of the user towards the backend
     */
    public static void sendUserActivity() {
        long timeSinceLastActivity = System.currentTimeMillis() - lastUserActivity;
        AuthnState currentAuthnState = IonAuthnApplication.getInstance().getAuthnState();
        //Only if the user is logged in, we will transmit the activity
        if ((currentAuthnState == AuthnState.LOGGED_IN) && !(timeSinceLastActivity > TRANSMISSION_PERIOD * 1000)) {
            // Integer division truncates to whole seconds, so 29999 ms becomes 29.
            sendUserActivity(timeSinceLastActivity / 1000L);
        }
    }

    /**
     * Sends the last activity of the user towards the backend
     *
     * @param elapsedTime time since the last activity in seconds.
     */
    public static void sendUserActivity(long elapsedTime) {
        //Retrieve the session id and csrf token
        final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        final String baseUrl = IonApplication.getInstance().getBaseUrl();
        // Without a stored authn response or a base URL the heartbeat is dropped without logging.
        if (authnResponse != null && baseUrl != null) {
            //Create a JSON object and add the three parameters
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(SESSION_ID_PROPERTY, authnResponse.getSessionId());
            jsonObject.addProperty(CSRF_PROPERTY, authnResponse.getCsrfToken());
            jsonObject.addProperty(ELAPSED_PROPERTY, elapsedTime);
            final String jsonPayload = jsonObject.toString();
            final String userActivityUrl = Uri.parse(baseUrl).buildUpon().encodedPath(USER_ACTIVITY_URL).build().toString();

            final IonApplication application = IonApplication.getInstance();
            CernRequest<JsonObject> request = new CernJsonRequest<JsonObject>(Request.Method.POST,
                    userActivityUrl, new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                @Override
                public void onResponse(CernResponse<JsonObject> response) {
                    Logger.d(SSOActivityTransmitter.getTag(), "onResponse() of sendUserActivity");
                    JsonObject jsonResponse = response.data;
                    if (jsonResponse != null) {
                        String unlockBySecret = jsonResponse.has("unlock_by_secret") ? jsonResponse.get("unlock_by_secret").getAsString() : null;
                        // When a key is absent, the secret falls back to null and the duration to
                        // 31 minutes. setShouldShowUnlockMode is called either way, with minutes.
                        int duration = jsonResponse.has("unlock_by_secret_allowed_duration_seconds") ? jsonResponse.get("unlock_by_secret_allowed_duration_seconds").getAsInt() / 60 : 31;
                        IonAuthnSessionUtils.setShouldShowUnlockMode(unlockBySecret, duration);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged. The next scheduled run sends a new heartbeat.
                    Logger.w(SSOActivityTransmitter.getTag(), "onErrorResponse() of sendUserActivity");

                }

            }, jsonPayload.getBytes(Charsets.UTF_8), JsonObject.class, application) {

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            request.getHeaders().put("Accept", "*/*");

            application.getQueue().add(request);
        }
    }
}
