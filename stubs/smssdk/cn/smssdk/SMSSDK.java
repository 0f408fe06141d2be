// Stand-in: a plain sign-in stand-in for the SMS verification SDK (cn.smssdk), compiled with the app.
// It "sends" a random 4-digit code by writing it to the log and checks the code submitted back.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class SMSSDK {
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	private static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
	private static final Map<String, String> lastCodes = new ConcurrentHashMap<String, String>();
	private static final Random random = new Random();

	/**
	 * Key and secret are ignored here, while the real SDK registers the app with them.
	 */
	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static synchronized void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static synchronized void unregisterAllEventHandler() {
		handlers.clear();
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		lastCodes.put(phone, code);
		Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code);
		notifyHandlers(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		boolean ok = code.equals(lastCodes.get(phone));
		notifyHandlers(EVENT_SUBMIT_VERIFICATION_CODE, ok ? RESULT_COMPLETE : RESULT_ERROR);
	}

	public static String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	private static void notifyHandlers(final int event, final int result) {
		final List<EventHandler> targets;
		synchronized (SMSSDK.class) {
			targets = new ArrayList<EventHandler>(handlers);
		}
		new Thread() {
			@Override
			public void run() {
				for (EventHandler handler : targets) {
					// Data is always null here, while the real SDK passes a Throwable with
					// RESULT_ERROR.
					handler.afterEvent(event, result, null);
				}
			}
		}.start();
	}
}
