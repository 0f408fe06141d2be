package com.melmerix.printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.AppTestBase;
import com.melmerix.Json.UserPrinterJson;
import com.melmerix.hibot.R;
import com.melmerix.stub.PrinterStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The phone's Wi-Fi, printer stand-ins on fixed ports, and taps as slow as a person's. */
abstract class PrinterTestBase extends AppTestBase {
	static final String USER = "13800000001";
	final List<PrinterStandIn> printers = new ArrayList<>();
	final List<ActivityController<?>> screens = new ArrayList<>();
	final Map<Object, Long> taps = new HashMap<>();

	@After
	public void stopPrinters() throws IOException {
		for (ActivityController<?> s : screens) {
			s.destroy(); // ends PinterListActivity's discovery thread
		}
		for (PrinterStandIn p : printers) {
			p.stop();
		}
	}

	PrinterStandIn printer(String name, String ip) throws IOException {
		PrinterStandIn p = PrinterStandIn.start(name, ip);
		printers.add(p);
		return p;
	}

	/** The Wi-Fi the phone is on: its SSID and its own IP address. */
	static void phone(String ssid, String ip) {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		String[] b = ip.split("\\.");
		for (int i = 0; i < 4; i++) {
			dhcp.ipAddress |= Integer.parseInt(b[i]) << (8 * i);
		}
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	<T extends Activity> T show(Class<T> activity, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(activity, intent.setClass(app(), activity)).setup();
		screens.add(c);
		return c.get();
	}

	/** Runs the action once the app's double-tap guard (ms, per key) has passed since the last one. */
	void tap(Object key, long guard, Runnable action) {
		long wait = taps.getOrDefault(key, 0L) + guard + 100 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		taps.put(key, System.currentTimeMillis());
		action.run();
		waitFor("tap", () -> true);
	}

	void tap(View v) {
		tap(v, 1000, v::performClick);
	}

	/** The latest dialog, once it shows a message containing the text. */
	static Dialog dialog(String text) {
		waitFor("dialog " + text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView m = d == null ? null : d.findViewById(R.id.message);
			return m != null && d.isShowing() && m.getText().toString().contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Each row of the printer list as "name|status|ring". */
	static List<String> rows(PinterListActivity a) {
		ListView list = a.findViewById(R.id.Printerlist);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			r.add(((TextView) v.findViewById(R.id.PrinterName)).getText() + "|" + ((TextView) v.findViewById(R.id.PrinterStatus)).getText()
					+ "|" + ReflectionHelpers.getField(v.findViewById(R.id.progressBar), "text"));
		}
		return r;
	}

	/** The user's binding of the printer, as a new log-in gets it. */
	static UserPrinterJson bound(String printerName) {
		for (UserPrinterJson p : loginAs(USER, "123456").printers) {
			if (p.name.equals(printerName)) {
				return p;
			}
		}
		return null;
	}
}
