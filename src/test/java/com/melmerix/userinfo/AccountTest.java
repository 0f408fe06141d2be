/*
 * Robolectric tests that drive the account screens end to end: log-in, register, password reset,
 * user info, face choice, settings and log-out. Each flow runs against the test server, and the
 * test then checks what it left in the app object, in the "share" preferences, in the broadcasts
 * sent and in the server's account records. Screens are reached by clicks, and returnResult
 * carries a finished screen's result back to its caller by hand. Private helpers type into fields,
 * tap buttons, click list rows and idle the main looper so that posted UI work has run before each
 * assertion.
 */
package com.melmerix.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.melmerix.AppTestBase;
import com.melmerix.Utils.MD5Util;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.scene.MainSceneActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {
	/**
	 * Both of these live in static state that outlives a test: soundSwitchFlipsAndIsSaved turns
	 * bTurnOnSoundTip off, and SMSSDK event handlers registered during a test would otherwise
	 * still receive the next test's events.
	 */
	@After
	public void forgetScreens() {
		SMSSDK.unregisterAllEventHandler();
		AppApplication.bTurnOnSoundTip = true;
	}

	/**
	 * With no account logged in, item 4 of the arc menu asks first, and the dialog's positive
	 * button leads to LoginActivity; a successful log-in finishes that screen with result code 2.
	 */
	@Test
	public void logInFromTheTipLoadsTheScenesSavesTheAccountAndCloses() {
		MainSceneActivity main = startApp();
		arcItem(main, 4);
		click(waitForDialog(R.string.layout_dialog_msg_not_login), R.id.positiveButton);
		LoginActivity login = next(main, LoginActivity.class);
		logIn(login, "13900000002", "123456");
		assertEquals(2, shadowOf(login).getResultCode());
		assertEquals("Mr Wang", app().getUserJson().nickName);
		// A logged-out start has two scenes (logOutClearsTheAccountAndTheTeachersScenes checks
		// that count); this account also gets the teacher's course scene, giving 3.
		assertEquals("the teacher's course scene", 3, app().MainSceneList.size());
		SharedPreferences share = prefs();
		assertEquals("13900000002", share.getString("userName", ""));
		// What is saved is MD5 applied twice to the typed password, the same form in which the
		// server's account keeps it.
		assertEquals(MD5Util.getMD5String(MD5Util.getMD5String("123456")), share.getString("password", ""));
		List<String> sent = new ArrayList<>();
		// Collects the actions of every broadcast the app sent, so the check below holds whatever
		// order they went out in.
		shadowOf(app()).getBroadcastIntents().forEach(i -> sent.add(i.getAction()));
		assertTrue(sent.contains("com.melmerix.changeface") && sent.contains("com.melmerix.login"));
		// The arc menu's face updates asynchronously after the change-face broadcast; headIndex 0
		// maps to face1, just as headIndex 1 maps to face2 in
		// chosenFaceIsPostedAndShownInTheArcMenu.
		waitFor("the face of headIndex 0", () -> face(main.findViewById(R.id.control_hint)) == R.drawable.face1);
	}

	@Test
	public void logInChecksThePhoneThePasswordTheAccountAndItsScenes() {
		LoginActivity login = loginScreen();
		// Ten digits, one short of the eleven that every accepted number in these tests has, fails
		// the phone check.
		type(login, R.id.PhoneEdit, "1380000000");
		type(login, R.id.PasswordEdit, "123456");
		tap(login.findViewById(R.id.Login));
		waitForToast(R.string.layout_toast_check_phone);
		type(login, R.id.PhoneEdit, "13800000001");
		// A five-character password fails the length check; the six characters of 654321 pass it
		// and reach the server, which rejects the pair.
		type(login, R.id.PasswordEdit, "12345");
		tap(login.findViewById(R.id.Login));
		waitForToast(R.string.layout_toast_check_psw);
		type(login, R.id.PasswordEdit, "654321");
		tap(login.findViewById(R.id.Login));
		waitForToast(R.string.layout_toast_wrong_account_or_psw);
		assertFalse(login.isFinishing());
		assertNull(app().getUserJson());
		// Even with the right password, the log-in must now end in layout_toast_login_error after
		// scenesWithoutSubScenes, with the screen neither finishing nor left flagged as logging
		// in.
		scenesWithoutSubScenes();
		type(login, R.id.PasswordEdit, "123456");
		tap(login.findViewById(R.id.Login));
		waitForToast(R.string.layout_toast_login_error);
		assertFalse(login.isFinishing() || login.bIsLoging);
	}

	@Test
	public void registerSendsACodeRegistersAndLogsIn() {
		LoginActivity login = loginScreen();
		tap(login.findViewById(R.id.Register));
		// The controller is kept so that the register screen's lifecycle can be driven by hand
		// below.
		ActivityController<RegisterActivity> regScreen = nextScreen(login, RegisterActivity.class);
		RegisterActivity reg = regScreen.get();
		// iMode 1 opens the screen for registering; resetPasswordLogsInWithTheNewOneOnly shows
		// that 2 opens it for a password reset.
		assertEquals(1, reg.getIntent().getIntExtra("iMode", 0));
		getCode(reg, "13700000003");
		assertEquals(View.VISIBLE, reg.findViewById(R.id.HideRelativeLayout).getVisibility());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.Register).getVisibility());
		submit(reg, SMSSDK.lastCode("13700000003"), "abcdef", "abcdef");
		waitFor("registered", reg::isFinishing);
		// The plain password comes back in the result, and the log-in screen uses it to log the
		// new account in.
		assertEquals("abcdef", shadowOf(reg).getResultIntent().getStringExtra("password"));
		// While this thread holds the server's monitor, the log-in request that the result
		// triggers cannot be answered. The register screen is therefore fully destroyed first, and
		// the log-in must not depend on it still existing.
		synchronized (server) { // a slow server: the finished screen is destroyed before the log-in is answered
			returnResult(reg, login);
			regScreen.pause().stop().destroy();
		}
		waitFor("logged in", login::isFinishing);
		assertEquals(2, shadowOf(login).getResultCode());
		assertEquals("13700000003", app().getUserJson().userName);
		assertTrue("a new account has no printers", app().getUserJson().printers.isEmpty());
	}

	@Test
	public void registerChecksPhonePasswordsCodeAndExistingAccount() {
		RegisterActivity reg = open(RegisterActivity.class, new Intent().putExtra("iMode", 1));
		// Nine digits fails the check when a code is requested.
		type(reg, R.id.PhoneEdit, "138000000");
		tap(reg.findViewById(R.id.Getcode));
		waitForToast(R.string.layout_toast_wrong_phone);
		getCode(reg, "13800000001");
		submit(reg, SMSSDK.lastCode("13800000001"), "abcdef", "abcdeg");
		waitForToast(R.string.layout_toast_wrong_two_psw);
		// A code other than the one SMSSDK.lastCode reports for the number is refused with the
		// register error.
		submit(reg, "0000", "abcdef", "abcdef");
		waitForToast(R.string.layout_toast_register_error);
		// The code is right now, but 13800000001 already has an account, so registering fails.
		submit(reg, SMSSDK.lastCode("13800000001"), "abcdef", "abcdef");
		waitForToast(R.string.layout_toast_has_register);
		assertFalse(reg.isFinishing());
		assertEquals("the account keeps its password", MD5Util.getMD5String(MD5Util.getMD5String("123456")),
				server.account("13800000001").getString("password"));
	}

	@Test
	public void resetPasswordLogsInWithTheNewOneOnly() {
		LoginActivity login = loginScreen();
		tap(login.findViewById(R.id.ForgetPsw));
		RegisterActivity reg = next(login, RegisterActivity.class);
		// ForgetPsw reuses the register screen in mode 2, the reset mode.
		assertEquals(2, reg.getIntent().getIntExtra("iMode", 0));
		getCode(reg, "13800000001");
		submit(reg, SMSSDK.lastCode("13800000001"), "654321", "654321");
		waitForToast(R.string.layout_toast_reset_psw_done);
		returnResult(reg, login);
		waitFor("logged in", login::isFinishing);
		assertEquals("Lily", app().getUserJson().nickName);
		// loginAs reports the server's errorCode, and any non-zero value means the old password
		// was refused.
		assertNotEquals("the old password fails", 0, loginAs("13800000001", "123456").errorCode);
	}

	@Test
	public void userInfoShowsTheAccountAndChangesNicknameAndAge() {
		loginAs("13800000001", "123456");
		UserInfoActivity info = open(UserInfoActivity.class, new Intent());
		ListView list = info.findViewById(R.id.UserInfoList);
		// Rows by position: 0 nickname, 1 age, 2 account, 3 phone; 4 opens the settings and 5 logs
		// out, as the later tests click them.
		assertEquals("Nickname: Lily", row(list, 0));
		assertEquals("Age: 8", row(list, 1));
		assertEquals("Account: ", row(list, 2));
		assertEquals("Phone: 13800000001", row(list, 3));
		Dialog input = inputDialog(list, 0);
		answer(input, "");
		waitForToast(R.string.layout_toast_user_nickname_cannot_empty);
		answer(input, "Lulu");
		// The server is checked before the row because the row changes only after the update is
		// answered.
		waitFor("nickname saved", () -> "Lulu".equals(server.account("13800000001").getString("nickName")));
		waitFor("nickname row", () -> row(list, 0).equals("Nickname: Lulu"));
		input = inputDialog(list, 1);
		answer(input, "");
		waitForToast(R.string.layout_toast_no_old);
		answer(input, "9");
		waitFor("age saved", () -> server.account("13800000001").getIntValue("age") == 9);
		waitFor("age row", () -> row(list, 1).equals("Age: 9"));
		// From here on, requests under user/update/ fail, so the age change must be refused and
		// the row and the app's copy must keep the last saved value, 9.
		server.setFail("user/update/");
		answer(inputDialog(list, 1), "10");
		waitForToast(R.string.layout_toast_no_net);
		assertEquals("Age: 9", row(list, 1));
		assertEquals(9, app().getUserJson().age);
	}

	@Test
	public void phoneChangesWithACodeButNotToTheSameOrATakenNumber() {
		loginAs("13800000001", "123456");
		UserInfoActivity info = open(UserInfoActivity.class, new Intent());
		ListView list = info.findViewById(R.id.UserInfoList);
		// The same input dialog first takes the new number and, once the code is sent, takes the
		// code for it.
		Dialog input = inputDialog(list, 3);
		answer(input, "13800000001");
		waitForToast(R.string.layout_toast_same_phone);
		answer(input, "13900000002");
		waitForToast(R.string.layout_toast_code_send);
		// 13900000002 belongs to another account; that clash shows only after its code is entered,
		// and the dialog then asks for a number again.
		answer(input, SMSSDK.lastCode("13900000002"));
		waitForToast(R.string.layout_toast_has_register);
		answer(input, "13700000005");
		waitForToast(R.string.layout_toast_code_send);
		answer(input, "0000");
		waitForToast(R.string.layout_toast_wrong_code);
		answer(input, SMSSDK.lastCode("13700000005"));
		waitForToast(R.string.layout_toast_reset_done);
		// The account is renamed rather than recreated, so it keeps its nickname Lily under the
		// new number.
		assertEquals("Lily", server.account("13700000005").getString("nickName"));
		assertEquals("13700000005", app().getUserJson().userName);
		assertEquals("Phone: 13700000005", row(list, 3));
		input = inputDialog(list, 3);
		answer(input, "13600000006");
		waitForToast(R.string.layout_toast_code_send);
		// The failure is set after the code is sent, so only the rename request fails, and the app
		// must keep the old userName.
		server.setFail("user/resetusername/");
		answer(input, SMSSDK.lastCode("13600000006"));
		waitForToast(R.string.layout_toast_reset_error);
		assertEquals("13700000005", app().getUserJson().userName);
	}

	@Test
	public void chosenFaceIsPostedAndShownInTheArcMenu() {
		// With the account saved in the preferences, startApp logs in by itself, so item 4 of the
		// arc menu opens UserInfoActivity without asking first.
		saveAccount("13900000002", "123456");
		MainSceneActivity main = startApp();
		arcItem(main, 4);
		UserInfoActivity info = next(main, UserInfoActivity.class);
		tap(info.findViewById(R.id.face_image));
		FaceSelectActivity faces = next(info, FaceSelectActivity.class);
		GridView grid = faces.findViewById(R.id.facegridview);
		// Position 1 is the second face: headIndex 1 is posted and drawable face2 is shown, and
		// the screen finishes without further input.
		grid.performItemClick(null, 1, 1);
		assertTrue(faces.isFinishing());
		returnResult(faces, info);
		waitFor("headIndex saved", () -> server.account("13900000002").getIntValue("headIndex") == 1);
		assertEquals(R.drawable.face2, face(info.findViewById(R.id.face_image)));
		waitFor("arc menu face", () -> face(main.findViewById(R.id.control_hint)) == R.drawable.face2);
		assertEquals(1, app().getUserJson().headIndex);
	}

	@Test
	public void soundSwitchFlipsAndIsSaved() {
		loginAs("13800000001", "123456");
		UserInfoActivity info = open(UserInfoActivity.class, new Intent());
		clickRow(info.findViewById(R.id.UserInfoList), 4);
		UserSetActivity set = next(info, UserSetActivity.class);
		ListView list = set.findViewById(R.id.SettingInfoList);
		// Row 0 of the settings list is built straight from the adapter; its label is checked to
		// confirm it is the sound row before its switch is tapped.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(string(R.string.layout_title_sound), ((TextView) row.findViewById(R.id.ItemText)).getText().toString());
		tap(row.findViewById(R.id.TrunOnSound));
		assertFalse(AppApplication.bTurnOnSoundTip);
		// The preference defaults to true here, so reading false proves the tap wrote it.
		assertFalse(prefs().getBoolean("sound", true));
	}

	@Test
	public void logOutClearsTheAccountAndTheTeachersScenes() {
		saveAccount("13900000002", "123456");
		MainSceneActivity main = startApp();
		// The id is read now because getUserJson is null after the log-out.
		int id = app().getUserJson().id;
		arcItem(main, 4);
		UserInfoActivity info = next(main, UserInfoActivity.class);
		clickRow(info.findViewById(R.id.UserInfoList), 5);
		// In this dialog the negative button is the one that confirms the log-out.
		click(waitForDialog(R.string.layout_dialog_msg_logout), R.id.negativeButton);
		assertTrue(info.isFinishing());
		assertNull(app().getUserJson());
		assertEquals("", prefs().getString("userName", ""));
		assertEquals(2, app().MainSceneList.size());
		assertFalse(app().bIsTeacher);
		// The server ends the session only if the posted userId matches the one the session
		// belongs to, so this also checks that the app sent the right id.
		waitFor("logout posted", () -> !server.hasSession(id));
		waitFor("arc menu face", () -> face(main.findViewById(R.id.control_hint)) == R.drawable.person);
	}

	@Test
	public void nextStartLogsInWithTheAccountSavedByTheLogin() {
		// The log-in saves the account to the preferences; clearing the app's user then leaves
		// those saved values as the only way the next start can log in.
		logIn(loginScreen(), "13800000001", "123456");
		app().setUserJson(null);
		startApp();
		assertEquals("Lily", app().getUserJson().nickName);
	}

	/** The log-in screen as the tip opens it, over the scene list the start loaded. */
	private static LoginActivity loginScreen() {
		// The screen is opened directly rather than through a start, so the scene list is first
		// given an empty value.
		app().MainSceneList = new ArrayList<>();
		return open(LoginActivity.class, new Intent());
	}

	private void logIn(LoginActivity login, String phone, String password) {
		type(login, R.id.PhoneEdit, phone);
		type(login, R.id.PasswordEdit, password);
		tap(login.findViewById(R.id.Login));
		// This wait ends only when the screen finishes, which is what a successful log-in does.
		waitFor("logged in", login::isFinishing);
	}

	private void getCode(RegisterActivity reg, String phone) {
		type(reg, R.id.PhoneEdit, phone);
		tap(reg.findViewById(R.id.Getcode));
		// Waiting for this toast means the code has been sent, so SMSSDK.lastCode can give it to
		// submit.
		waitForToast(R.string.layout_toast_code_send);
	}

	private void submit(RegisterActivity reg, String code, String password1, String password2) {
		type(reg, R.id.CodeEdit, code);
		type(reg, R.id.Password1Edit, password1);
		type(reg, R.id.Password2Edit, password2);
		// This does not wait; each caller waits for the toast or the finish that it expects.
		tap(reg.findViewById(R.id.Register));
	}

	/** Hands the finished screen's result to the one that started it for a result. */
	private static void returnResult(Activity from, Activity to) {
		// Robolectric matches the request by the intent the caller started, so the finished
		// screen's own intent identifies the call; idling then runs what onActivityResult posted.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the child at the given index in the arc menu's item_layout, then idles the main
	 * looper so the screen or dialog it opens has appeared.
	 */
	private static void arcItem(MainSceneActivity main, int position) {
		((ViewGroup) main.findViewById(R.id.item_layout)).getChildAt(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog inputDialog(ListView list, int position) {
		clickRow(list, position);
		// Only an input dialog has an InfoEdit field, so the assertion fails if the row opened
		// some other dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing() && d.findViewById(R.id.InfoEdit) != null);
		return d;
	}

	/**
	 * Types into the dialog's field and confirms; it does not wait, so callers wait for the toast
	 * or change they expect.
	 */
	private void answer(Dialog input, String text) {
		((EditText) input.findViewById(R.id.InfoEdit)).setText(text);
		tap(input.findViewById(R.id.InfoOK));
	}

	private static void clickRow(ListView list, int position) {
		// A fresh row view is built for the click, and the position is passed as both position and
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String row(ListView list, int position) {
		// Builds a fresh row view from the adapter, so it reads the current data even when the
		// list has not been laid out again.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.ItemText)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static int face(ImageView image) {
		// Gives the resource id the drawable was loaded from, which can be compared with
		// R.drawable constants.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("share", Context.MODE_PRIVATE);
	}
}
