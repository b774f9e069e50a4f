/*
 * Shows the screen a user sees after a single sign-on session ends, and fills in the last tenant
 * name from the launching intent when one is given. The login menu item calls finishSession, which
 * launches the main activity and then finishes this screen. When the logout was not user
 * initiated, each resume also schedules a ContextRunnable for this activity after
 * SYSTEM_WAIT_PERIOD seconds. The scheduler is created on first use and shut down in onDestroy.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixravio.ion.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Activity which is shown to the end user after a Single Sign-On session is terminated by either the server, or
 * the end user.
 */
public class SSOSessionEndActivity extends IonActivity {
  public static final String LAST_TENANT_EXTRA = "LAST_TENANT_EXTRA";
  public static final String USER_INITIATED_EXTRA = "USER_INITIATED_EXTRA";
  private static final String TAG = SSOSessionEndActivity.class.getSimpleName();
  /**
   * Delay in seconds before the task queued by scheduleSystemLogIn runs.
   */
  private static final int SYSTEM_WAIT_PERIOD = 2;
  boolean userInitiatedLogout;
  /**
   * Created by scheduleSystemLogIn and then reused, so several resumes queue several tasks on the
   * same single thread; onDestroy sets it back to null.
   */
  ScheduledExecutorService scheduler = null;

  public static void finishSessionFor(SSOSessionEndActivity activity) {
    activity.finishSession();
  }

  private void finishSession() {
    IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext(), false);
    finish();
  }

  private void scheduleSystemLogIn() {
    if (scheduler == null) {
      scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    scheduler.schedule(new ContextRunnable(this, 1), SYSTEM_WAIT_PERIOD, TimeUnit.SECONDS);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_session_ended);
    forceOverflowMenu();
    // The extra defaults to false, so an intent without it counts as a server-ended session and
    // gets the scheduled task on every resume.
    userInitiatedLogout = getIntent().getBooleanExtra(USER_INITIATED_EXTRA, false);

    String lastTenant = getIntent().getStringExtra(LAST_TENANT_EXTRA);
    if (lastTenant != null) {
      TextView tvTenant = findViewById(R.id.logout_domain);
      tvTenant.setText(lastTenant);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Logger.d(TAG, "onCreateOptionsMenu");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.sso_session_end_menu, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    Logger.d(TAG, "onOptionsItemSelected");
    // The item is still passed to the superclass after finishSession, and the superclass result is
    // what gets returned.
    if (item.getItemId() == R.id.menu_session_end_item_login) {
      finishSession();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!userInitiatedLogout) {
      scheduleSystemLogIn();
    }
  }

  @Override
  public void onDestroy() {
    if (scheduler != null) {
      // shutdownNow drops tasks still waiting out their delay, so a task queued on a recent resume
      // never runs after this activity is destroyed.
      scheduler.shutdownNow();
      scheduler = null;
    }
    super.onDestroy();
  }
}
