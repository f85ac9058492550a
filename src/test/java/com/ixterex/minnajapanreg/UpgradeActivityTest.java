/*
 * Drives the upgrade screen through Robolectric. Each test opens it from the main screen's menu,
 * then checks one of three cases: a blank code, a code sent to a registration server started as a
 * separate local process, or the purchase button. The server test fakes the phone's device ID and
 * an empty Wi-Fi MAC address. It then drains the main looper until a reply dialog appears.
 */
package com.ixterex.minnajapanreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

	/**
	 * Choosing the upgrade menu item on a fresh main screen must start UpgradeActivity, and
	 * Screens.next returns that started activity.
	 */
	private UpgradeActivity openUpgrade() {
		MainActivity main = Screens.startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
		return Screens.next(main, UpgradeActivity.class);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void emptyCodeAsksForOne() {
		UpgradeActivity activity = openUpgrade();
		((EditText) activity.findViewById(R.id.edittext_input)).setText("  ");
		// A code of only spaces counts as no code, so the OK click should show the no-input
		// message and never contact a server.
		activity.findViewById(R.id.btn_ok).performClick();
		Screens.idle();
		assertEquals(activity.getString(R.string.msg_no_input_pcode), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void codeWithDeviceIdReachesServerAndShowsItsRefusal() throws Exception {
		// Runs the server from its single Java source file on port 8765, sharing the test's
		// console; the finally block stops it even when an assertion fails.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/RegistrationServer.java", "8765").inheritIO().start();
		try {
			waitForServer();
			Application app = RuntimeEnvironment.getApplication();
			// The device ID can only be read once READ_PHONE_STATE is granted.
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
			// no MAC address, so the uid must come from the device id
			WifiInfo noMac = ShadowWifiInfo.newInstance();
			shadowOf(noMac).setMacAddress("");
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);

			UpgradeActivity activity = openUpgrade();
			((EditText) activity.findViewById(R.id.edittext_input)).setText("ABCD-1234");
			activity.findViewById(R.id.btn_ok).performClick();
			AlertDialog result = null;
			// The request completes off the main thread, so the loop sleeps and drains the main
			// looper every 50 ms for up to 20 s until a reply dialog shows.
			for (long end = System.currentTimeMillis() + 20000; result == null && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
				Screens.idle();
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is itself an AlertDialog, so the progress shown while waiting is
				// skipped; only a showing, non-progress dialog counts as the reply.
				if (!(latest instanceof ProgressDialog) && latest != null && latest.isShowing())
					result = latest;
			}
			assertNotNull("no reply dialog", result);
			assertEquals(activity.getString(R.string.msg_register_error_pcode), message(result));
		} finally {
			server.destroy();
			// Waiting for the process to exit keeps port 8765 from still being held when another
			// test starts a server.
			server.waitFor();
		}
	}

	private static void waitForServer() throws InterruptedException {
		// Tries to connect up to 300 times, 100 ms apart, about 30 s in all; a refused connection
		// means the server is not listening yet.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 8765)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("registration stand-in did not start");
	}

	@Test
	public void purchaseOpensStorePage() {
		UpgradeActivity activity = openUpgrade();
		activity.findViewById(R.id.btn_purchase).performClick();
		// The click must have started a view intent for the store details page of the retail
		// package.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + activity.getString(R.string.retail_version_package_name),
				intent.getDataString());
	}
}
