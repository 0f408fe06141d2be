package com.melmerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melmerix.Json.UserJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.MD5Util;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.hibot.StartActivity;
import com.melmerix.scene.MainSceneActivity;
import com.melmerix.stub.CloudServer;
import com.melmerix.stub.PrinterStandIn;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.http.Header;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app in Robolectric against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected CloudServer server;
	/** Printer stand-ins this test started; each is stopped after the test. */
	protected final List<PrinterStandIn> printers = new ArrayList<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final Map<Object, Long> taps = new HashMap<>();

	@Before
	public void pointAppAtStandIns() throws Exception {
		server = CloudServer.start(0);
		// A new process on a phone: the image loader singleton starts again on this test's storage.
		ImageLoader.getInstance().destroy();
		AppApplication.initImageLoader(app());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		app().setBaseUrl(server.baseUrl());
		app().setBaseUrlDownLoad(server.baseUrl());
		app().setPrinterHotspotIp("127.0.0.1");
	}

	@After
	public void stopStandIns() throws IOException {
		try {
			for (ActivityController<?> s : screens) {
				s.destroy(); // ends the threads the screen started, such as a printer list's discovery
			}
			for (PrinterStandIn p : printers) {
				p.stop();
			}
		} finally {
			server.stop();
			// The process ends: its crash handler goes too (each new app would otherwise chain to the old one).
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	protected static AppApplication app() {
		return (AppApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the paused main looper until the condition holds, for at most 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 20000, condition);
	}

	/** As waitFor, for at most the given milliseconds. */
	protected static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity starts another one, then creates and shows that one as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		return nextScreen(from, expected).get();
	}

	/** As {@link #next}, keeping the screen's controller so that a test can destroy it as Android does. */
	protected static <T extends Activity> ActivityController<T> nextScreen(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue("started " + started[0].getComponent(), started[0].getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, started[0]).setup();
	}

	protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent.setClass(app(), activity)).setup().get();
	}

	/** Opens the screen as {@link #open} does, and destroys it after the test. */
	protected <T extends Activity> T show(Class<T> activity, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(activity, intent.setClass(app(), activity)).setup();
		screens.add(c);
		return c.get();
	}

	/** Starts a printer stand-in at the address, stopped after the test. */
	protected PrinterStandIn printer(String name, String ip) throws IOException {
		PrinterStandIn p = PrinterStandIn.start(name, ip);
		printers.add(p);
		return p;
	}

	/** Leaves every main scene of the stand-in's catalog without sub-scenes. */
	protected void scenesWithoutSubScenes() {
		JSONObject catalog = ReflectionHelpers.getField(server, "cat");
		synchronized (server) {
			catalog.getJSONArray("mainScenes").forEach(m -> ((JSONObject) m).getJSONArray("scenes").clear());
		}
	}

	/** The Wi-Fi the phone is on: its SSID and its own IP address (discovery broadcasts to x.y.z.255). */
	protected static void phoneOnWifi(String ssid, String ip) {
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

	/** Runs the action once the app's double-tap guard (ms, per key) has passed since the last one. */
	protected void tap(Object key, long guard, Runnable action) {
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps as a user does: the app's buttons ignore a second tap within a second. */
	protected void tap(View v) {
		tap(v, 1000, v::performClick);
	}

	/** Presses the button until it opens a dialog (the app ignores presses within a second). */
	protected static void press(View button) {
		Dialog before = ShadowDialog.getLatestDialog();
		waitFor("a dialog", () -> {
			button.performClick();
			return ShadowDialog.getLatestDialog() != before;
		});
	}

	/** Saves an account, as a former log-in did, so that the start logs in with it. */
	protected static void saveAccount(String userName, String plainPassword) {
		String md5 = MD5Util.getMD5String(MD5Util.getMD5String(plainPassword));
		app().getSharedPreferences("share", Context.MODE_PRIVATE).edit().putString("userName", userName)
				.putString("password", md5).commit();
	}

	/** Logs in through the app's HTTP client, as LoginActivity does, and keeps the user. */
	protected static UserJson loginAs(String userName, String plainPassword) {
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", MD5Util.getMD5String(MD5Util.getMD5String(plainPassword)));
		params.put("device", "Android");
		UserJson user = fetch("log-in of " + userName, UserJson.class,
				handler -> HttpUtil.post(app().getBaseUrl() + "user/login/", params, handler));
		app().setUserJson(user);
		return user;
	}

	/** Sends a request through the app's HTTP client and waits for its answer, read as the type. */
	protected static <T> T fetch(String what, Class<T> type, Consumer<AsyncHttpResponseHandler> send) {
		Object[] answer = new Object[1];
		send.accept(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] body) {
				answer[0] = FastJsonTools.createJsonBean(new String(body), type);
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
			}
		});
		waitFor(what, () -> answer[0] != null);
		return type.cast(answer[0]);
	}

	/** Starts the app from StartActivity and follows it to the main scene. */
	protected static MainSceneActivity startApp() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		return next(start, MainSceneActivity.class);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String string(int id) {
		return app().getString(id);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(int id) {
		waitFor("toast " + string(id), () -> string(id).equals(toast()));
	}

	/** The message of the latest dialog, once one shows it. */
	protected static Dialog waitForDialog(int messageId) {
		waitFor("dialog " + string(messageId), () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			View message = d == null ? null : d.findViewById(R.id.message);
			return d != null && d.isShowing() && message != null
					&& ((TextView) message).getText().toString().equals(string(messageId));
		});
		return ShadowDialog.getLatestDialog();
	}

	protected static void click(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
