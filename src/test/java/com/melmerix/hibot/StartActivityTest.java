/*
 * Checks the outcomes of StartActivity's start sequence. Each test first sets one condition: a
 * saved account, the connectivity manager's networks, or the inherited server's answers (stopped,
 * upgrade offered, empty or childless scenes). It then either runs the app to the main scene and
 * checks the scene list and user state, or builds StartActivity alone and waits for the dialog
 * that condition should bring up. The late-answer test also checks that no dialog follows once
 * StartActivity is destroyed.
 */
package com.melmerix.hibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.melmerix.AppTestBase;
import com.melmerix.Json.SystemJson;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.scene.MainSceneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StartActivityTest extends AppTestBase {

	@Test
	public void startReachesTheMainSceneWithTheServersScenes() {
		MainSceneActivity main = startApp();
		// Without a login, only the server's two public scenes are loaded, and no user is set.
		assertEquals(2, app().MainSceneList.size());
		assertEquals("Toy Town", app().MainSceneList.get(0).name);
		assertNull(app().getUserJson());
		waitFor("scene rows", () -> ((android.view.ViewGroup) main.findViewById(R.id.MainSceneListView)).getChildCount() > 0);
	}

	@Test
	public void savedAccountIsLoggedInOnTheWay() {
		saveAccount("13900000002", "123456");
		startApp();
		assertEquals("Mr Wang", app().getUserJson().nickName);
		// Logging in the saved teacher account adds a course scene, giving three scenes instead of
		// two.
		assertEquals("teacher's course scene is loaded too", 3, app().MainSceneList.size());
		assertEquals(true, app().bIsTeacher);
	}

	@Test
	public void phoneWithoutWifiStartsOnItsOtherNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the Wi-Fi network and makes an Ethernet connection the active one. The test
		// passes if the app still reaches the main scene.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		startApp();
	}

	@Test
	public void versionAnswerAfterTheStartIsClosedShowsNothing() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored before Retry, letting the retried version request go
		// out.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		Dialog noNetwork = waitForDialog(R.string.layout_dialog_msg_no_Net);
		shadowOf(cm).setActiveNetworkInfo(network);
		noNetwork.findViewById(R.id.negativeButton).performClick(); // Retry sends the version request
		c.destroy(); // and the user leaves before it is answered
		// The request still completes and fills systemJson on the destroyed activity.
		waitFor("the version answer", () -> c.get().systemJson != null);
		// a later answer on the same client: the first request has finished by then
		fetch("another version answer", SystemJson.class,
				h -> HttpUtil.get(app().getBaseUrl() + "main/system/upgrade/?bintype=ANDROID&devicetype=200", h));
		// The dialog shown last is still the no-network one, so neither version answer opened a
		// new dialog.
		assertSame(noNetwork, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noNetworkGivesItsDialog() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(StartActivity.class).setup();
		waitForDialog(R.string.layout_dialog_msg_no_Net);
	}

	@Test
	public void unreachableServerGivesTheNoVersionDialog() {
		// With the server stopped, the version request fails, which must lead to the no-version
		// dialog rather than the no-network one.
		server.stop();
		Robolectric.buildActivity(StartActivity.class).setup();
		waitForDialog(R.string.layout_dialog_msg_no_version);
	}

	@Test
	public void newerVersionGivesTheUpdateNotice() {
		server.setUpgrade("1.2.0", false);
		Robolectric.buildActivity(StartActivity.class).setup();
		View later = waitForDialog(R.string.layout_title_force_update).getWindow().getDecorView();
		assertEquals("A new version is available. Update now?", text(later, R.id.message));
		assertEquals(string(R.string.soft_update_later), text(later, R.id.negativeButton));
		server.setUpgrade("1.2.0", true);
		Robolectric.buildActivity(StartActivity.class).setup();
		View exit = waitForDialog(R.string.layout_title_update).getWindow().getDecorView();
		assertEquals("A required update is available. Update now.", text(exit, R.id.message));
		assertEquals(string(R.string.layout_dialog_btn_exit), text(exit, R.id.negativeButton));
	}

	@Test
	public void emptySceneListGivesTheCannotOpenDialog() {
		// A scene list with no entries stops the start with the cannot-open dialog, just as scenes
		// without sub-scenes do below.
		server.setEmptyScenes(true);
		Robolectric.buildActivity(StartActivity.class).setup();
		waitForDialog(R.string.layout_dialog_msg_cannot_open_app);
	}

	@Test
	public void scenesWithoutSubScenesGiveTheCannotOpenDialog() {
		scenesWithoutSubScenes();
		Robolectric.buildActivity(StartActivity.class).setup();
		waitForDialog(R.string.layout_dialog_msg_cannot_open_app);
	}
}
