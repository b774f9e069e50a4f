package com.ixravio.ion.security;

import android.content.Context;
import android.os.Bundle;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Fragment which ensures that the session associated with the activity that it is attached
 * to is valid. In the case that the session is not valid, security is enforced through the
 * authentication manager. If the session is valid, the appropriate lifecycle methods are
 * invoked, if they have not been invoked previously.
 *
 * Provides methods that may be used in place of, and in the same way as, their
 * Fragment counterparts. This class additionally triggers the fragment
 * lifecycle methods in the same way as IonAuthnActivity.
 */
public abstract class IonAuthnFragment extends IonFragment {

    /**
     * The authenticationManager manager associated with this application.
     */
    private AuthenticationManager authenticationManager;

    /**
     * Holds a utility reference to the activity as an IonAuthnActivity.
     */
    private IonAuthnActivity ionAuthnActivity;

    /**
     * Indicates whether or not the application is in a valid authenticationManager state.
     */
    private boolean authenticated;

    /**
     * Indicates whether or not the activity has received an onCreate event.
     */
    private boolean authnCreate;

    /**
     * Indicates whether or not the activity has received an onStart event.
     */
    private boolean authnStart;

    /**
     * Indicates a particular state in the Android life cycle. The order of these states is significant.
     */
    public enum State {
        CREATE,
        START,
        RESUME
    }

    /**
     * State order matters: runAuthnLifeCycle compares ordinals, so a later state also covers the
     * earlier ones. For example, RESUME (2) >= START (1) lets a resume fire onAuthnStart first if
     * it has not run yet.
     */
    @Override
    public void onAttach(Context context) {

        // Ensure that the activity is the right type
        if (!(context instanceof IonAuthnActivity)) {
            // Thrown before super.onAttach, so a fragment in any other activity type never
            // finishes attaching.
            throw new IllegalStateException("IonAuthnFragment requires that its activity be an " +
                    "instance of IonAuthnActivity");
        }

        // runAuthnLifeCycle uses both references without a null check; they are set here and
        // cleared only in onDetach.
        ionAuthnActivity = (IonAuthnActivity) context;
        authenticationManager = ionAuthnActivity.getAuthenticationManager();

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        authenticationManager = null;
        ionAuthnActivity = null;
        super.onDetach();
    }

    /**
     * Called before the activity is paused. Subclasses should call through to this method before
     * their own implementations.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clears the flag so addRequest throws from pause until the next authenticated resume.
        authenticated = false;
    }

    /**
     * Called before the activity is stopped. Subclasses should call through to this method before
     * their own implementations.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Resetting only authnStart makes onAuthnStart run again on every start. authnCreate is
        // never reset, so onAuthnCreate runs at most once per fragment instance.
        authnStart = false;
    }

    /**
     * Called before the activity resumes. Subclasses should override onAuthnResume instead of this
     * method.
     */
    @Override
    public void onResume() {
        super.onResume();
        runAuthnLifeCycle(State.RESUME);
    }

    /**
     * Invoked when the session is authenticated and the fragment resumes. This method is
     * called from onResume.
     */
    public void onAuthnResume() {
    }

    /**
     * Called to do initial creation of the activity. Subclasses should call through to this method
     * before their own implementations. Operations should not be added to a request queue in this
     * method. Subclasses should override onAuthnCreate instead of this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runAuthnLifeCycle(State.CREATE);
    }

    /**
     * Invoked once, the first time the session is found to be authenticated during a lifecycle
     * event. Operations should not be added to a request queue in this method.
     */
    public void onAuthnCreate() {
    }

    /**
     * Called before the activity is started. Subclasses should call through to this method before
     * their own implementations, but should override onAuthnStart instead of this method.
     */
    @Override
    public void onStart() {
        super.onStart();
        runAuthnLifeCycle(State.START);
    }

    /**
     * Invoked once per start when the session is authenticated, from onStart or onResume.
     * Operations should not be added to a request queue in this method.
     */
    public void onAuthnStart() {
    }

    /**
     * Adds a request to the network queue when in a valid authenticationManager state. If
     * not in a valid authenticationManager state, this method will throw an
     * {@link IllegalStateException} to indicate that the operation is not allowed.
     *
     * @param request the request
     * @return the request that was enqueued
     * @throws IllegalStateException if not in a valid authenticationManager state
     */
    @Override
    public final <T, S extends CernRequest<T>> S addRequest(S request) {
        // authenticated stays true only after an authenticated resume and until onPause. It is
        // also true while the onAuthnCreate and onAuthnStart callbacks run, but runAuthnLifeCycle
        // clears it again when the event is CREATE or START.
        if (!authenticated) {
            throw new IllegalStateException("Cannot add secured request to queue until " +
                    "onAuthenticated is called!");
        }

        return super.addRequest(request);
    }

    /**
     * Helper to ensure the session is valid. This method, as appropriate, triggers lifecycle events as well.
     * @param requestedState the lifecycle state, should revert to lowest state on security failure
     */
    private void runAuthnLifeCycle(State requestedState) {
        // The activity has been destroyed, return
        if (getActivity() == null || getActivity().isFinishing()) {
            // A missing or finishing activity gets no security check and no callbacks. Requests
            // stay blocked.
            authenticated = false;
            return;
        }

        // Security is enforced unless the user is logged in, or the activity's unlock override is
        // set while the state is PIN_REQUIRED or REAUTH_REQUIRED.
        boolean isLoggedIn = authenticationManager.isLoggedIn();

        // Check for a valid authentication state; enforce security if not.
        // If the app is not logged in but the unlock override is set while a PIN or
        // re-authentication is required, the user is let through.
        if (!isLoggedIn && (!ionAuthnActivity.isOverrideUnlock() ||
                (authenticationManager.getAuthnState() != AuthnState.PIN_REQUIRED &&
                        authenticationManager.getAuthnState() != AuthnState.REAUTH_REQUIRED))) {
            // After enforcing security no onAuthn* callback fires, and the same callbacks are
            // retried on the next lifecycle event.
            authenticationManager.enforceSecurity(ionAuthnActivity);
            authenticated = false;
        } else {
            // Record user activity for the current session
            if (isLoggedIn) {
                // Activity is recorded only for a real login, not when access comes only through
                // the unlock override.
                authenticationManager.setUserActivity(getActivity());
            }

            authenticated = true;

            // Fires on the first event that authenticates, so a failed onCreate check moves
            // onAuthnCreate to a later onStart or onResume.
            if (!authnCreate) {
                authnCreate = true;
                onAuthnCreate();
            }

            // Catch-up: a resume that follows a failed start still runs onAuthnStart before
            // onAuthnResume. The callback order is always create, start, resume.
            if (requestedState.ordinal() >= State.START.ordinal() && !authnStart) {
                authnStart = true;
                onAuthnStart();
            }

            // onAuthnResume runs on every authenticated resume. CREATE and START events give up
            // the authenticated flag once their callbacks have run.
            if (requestedState.ordinal() >= State.RESUME.ordinal()) {
                onAuthnResume();
            } else {
                authenticated = false;
            }
        }
    }
}
