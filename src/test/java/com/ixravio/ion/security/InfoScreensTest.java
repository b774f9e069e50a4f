/*
 * Starts each information screen directly with Robolectric and checks what it shows and which
 * intent it sends next. It covers the About screen's version, build date and license button, the
 * legal document text loaded from assets, the permission list after a denied camera request with
 * its settings button, and the web viewer with and without a URL. The web viewer test also fetches
 * the page from the region's server to show what the WebView would load.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravio.cameracapture.production.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import testsupport.AppDriver;
import testsupport.WaitUntil;

/** About, legal documents, permissions screen and web page viewer. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsVersionAndOpensLicense() throws Exception {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        // Read from the package manager for this app's package, so the test does not hard-code a
        // version.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) about.findViewById(R.id.abtapp_txvw_version_val)).getText().toString());
        // the build date goes through TimeCalculator (shown raw only when it can't be parsed)
        assertNotEquals(AppUtils.getBuildDate(app), ((TextView) about.findViewById(R.id.abtapp_txvw_builddate_val)).getText().toString());
        // enableCEMarking is false in this build's settings
        assertEquals(View.INVISIBLE, about.findViewById(R.id.abtapp_btn_eIFU).getVisibility());

        about.findViewById(R.id.abtapp_btn_license).performClick();
        Intent legal = AppDriver.started(LegalDocsActivity.class);
        // Extras are keyed by the activity's full class name, e.g.
        // com.ixravio.ion.security.LegalDocsActivity.SCREEN_NAME_EXTRA.
        String key = LegalDocsActivity.class.getName();
        assertEquals("License Agreement", legal.getStringExtra(key + ".SCREEN_NAME_EXTRA"));
        assertEquals("app_license_agreement.json", legal.getStringExtra(key + ".APP_FILE_NAME_EXTRA"));
        assertEquals("platform_license_agreement.json", legal.getStringExtra(key + ".PLATFORM_FILE_NAME_EXTRA"));
    }

    @Test
    public void legalDocumentRendersAssets() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        about.findViewById(R.id.abtapp_btn_acknowledgements).performClick();
        LegalDocsActivity docs = AppDriver.open(LegalDocsActivity.class).get();
        TextView text = docs.findViewById(R.id.ala_txvw);
        // Polls because the text may be set after setup returns.
        WaitUntil.until(() -> text.getText().length() > 0);
        String shown = text.getText().toString();
        // Both headings must appear in the one text view, the app document before the platform
        // document.
        int appDoc = shown.indexOf("Camera Capture Acknowledgements\nThis app uses AndroidX");
        int platformDoc = shown.indexOf("Security Platform Acknowledgements\nThe security platform uses JNCryptor");
        assertTrue(shown, appDoc >= 0 && platformDoc > appDoc);
        assertFalse(shown, shown.contains("<strong>"));
    }

    @Test
    public void permissionScreenListsDeniedPermission() {
        // The device's CAMERA permission, dangerous, in its group (Robolectric's package manager lacks it)
        PermissionInfo camera = new PermissionInfo();
        camera.name = "android.permission.CAMERA";
        camera.group = "android.permission-group.CAMERA";
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = camera.group;
        group.nonLocalizedLabel = "Camera";
        group.icon = android.R.drawable.ic_menu_camera;
        // Registering the permission and its group lets the package manager give the dangerous
        // level and the "Camera" label that the list shows.
        shadowOf(app.getPackageManager()).addPermissionInfo(camera);
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);

        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The screen asks for the permission while it is set up; the request's code and names are
        // fed back with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(camera.name, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        LinearLayout list = screen.findViewById(R.id.permissionList);
        // The one denied permission gives one row, labelled with its group's name.
        assertEquals(1, list.getChildCount());
        assertEquals("Camera", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.permission_container).getVisibility());
        screen.findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void webViewerLoadsServerPage() throws Exception {
        String url = IonSecurityRequestHelper.getRegionUrl(true, "us1") + "api/v2/authn/logout/complete";
        // A plain Activity serves as the caller the Builder needs.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new WebViewActivity.Builder(caller, url).windowTitle("Signed out").build();
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The shadow records the URL passed to the WebView; the WebView itself fetches nothing.
        assertEquals(url, shadowOf(viewer.getWebView()).getLastLoadedUrl());
        assertEquals("Signed out", viewer.getTitle().toString());
        // what the WebView would show: the server's page at that URL
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as one token.
        assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("Signed out"));
    }

    @Test
    public void webViewerWithoutUrlShowsNothing() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // setClass names WebViewActivity explicitly on the intent the Builder returns for the
        // empty URL.
        Intent intent = new WebViewActivity.Builder(caller, "").build().setClass(caller, WebViewActivity.class);
        // a blank URL leaves no WebView; the screen still starts, pauses and stops
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().pause().stop().get();
        assertNull(viewer.getWebView());
    }
}
