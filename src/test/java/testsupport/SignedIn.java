package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.util.CertUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * A signed-in session on the stubs/ server for screens that need one: a badge of Mercy General
 * (as the access code screen stores it) and the sign-in page's code handed back to the app's
 * SSOLoginActivity, which creates the session. Also sends the session's PIN requests through the
 * app's PinApiClient, for setting up and checking the server's PIN state, and answers the app's
 * dialogs.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** The badge of Mercy General, as the access code screen stores it (without its user). */
    public static ProvisionedTenant mercyGeneral() {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "mercy-general";
        tenant.tenantDisplay = "Mercy General";
        tenant.regionId = "us1";
        tenant.prod = true;
        tenant.idsp = "mercy-staff";
        return tenant;
    }

    /** Signs the Mercy General user in; the user's PIN on the server is removed first. */
    public static void signIn(String username, String globalId) {
        Context app = RuntimeEnvironment.getApplication();
        AppDriver.newProcess();
        ProvisionedTenant tenant = mercyGeneral();
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
        tenant.user.username = username;
        tenant.user.globalId = globalId;
        ProvisionedTenantStore.add(tenant);
        IonAuthnSessionUtils.setTenant(tenant);
        CertUtil.saveClientIdentifier("device-" + username, true, "us1");

        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(IonApplication.getInstance().getBaseUrl()
                + "api/v2/authn/login/mercy-general?idsp=mercy-staff&username=" + username + "&appId=" + app.getPackageName()));
        Intent back = Browser.open(page).setClass(app, SSOLoginActivity.class);
        ActivityController<SSOLoginActivity> login = Robolectric.buildActivity(SSOLoginActivity.class, back).setup();
        WaitUntil.until(() -> login.get().isFinishing());
        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGGED_IN) {
            throw new AssertionError("sign-in failed: " + IonAuthnApplication.getInstance().getAuthnState());
        }
        login.pause().stop().destroy();
        pin("delete", null);
        // Screens started along the way (the PIN wizard at sign-in) are the tests' to read.
    }

    /** Gives the signed-in user that PIN, on the server and in the session. */
    public static void havingPin(String pin) {
        assertEquals(204, pin("create", pin));
        IonAuthnSessionUtils.persistHasPin(RuntimeEnvironment.getApplication(), true);
    }

    /** The device's sensor (Robolectric's shadow BiometricManager) has an enrolled biometric. */
    public static void biometricEnrolled() {
        ShadowBiometricManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager.class));
        sensor.setCanAuthenticate(true);
    }

    /**
     * Sends a PIN request of the session ("create", "validate", "unlock" or "delete") and returns
     * the server's status code.
     */
    public static int pin(String request, String pin) {
        int[] status = {0};
        CernResponseListenerImpl<CernResponse<String>> listener = new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onNoContent(CernResponse<String> response) {
                status[0] = 204;
            }

            @Override
            public void onResponse(CernResponse<String> response) {
                status[0] = response.statusCode;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                status[0] = error.networkResponse != null ? error.networkResponse.statusCode : -1;
            }
        };
        IonRequestContext context = requestContext();
        switch (request) {
            case "create":
                PinApiClient.createPin(pin, listener, context);
                break;
            case "validate":
                PinApiClient.validatePin(pin, listener, context);
                break;
            case "unlock":
                PinApiClient.unlockWithPin(pin, listener, context);
                break;
            default:
                PinApiClient.deletePin(listener, context);
        }
        WaitUntil.until(() -> status[0] != 0);
        return status[0];
    }

    /** Sends requests through the app's queue to the app's base URL. */
    public static IonRequestContext requestContext() {
        return new IonRequestContext() {
            @Override
            public <T, S extends CernRequest<T>> S addRequest(S r) {
                IonApplication.getInstance().getQueue().add(r);
                return r;
            }

            @Override
            public Context getIonContext() {
                return IonApplication.getInstance();
            }

            @Override
            public String getBaseUrl() {
                return IonApplication.getInstance().getBaseUrl();
            }
        };
    }

    /** Waits for the dialog showing that message and presses its button (DialogInterface.BUTTON_...). */
    public static void press(String message, int button) {
        ((androidx.appcompat.app.AlertDialog) WaitUntil.dialog(message::equals, 10_000)).getButton(button).performClick();
        // The dialog hands the click to its listener through the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button of the home page: its message goes through the bridge that the home screen's
     * web view registered as {@code Android}, as the page's script sends it.
     */
    public static void pageSends(android.app.Activity home, String message) {
        android.webkit.WebView page = home.findViewById(com.ixravio.ion.security.R.id.homeWebView);
        ((com.ixravio.ion.webview.JSMessageInterface) shadowOf(page).getJavascriptInterface("Android")).sendMessage(message);
    }

    /** The session's status on the server, as the app's session check reads it. */
    public static SessionCheckHandler.Status sessionStatus(IonActivity activity) {
        SessionCheckHandler.Status[] status = {null};
        IonAuthnApplication.getInstance().getAuthenticationManager().checkSession(activity, new SessionCheckHandler() {
            @Override
            public void onSuccess(Status s) {
                status[0] = s;
            }

            @Override
            public boolean onFailure() {
                throw new AssertionError("session check failed");
            }
        });
        WaitUntil.until(() -> status[0] != null);
        return status[0];
    }
}
