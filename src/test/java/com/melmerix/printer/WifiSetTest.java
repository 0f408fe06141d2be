/*
 * Exercises the Wi-Fi setup screen from start to bind. It lists the printer hotspots from the
 * Wi-Fi scan, sends the user to Android's Wi-Fi settings to join one, lists the routers the
 * printer reports, hands the printer a router and password, and binds it once the phone is back on
 * home Wi-Fi. The @Before fixes the scan results and logs in. joinHotspot, handOver and confirm
 * run in that order, each waiting for the screen state the previous step leaves. Between steps,
 * phoneOnWifi changes the phone's current network to play the user's moves.
 */
package com.melmerix.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.hibot.R;
import com.melmerix.stub.PrinterStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

public class WifiSetTest extends PrinterTestBase {
	/**
	 * The hotspot the tests join; the second hotspot in the scan is only listed.
	 */
	static final String HOTSPOT = "HiiBot-HB3-0005";

	@Before
	public void phoneAtHomeBesideTwoPrinterHotspots() {
		// Printers started with startHotspot answer at this same address, where the screen looks
		// for a printer once the phone is on a hotspot.
		app().setPrinterHotspotIp("127.0.7.1");
		phoneOnWifi("HomeNet", "127.0.7.5");
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Three scan results: two open hotspots and a WPA2 home network; the home network is never
		// expected among the hotspot rows.
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance(HOTSPOT, "02:00:00:00:00:05", "", -40, 2412),
				ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2]", -50, 2412),
				ShadowScanResult.newInstance("HiiBot-HB3-0006", "02:00:00:00:00:06", "", -60, 2412)));
		// Logs in only; each test opens its screen itself.
		loginAs(USER, "123456");
	}

	static List<String> rows(WifiSetActivity w) {
		ListView list = w.findViewById(R.id.wifiInfoList);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			r.add(((TextView) list.getChildAt(i).findViewById(R.id.ItemText)).getText().toString());
		}
		return r;
	}

	static String title(WifiSetActivity w) {
		return ((TextView) w.findViewById(R.id.WifiName)).getText().toString();
	}

	void tapRow(WifiSetActivity w, String ssid) {
		ListView list = w.findViewById(R.id.wifiInfoList);
		// Finds the row by SSID; the 1000 given to tap is the spacing used for this list's taps.
		int p = rows(w).indexOf(ssid);
		tap("row " + p, 1000, () -> list.performItemClick(list.getChildAt(p), p, p));
	}

	/** Taps the hotspot, joins it in Android's Wi-Fi settings and comes back. */
	void joinHotspot(WifiSetActivity w) {
		waitFor("printer hotspots", () -> rows(w).contains(HOTSPOT));
		tapRow(w, HOTSPOT);
		// The tap opens Android's Wi-Fi settings for a result; the test then switches the phone to
		// the hotspot itself and returns RESULT_CANCELED.
		IntentForResult settings = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
		phoneOnWifi(HOTSPOT, "192.168.48.7");
		shadowOf(w).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
	}

	/** Picks the router, types its password and confirms. */
	void handOver(WifiSetActivity w, String router, String password) {
		waitFor("routers", () -> rows(w).contains(router));
		tapRow(w, router);
		// The password goes into the latest dialog, whose OK button submits it.
		EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.InfoEdit);
		edit.setText(password);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.InfoOK));
	}

	void confirm(WifiSetActivity w) {
		click(dialog(string(R.string.layout_dialog_msg_wifi_info_1) + HOTSPOT), R.id.positiveButton);
		// WifiSetAfter becoming visible marks the end of setup.
		waitFor("set finish", () -> w.findViewById(R.id.WifiSetAfter).getVisibility() == View.VISIBLE);
	}

	boolean bindBroadcastSent() {
		// The bind is announced by an app broadcast with this action, searched among every
		// broadcast sent.
		return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.melmerix.binder".equals(i.getAction()));
	}

	@Test
	public void scanListsThePrinterHotspots() {
		WifiSetActivity w = show(WifiSetActivity.class, new Intent());
		waitFor("printer hotspots", () -> rows(w).equals(List.of(HOTSPOT, "HiiBot-HB3-0006")));
		assertEquals(string(R.string.layout_title_select_printer), title(w));
	}

	@Test
	public void joiningAHotspotListsThePrintersRouters() throws Exception {
		// The printer on the hotspot reports two routers, listed after the join.
		printer("HB3-0005", "127.0.7.25").startHotspot("127.0.7.1");
		WifiSetActivity w = show(WifiSetActivity.class, new Intent());
		joinHotspot(w);
		waitFor("router list", () -> rows(w).equals(List.of("HomeNet", "Office")));
		assertEquals(string(R.string.layout_title_select_wifi), title(w));
	}

	@Test
	public void handingOverARouterSetsThePrintersWifi() throws Exception {
		PrinterStandIn p = printer("HB3-0005", "127.0.7.25");
		p.startHotspot("127.0.7.1");
		WifiSetActivity w = show(WifiSetActivity.class, new Intent());
		joinHotspot(w);
		handOver(w, "Office", "secret-1");
		confirm(w);
		assertEquals("Office", p.ssid());
		assertEquals("secret-1", p.routerPassword());
		assertTrue(((TextView) w.findViewById(R.id.WifiSetAfter)).getText().toString()
				.startsWith(string(R.string.layout_title_set_finish_1) + HOTSPOT + string(R.string.layout_title_set_finish_2) + "Office"));
	}

	@Test
	public void printerIsBoundOnceThePhoneLeftTheHotspot() throws Exception {
		printer("HB3-0005", "127.0.7.25").startHotspot("127.0.7.1");
		// The list screen opens first so the bound printer's row can be checked after setup
		// returns.
		PinterListActivity list = show(PinterListActivity.class, new Intent().putExtra("showType", 0));
		tap(list.findViewById(R.id.AddPrinter));
		WifiSetActivity w = next(list, WifiSetActivity.class);
		joinHotspot(w);
		handOver(w, "HomeNet", "secret-1");
		confirm(w);
		long end = System.currentTimeMillis() + 4500; // the wait for the phone to leave the hotspot looks every 3 s
		waitFor("4.5 s on the hotspot", () -> System.currentTimeMillis() > end);
		assertTrue("no bind while on the hotspot", !bindBroadcastSent());
		// Rejoining home Wi-Fi lets the pending bind go ahead.
		phoneOnWifi("HomeNet", "127.0.7.5");
		waitForToast(R.string.layout_toast_add_printer_done);
		waitFor("printer under My printers", () -> rows(list).stream().anyMatch(r -> r.startsWith("Hiibot_3-0005|")));
		assertEquals(1, bound("HB3-0005").printer_id);
	}

	@Test
	public void errorsGiveTheirToastsAndBindCanBeRetried() throws Exception {
		WifiSetActivity w = show(WifiSetActivity.class, new Intent());
		joinHotspot(w); // nothing answers at the hotspot address
		waitForToast(R.string.layout_toast_not_connect_to_printer);

		printer("HB3-0005", "127.0.7.25").startHotspot("127.0.7.1");
		joinHotspot(w);
		waitFor("routers", () -> rows(w).contains("HomeNet"));
		phoneOnWifi("HomeNet", "127.0.7.5"); // the phone fell back to the home Wi-Fi
		handOver(w, "HomeNet", "secret-1");
		// Handing over while on home Wi-Fi gives a toast naming the hotspot to join.
		waitFor("toast", () -> (string(R.string.layout_toast_connect_to_printer_1) + HOTSPOT
				+ string(R.string.layout_toast_connect_to_printer_2)).equals(toast()));

		// Back on the hotspot, OK on the still-open password dialog submits again, this time with
		// the bind path failing.
		phoneOnWifi(HOTSPOT, "192.168.48.7");
		server.setFail("user/linkprinter/bind/");
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.InfoOK));
		confirm(w);
		phoneOnWifi("HomeNet", "127.0.7.5");
		// The failure dialog names the printer; clearing the failure before Retry lets the retried
		// bind succeed.
		Dialog failed = dialog(string(R.string.layout_dialog_msg_add_printer_fail_1) + "Hiibot_3-0005");
		server.setFail(null);
		click(failed, R.id.negativeButton); // Retry
		waitForToast(R.string.layout_toast_add_printer_done);
		assertTrue(bindBroadcastSent());
	}
}
