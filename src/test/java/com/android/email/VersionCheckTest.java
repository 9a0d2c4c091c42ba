/*
 * Drives VersionCheck under Robolectric against an UpdateServer on a local port. It checks the
 * handler messages, dialogs, preferences, toasts and started intents that the check produces.
 * serve swaps the server and routes HTTPS through it; launch opens the launcher and waits for its
 * check; check runs one check with a recording handler. waitFor keeps idling the main looper,
 * because the handler and the dialog work both run there.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.android.email.activity.AboutAndUpdateActivity;
import com.android.emailyh.R;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	/**
	 * The tests expect release 13 to count as newer than the installed app and release 12 not to.
	 */
	static final String URL = "http://updates.example/13.apk";
	/**
	 * Release lines use the order series, version, mode, download url, notes.
	 */
	static final String COMMON = "emailyh 13 common " + URL + " 修复收信问题";
	static final String MUST = "emailyh 13 must " + URL + " 修复收信问题";
	/**
	 * Shared by the static helpers. It is closed before each new serve and after each test.
	 */
	private static ServerSocket server;
	/**
	 * Records the what of each message in arrival order, while data keeps only the last message's
	 * bundle.
	 */
	private final List<Integer> messages = new ArrayList<>();
	private Bundle data;
	/**
	 * Bound to the main looper, so messages are handled only when waitFor or click idles it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			messages.add(msg.what);
			data = msg.getData();
		}
	};

	static void serve(String... releases) throws Exception {
		// Closing the previous proxy lets a test switch releases midway, as
		// handlerHearsHowTheCheckEnded does.
		if (server != null) {
			server.close();
		}
		server = UpdateServer.start(0, Arrays.asList(releases));
		// HTTPS connections in this JVM then accept the server's certificate and, through the
		// proxy properties, are tunnelled to it whatever host they name.
		HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.tls.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
	}

	@After
	public void stopServer() throws IOException {
		// Closing the proxy socket ends its accept loop, which also stops the HTTPS server behind
		// it.
		server.close();
	}

	/**
	 * Polls for up to 12 seconds, idling the main looper every 10 ms. On timeout it returns
	 * silently and leaves the next assertion to fail.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 12000; !done.getAsBoolean()
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Activity launch() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(AboutAndUpdateActivity.class).setup().get();
		// The launcher's check has no handler, so the isRunning flag is the only completion
		// signal.
		waitFor(() -> !AboutAndUpdateActivity.isRunning);
		return activity;
	}

	private VersionCheck check(Activity activity, boolean isInBackground) throws InterruptedException {
		// Cleared first so the assertions see only this check's messages; the wait stops at the
		// first one.
		messages.clear();
		VersionCheck versionCheck = new VersionCheck(activity, handler);
		versionCheck.detectVersion(false, isInBackground);
		waitFor(() -> !messages.isEmpty());
		return versionCheck;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles after the click so that messages, toasts or activity starts posted by the listener
	 * have run before the asserts.
	 */
	private static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void networkOff(Activity activity) {
		// With no active network, getActiveNetworkInfo gives null for this activity's
		// ConnectivityManager.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/**
	 * Expects the launcher's check against a common 13 to clear isRunning and to show a dialog
	 * with the upgrade title, the release notes as its message and fixed button labels.
	 */
	@Test
	public void launcherShowsCommonUpdate() throws Exception {
		serve(COMMON);
		Activity activity = launch();
		assertFalse(AboutAndUpdateActivity.isRunning);
		assertEquals(activity.getString(R.string.emailyh_youguanjia_upgrade_title), shadowOf(dialog()).getTitle().toString());
		assertEquals("修复收信问题", shadowOf(dialog()).getMessage().toString());
		assertEquals("以后再说", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("升级", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	/**
	 * Pins the handler codes: 5 when a newer release exists, 100 when none does, and 0 for a
	 * background check, an unreachable server or no network.
	 */
	@Test
	public void handlerHearsHowTheCheckEnded() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		serve(COMMON);
		check(activity, false);
		assertEquals(List.of(5), messages);
		serve("emailyh 12 common " + URL);
		check(activity, false);
		assertEquals(List.of(100), messages);
		// With the same no-update server, a background check is expected to report 0 rather than
		// 100.
		check(activity, true);
		assertEquals(List.of(0), messages);
		// With the proxy closed the request cannot connect, and the test expects that failure to
		// report 0 as well.
		server.close();
		check(activity, false);
		assertEquals(List.of(0), messages);
		networkOff(activity);
		check(activity, false);
		assertEquals(List.of(0), messages);
	}

	/**
	 * Expects a must update to use the must title and notice with no checkbox, and a common one to
	 * use the upgrade notice with the no-remind checkbox.
	 */
	@Test
	public void dialogTellsMustFromCommon() throws Exception {
		serve(MUST);
		Activity activity = launch();
		assertEquals(activity.getString(R.string.emailyh_youguanjia_ismust_title), shadowOf(dialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.emailyh_youguanjia_ismust_notice), shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(dialog()).getView());
		// Each launch opens a new dialog, and dialog() always reads the latest one.
		serve("emailyh 13 common " + URL);
		launch();
		assertEquals(activity.getString(R.string.emailyh_youguanjia_upgrade_notice), shadowOf(dialog()).getMessage().toString());
		assertTrue(shadowOf(dialog()).getView() instanceof CheckBox);
	}

	/**
	 * Expects upgrade to open the download url in a view intent from the launcher and to post 4
	 * with the url under the key url when a handler exists. When offline, it expects a toast and
	 * no started activity.
	 */
	@Test
	public void upgradeHandsOnTheDownloadUrl() throws Exception {
		serve(COMMON);
		Activity activity = launch();
		click(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(URL, intent.getDataString());
		// showPopWindow reopens the dialog for a handler-backed check; code 5 comes from the check
		// and 4 from the click.
		check(activity, false).showPopWindow();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(5, 4), messages);
		assertEquals(URL, data.getString("url"));
		Activity offline = launch();
		// The network is removed only after the dialog is up, so this case covers a connectivity
		// check made at click time.
		networkOff(offline);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.emailyh_version_check_download_faild_try_agen),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(offline).getNextStartedActivity());
	}

	/**
	 * Expects later, with the box ticked, to post 6 after the check's 5 and to store
	 * youguanjia_notice as true.
	 */
	@Test
	public void laterTellsHandlerAndStoresCheckBox() throws Exception {
		serve(COMMON);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		check(activity, false).showPopWindow();
		((CheckBox) shadowOf(dialog()).getView()).setChecked(true);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of(5, 6), messages);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("youguanjia_notice", false));
	}

	/**
	 * Expects declining a must update to finish the activity, set Email.hasUpdateVersion and store
	 * youguanjia_notice as false. The default of true in the read means a missing key would fail
	 * the test.
	 */
	@Test
	public void mustUpdateExitsTheApp() throws Exception {
		// Reset first so that the assertion below proves this test set the flag.
		Email.hasUpdateVersion = false;
		serve(MUST);
		Activity activity = launch();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertTrue(Email.hasUpdateVersion);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("youguanjia_notice", true));
	}
}
