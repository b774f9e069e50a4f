/*
 * Drives the provisioning API client against a JDK HTTP server on a loopback port, pointing the
 * app at it through its private custom base URL field. Each test sets a canned status and JSON
 * body with reply, calls a client method, then waits in sentBody until the listener has stored the
 * parsed response. It then checks both the request line and JSON body the client sent and the
 * result it parsed. The server handler records each request into volatile fields that the test
 * thread reads. A last test maps numeric error codes to message strings.
 */
package com.ixravio.ion.apiclient.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.VolleyError;
import com.ixravio.cameracapture.production.R;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import testsupport.SignedIn;
import testsupport.WaitUntil;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningApiClientTest {

    /**
     * Bound to port 0 in startServer, so the system picks a free port, and stopped after each
     * test.
     */
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile; holds
     * the method, URI and body of the last request, separated by spaces.
     */
    private volatile String received;
    /**
     * The status and body of the next reply; reply must set them before any request, since the
     * handler calls getBytes on the body.
     */
    private volatile int replyStatus;
    private volatile String replyBody;
    /**
     * Set by the listener when a response is delivered; reply resets it to null so waiting on it
     * detects the new response and not the previous one.
     */
    private CernResponse<AccessCodeResponse> result;

    private final IonRequestContext context = SignedIn.requestContext();

    /**
     * Stores each successful response in result; a Volley error instead throws an AssertionError
     * carrying that error as its cause.
     */
    private final CernResponseListenerImpl<CernResponse<AccessCodeResponse>> listener =
            new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {
                @Override
                public void onResponse(CernResponse<AccessCodeResponse> response) {
                    result = response;
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    throw new AssertionError("request failed", error);
                }
            };

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for an ephemeral port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single context on the root path catches every request path, and each is answered with
        // the current canned reply.
        server.createContext("/", exchange -> {
            // The body is read in full before replying, and the recorded string ends with a space
            // even for an empty body, which the region lookup assertion relies on.
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The exact byte count is given as the length, so the whole JSON is sent with a
            // fixed-length body for both 200 and 207 replies.
            exchange.sendResponseHeaders(replyStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The app's custom base URL setting overrides every region URL of the build settings.
        Field custom = IonAuthnApplication.class.getDeclaredField("customBaseUrl");
        custom.setAccessible(true);
        // Reflection reaches the private field on the application singleton, using the port the
        // system assigned when the server was bound.
        custom.set(IonApplication.getInstance(), "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Prepares the next exchange: the handler will answer with this status and body, and clearing
     * result makes sentBody wait for the new response.
     */
    private void reply(int status, String body) {
        replyStatus = status;
        replyBody = body;
        result = null;
    }

    /**
     * Waits for the response, checks that the recorded request starts with the method and path
     * plus the separating space, then parses the rest as the JSON body; for "POST
     * /api/v2/access/authorize {...}" parsing starts just after that space.
     */
    private JsonObject sentBody(String methodAndPath) {
        WaitUntil.until(() -> result != null);
        assertTrue(received, received.startsWith(methodAndPath + " "));
        return JsonParser.parseString(received.substring(methodAndPath.length() + 1)).getAsJsonObject();
    }

    @Test
    public void claimSendsCredentialAndColourValue() {
        TenantCredential credential = new TenantCredential();
        credential.accessCode = "us1-K7PQ2M";
        credential.id = "dev-1";
        credential.tenantId = "t1";
        credential.regionId = "us1";
        credential.prod = true;
        reply(200, "{\"username\":\"jdoe\",\"idsp\":\"idsp-t1\",\"idspDisplay\":\"Clinic IdP\"}");

        ProvisioningApiClient.claimAccessCode(credential, listener, context, true, "us1");
        JsonObject body = sentBody("POST /api/v2/access/authorize");
        assertEquals("us1-K7PQ2M", body.get("access_code").getAsString());
        assertEquals("dev-1", body.get("provisionDeviceIdentifier").getAsString());
        // Without a credential colour the default badge colour itself is sent, not its resource id.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.DomainBlue), body.get("tenantColor").getAsInt());
        // The HTTP status is kept on the wrapped data alongside the parsed claim response.
        assertEquals(200, result.data.getStatus());
        assertEquals("jdoe", ((ClaimAccessCodeResponse) result.data.getResponseObject()).getUsername());

        credential.tenantColor = "#FF0000";
        // Second round: the credential now has a hex colour string, and the 207 reply carries only
        // an error code.
        reply(207, "{\"errorCode\":\"102\"}");
        ProvisioningApiClient.claimAccessCode(credential, listener, context, true, "us1");
        // "#FF0000" is sent as an opaque ARGB int: alpha FF is added, giving 0xFFFF0000, which is
        // negative as a Java int.
        assertEquals(0xFFFF0000, sentBody("POST /api/v2/access/authorize").get("tenantColor").getAsInt());
        // The 207 reply is read as a credential error, whose code is kept as the string "102".
        assertEquals("102", result.data.getCredentialErrorResponse().getErrorCode());
    }

    @Test
    public void validateGoesToWorkflowRegionAndRegionLookupParsesList() {
        ProvisioningWorkflowStatus workflow = new ProvisioningWorkflowStatus();
        workflow.tenantCredential = new TenantCredential();
        workflow.tenantCredential.regionId = "us1";
        workflow.tenantCredential.prod = true;
        // Stores the workflow in the session so the validate call can take its region from the
        // workflow credential (us1, production).
        IonAuthnSessionUtils.setProvisioningWorkflow(workflow);
        reply(200, "{\"accessCode\":\"us1-K7PQ2M\",\"id\":\"dev-1\",\"tenantId\":\"t1\",\"tenantColor\":\"#00FF00\"}");

        // Validates the access code; besides the code, the sent body reports the platform as
        // android.
        ProvisioningApiClient.getTenantCredentials("us1-K7PQ2M", listener, context);
        JsonObject body = sentBody("POST /api/v2/access/validate");
        assertEquals("us1-K7PQ2M", body.get("access_code").getAsString());
        assertEquals("android", body.get("os").getAsString());
        TenantCredential credential = (TenantCredential) result.data.getResponseObject();
        assertEquals("t1", credential.tenantId);
        assertEquals("dev-1", credential.id);

        reply(200, "[{\"id\":\"eu1\"},{\"id\":\"us1\"}]");
        // The access code contains a slash, to check how it is placed in the path.
        ProvisioningApiClient.discoverRegionForAccessCode("AB/12", true, listener, context);
        WaitUntil.until(() -> result != null);
        // The slash is percent-encoded as %2F, so the code stays a single path segment; the
        // trailing space comes from the empty GET body the handler appends.
        assertEquals("GET /api/v2/access/region/AB%2F12 ", received);
        // A JSON array reply is parsed into a list in server order, so index 0 is eu1.
        List<RegionCheckAccessCodeResponse> regions = (List<RegionCheckAccessCodeResponse>) result.data.getResponseObject();
        assertEquals("eu1", regions.get(0).getId());
    }

    @Test
    public void translateErrorCodeMapsCodesToMessages() {
        // Serves as the context whose strings translateErrorCode formats.
        AccessCodeActivity activity = Robolectric.buildActivity(AccessCodeActivity.class).get();
        Application app = RuntimeEnvironment.getApplication();
        // Code 103 gives the expired message with the access code inserted into it.
        assertEquals(app.getString(com.ixravio.ion.security.R.string.access_code_expired_message, "us1-X"),
                ProvisioningApiClient.translateErrorCode(activity, 103, "us1-X"));
        // Code 105 also puts the access code into its message.
        assertTrue(ProvisioningApiClient.translateErrorCode(activity, 105, "us1-X").contains("us1-X"));
        // Codes 201 and 301 produce the same message.
        assertEquals(ProvisioningApiClient.translateErrorCode(activity, 201, null),
                ProvisioningApiClient.translateErrorCode(activity, 301, null));
        assertEquals(app.getString(com.ixravio.ion.security.R.string.access_code_0_transaction_invalid),
                ProvisioningApiClient.translateErrorCode(activity, 0, null));
        // A code of -1 maps to the generic server error message, formatted with the app name.
        assertEquals(app.getString(R.string.server_error_message, app.getString(R.string.app_name)),
                ProvisioningApiClient.translateErrorCode(activity, -1, null));
    }
}
