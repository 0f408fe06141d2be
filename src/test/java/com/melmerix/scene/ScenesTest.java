/*
 * Checks the main scene list, a sub-scene's models, the arc menu, the music controls, the intro
 * pager and the uncaught-exception handler, driving them with real touch events dispatched through
 * the activity window. startApp and the test server supply the scene data: Toy Town first with
 * Workshop and a second icon, then Harbour with one. The helpers wait on asynchronous work:
 * firstRow for list rows, openMenu for the menu to show, loading for new image threads to end.
 * menuScreens taps each of the five arc items and records icon, target screen and iTypeInfo.
 * Server paths are failed with setFail to reach error dialogs, whose negativeButton retries.
 */
package com.melmerix.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melmerix.AppTestBase;
import com.melmerix.Json.MainSceneJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Json.SubSenceJson;
import com.melmerix.adapter.MainScenelistAdapter;
import com.melmerix.adapter.SubScenelistAdapter;
import com.melmerix.bean.SceneBntsInfo;
import com.melmerix.hibot.IntroductionActivity;
import com.melmerix.hibot.R;
import com.melmerix.hibot.StartActivity;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.userinfo.UserInfoActivity;
import com.melmerix.usermodel.PersonalActivity;
import com.melmerix.usermodel.UserModelListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The main scene, its sub-scenes, the arc menu, the intro pages and the crash handler. */
public class ScenesTest extends AppTestBase {

	/** A finger put on the view's centre, moved by dx, and lifted, through the activity's window. */
	static void touch(Activity activity, View view, int dx) {
		// Window coordinates send the events through the whole view hierarchy as a finger would,
		// starting at the view's centre.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// With dx 0 only DOWN and UP go out, a tap; otherwise two MOVE steps at half and full dx
		// make a horizontal swipe, e.g. dx -150 lifts 150 px left of centre, with events 30 ms
		// apart.
		if (dx != 0) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	static int drawn(Drawable d) {
		// The resource a drawable was inflated from, so icons are compared by resource id rather
		// than by pixels.
		return shadowOf(d).getCreatedFromResId();
	}

	static ViewGroup firstRow(Activity activity, int listId) {
		ViewGroup list = activity.findViewById(listId);
		// Waits for the adapter to lay out at least one row; child 0 is the first row on screen.
		waitFor("the first row", () -> list.getChildCount() > 0);
		return (ViewGroup) list.getChildAt(0);
	}

	static ViewGroup openMenu(Activity activity) {
		ViewGroup items = activity.findViewById(R.id.item_layout);
		// A tap on the control hint opens the arc menu, and the items container turning VISIBLE
		// marks it open.
		touch(activity, activity.findViewById(R.id.control_hint), 0);
		waitFor("the open arc menu", () -> items.getVisibility() == View.VISIBLE);
		return items;
	}

	static Bitmap image(View view) {
		Drawable d = ((ImageView) view).getDrawable();
		// null while no image is set; the Bitmap otherwise, which tests compare by identity.
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	/** Runs the action, waits for the image threads it starts (the scene image loader's), then for their callbacks. */
	static void loading(Runnable action) {
		// Snapshots the threads first, then keeps only new threads with the default "Thread-"
		// name; a new thread that ends before the second snapshot is simply not waited for.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		action.run();
		List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
		started.removeIf(t -> before.contains(t) || !t.getName().startsWith("Thread-"));
		waitFor("the images", () -> started.stream().noneMatch(Thread::isAlive));
	}

	/** Taps each arc menu item in turn: its icon, the screen it opens and that screen's iTypeInfo. */
	List<String> menuScreens(Activity activity) {
		List<String> screens = new ArrayList<>();
		// The menu is reopened for each of the five items, and the record reads e.g. "favorite
		// UserModelListActivity 0": the icon's resource entry name, the class name with its
		// package stripped by the regex, and iTypeInfo when present.
		for (int i = 0; i < 5; i++) {
			ImageView item = (ImageView) openMenu(activity).getChildAt(i);
			// The 1000 given to tap keeps the items' shared 1 s guard.
			tap("arc menu item", 1000, () -> touch(activity, item, 0));
			Intent[] started = new Intent[1];
			waitFor("item " + i, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
			screens.add(app().getResources().getResourceEntryName(drawn(item.getDrawable())) + " "
					+ started[0].getComponent().getClassName().replaceAll(".*\\.", "")
					+ (started[0].hasExtra("iTypeInfo") ? " " + started[0].getIntExtra("iTypeInfo", -1) : ""));
		}
		return screens;
	}

	/** Starts the app and taps the Workshop icon of Toy Town. */
	static SubSceneActivity openWorkshop() {
		MainSceneActivity main = startApp();
		// Child 0 of a row is its background, so child 1 is Workshop.
		touch(main, firstRow(main, R.id.MainSceneListView).getChildAt(1), 0);
		return next(main, SubSceneActivity.class);
	}

	@Test
	public void mainSceneShowsItsScenesAndAnIconOpensItsSubScene() {
		MainSceneActivity main = startApp();
		ViewGroup list = main.findViewById(R.id.MainSceneListView);
		ViewGroup toyTown = firstRow(main, R.id.MainSceneListView);
		assertEquals("background and 2 icons", 3, toyTown.getChildCount());
		int height = toyTown.getChildAt(0).getHeight();
		ImageView workshop = (ImageView) toyTown.getChildAt(1), garage = (ImageView) toyTown.getChildAt(2);
		// Icons sit at percentages of the list width and the background height; with a 480 px wide
		// list Workshop's left is 15 * 480 / 100 = 72, multiplying before dividing so the fraction
		// is not truncated to 0.
		assertEquals(15 * list.getWidth() / 100, workshop.getLeft());
		assertEquals(30 * height / 100, workshop.getTop());
		assertEquals(60 * list.getWidth() / 100, garage.getLeft());
		assertEquals(55 * height / 100, garage.getTop());
		waitFor("the scene images", () -> workshop.getDrawable() != null && garage.getDrawable() != null);

		// The tap shows a tip dialog with the scene's description while the sub-scene data loads;
		// by the time next(...) returns, the progress is 100 and the tip is closed.
		touch(main, workshop, 0);
		assertTrue(main.TipDialog.isShowing());
		assertTrue(main.TextDescription.getText().toString().contains("Toy Town"));
		SubSceneActivity sub = next(main, SubSceneActivity.class);
		@SuppressWarnings("unchecked")
		List<SubSenceJson> subScenes = (List<SubSenceJson>) sub.getIntent().getSerializableExtra("OneSubSceneListobj");
		assertEquals("Workshop", subScenes.get(0).name);
		assertEquals(100, main.DownloadImageProgress.getProgress());
		assertFalse(main.TipDialog.isShowing());
		assertTrue("Toy Town's sound (version 1)", shadowOf(main.sp).wasResourcePlayed(R.raw.cartoon));

		// Swiping the list 150 px left brings in Harbour, whose row has one icon and is read as
		// the last child.
		touch(main, list, -150);
		waitFor("Harbour beside Toy Town", () -> ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildCount() == 2);
		View dock = ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(1);
		assertEquals(40 * list.getWidth() / 100, dock.getLeft());
	}

	@Test
	public void soundButtonScreenAndSoundBroadcastPauseAndResumeTheMusic() throws Exception {
		MainSceneActivity main = startApp();
		// mediaPlayer is read from the activity by reflection.
		MediaPlayer music = ReflectionHelpers.getField(main, "mediaPlayer");
		View button = main.findViewById(R.id.Sound);
		assertTrue(music.isPlaying());
		// The button background flips with the music: sound_on while paused, sound_off while
		// playing; the app's sound broadcast resumes play.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor("paused with the screen", () -> !music.isPlaying());
		assertEquals(R.drawable.sound_on, drawn(button.getBackground()));
		app().sendBroadcast(new Intent("com.melmerix.sound"));
		waitFor("resumed by the broadcast", music::isPlaying);
		assertEquals(R.drawable.sound_off, drawn(button.getBackground()));

		tap(button);
		assertFalse(music.isPlaying());
		assertEquals(R.drawable.sound_on, drawn(button.getBackground()));
		// A pause by the user must survive screen-off and user-present broadcasts; the always-true
		// waitFor is a pass through the waiting loop before the check.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitFor("broadcasts", () -> true);
		assertFalse("paused by the user, it stays paused", music.isPlaying());
		tap(button); // the button ignores a second tap within 1 s of wall-clock time
		assertTrue(music.isPlaying());
		assertEquals(R.drawable.sound_off, drawn(button.getBackground()));
	}

	@Test
	public void arcMenuAsksAGuestToLogInAndClosesOnATouchElsewhere() {
		MainSceneActivity main = startApp();
		// With no saved account the hint shows the person icon.
		assertEquals(R.drawable.person, drawn(((ImageView) main.findViewById(R.id.control_hint)).getDrawable()));
		ViewGroup items = openMenu(main);
		assertEquals(5, items.getChildCount());
		// Item 3 opens the printer list, which needs a log-in: a guest gets the not-logged-in
		// dialog, nothing starts and the menu hides.
		touch(main, items.getChildAt(3), 0);
		waitForDialog(R.string.layout_dialog_msg_not_login).dismiss();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.INVISIBLE, items.getVisibility());

		openMenu(main);
		// A touch on the list outside the menu closes it.
		touch(main, main.findViewById(R.id.MainSceneListView), 0);
		waitFor("the closed menu", () -> items.getVisibility() != View.VISIBLE);
	}

	@Test
	public void arcMenuItemsOpenTheUsersScreens() throws Exception {
		saveAccount("13800000001", "123456");
		MainSceneActivity main = startApp();
		assertEquals("headIndex 1", R.drawable.face2, drawn(((ImageView) main.findViewById(R.id.control_hint)).getDrawable()));
		// The items open, in order, the personal screen, the model list twice, told apart by
		// iTypeInfo 0 and 1, the printer list with showType 0, and the user info screen.
		Class<?>[] screens = {PersonalActivity.class, UserModelListActivity.class, UserModelListActivity.class,
				PinterListActivity.class, UserInfoActivity.class};
		Intent[] started = new Intent[5];
		for (int i = 0; i < 5; i++) {
			int item = i;
			// the items share one guard: they ignore a tap within 1 s (wall clock) of the last one
			tap("arc menu item", 1000, () -> touch(main, openMenu(main).getChildAt(item), 0));
			waitFor("item " + i, () -> (started[item] = shadowOf(main).getNextStartedActivity()) != null);
			assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
		}
		assertEquals(0, started[1].getIntExtra("iTypeInfo", -1));
		assertEquals(1, started[2].getIntExtra("iTypeInfo", -1));
		assertEquals(0, started[3].getIntExtra("showType", -1));
	}

	@Test
	public void arcMenuIconsMatchTheScreensTheyOpen() {
		saveAccount("13800000001", "123456");
		List<String> screens = Arrays.asList("make PersonalActivity", "favorite UserModelListActivity 0",
				"mymodel UserModelListActivity 1", "printer PinterListActivity", "personal UserInfoActivity");
		MainSceneActivity main = startApp();
		assertEquals(screens, menuScreens(main));
		touch(main, firstRow(main, R.id.MainSceneListView).getChildAt(1), 0);
		// The sub-scene's arc menu must match the main scene's item by item.
		assertEquals(screens, menuScreens(next(main, SubSceneActivity.class)));
	}

	@Test
	public void backKeyAsksBeforeLeavingTheMainScene() {
		MainSceneActivity main = startApp();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back asks before leaving, and clicking negativeButton does not finish the activity.
		Dialog dialog = waitForDialog(R.string.layout_dialog_msg_exit);
		assertFalse(main.isFinishing());
		click(dialog, R.id.negativeButton);
		assertFalse(main.isFinishing());
	}

	@Test
	public void mainSceneOpenedWithoutScenesPausesItsMusicAndShowsTheScenesOfALogIn() {
		startApp();
		// The scenes are copied so they can be restored after the list is emptied for the second
		// activity.
		List<MainSceneJson> scenes = new ArrayList<>(app().MainSceneList);
		app().MainSceneList.clear();
		// A second main scene built with no scenes still pauses its music when the screen turns
		// off.
		MainSceneActivity main = Robolectric.buildActivity(MainSceneActivity.class).setup().get();
		MediaPlayer music = ReflectionHelpers.getField(main, "mediaPlayer");
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor("paused with the screen", () -> !music.isPlaying());
		assertEquals(R.drawable.sound_on, drawn(main.findViewById(R.id.Sound).getBackground()));

		app().MainSceneList.addAll(scenes);
		// Restoring the scenes and sending the log-in broadcast fills the rows.
		app().sendBroadcast(new Intent("com.melmerix.login"));
		firstRow(main, R.id.MainSceneListView);
	}

	@Test
	public void recycledRowsShowTheirOwnButtonsAndImages() {
		MainSceneActivity main = startApp();
		MainScenelistAdapter adapter = ReflectionHelpers.getField(main, "sencelistAdapter");
		ViewGroup list = main.findViewById(R.id.MainSceneListView);
		// Rebinding a recycled view to a row with a different icon count gives it its own
		// children: 3 for Toy Town from a Harbour view, then 2 for Harbour from that Toy Town
		// view.
		View harbour = adapter.getView(1, null, list);
		ViewGroup toyTown = (ViewGroup) adapter.getView(0, harbour, list);
		assertEquals("background and 2 icons", 3, toyTown.getChildCount());
		assertEquals("background and 1 icon", 2, ((ViewGroup) adapter.getView(1, toyTown, list)).getChildCount());

		// rows of one icon each, sized 300 x 200; a row is rebound while its images still load
		ArrayList<ArrayList<SceneBntsInfo>> icons = new ArrayList<>(Arrays.asList(
				new ArrayList<>(main.BntsInfoListOfAllScene.get(0).subList(0, 1)), main.BntsInfoListOfAllScene.get(1)));
		// Both adapters take the same image URLs and icon lists; SubScenelistAdapter's extra 1 is
		// passed as given.
		for (ArrayAdapter<String> a : Arrays.asList(new MainScenelistAdapter(main, main.SceneImageURLList, icons, 300, 200),
				new SubScenelistAdapter(main, main.SceneImageURLList, icons, 1, 300, 200))) {
			ViewGroup[] row = new ViewGroup[1];
			loading(() -> row[0] = (ViewGroup) a.getView(1, null, list));
			assertEquals(300, row[0].getChildAt(0).getLayoutParams().width);
			assertEquals(200, row[0].getChildAt(0).getLayoutParams().height);
			Bitmap back = image(row[0].getChildAt(0)), icon = image(row[0].getChildAt(1));
			assertTrue(back != null && icon != null);
			// Binding the row to 0 clears the old image at once, and binding back to 1 while loads
			// are still running must end on row 1's images: assertSame shows the same Bitmap
			// objects as before, not row 0's.
			loading(() -> {
				a.getView(0, row[0], list);
				assertNull("no old image while the new one loads", image(row[0].getChildAt(0)));
				a.getView(1, row[0], list);
			});
			assertSame(back, image(row[0].getChildAt(0)));
			assertSame(icon, image(row[0].getChildAt(1)));
		}
	}

	@Test
	public void subSceneShowsItsModelsAndAnEnabledModelOpensItsInfo() {
		SubSceneActivity sub = openWorkshop();
		ViewGroup workshop = firstRow(sub, R.id.SubSceneListView);
		int width = workshop.getChildAt(0).getWidth(), height = workshop.getChildAt(0).getHeight();
		ImageView robot = (ImageView) workshop.getChildAt(1), boat = (ImageView) workshop.getChildAt(2);
		// Robot sits at 20% of the background width and 40% of its height.
		assertEquals(20 * width / 100, robot.getLeft());
		assertEquals(40 * height / 100, robot.getTop());
		// An enabled model has no color filter, while the disabled Boat is grayed by one.
		assertNull(robot.getColorFilter());
		assertNotNull("the disabled model is grayed", boat.getColorFilter());
		waitFor("the model images", () -> robot.getDrawable() != null && boat.getDrawable() != null);

		// Tapping an enabled model fetches its info and starts the model info screen with it as a
		// serializable extra.
		touch(sub, robot, 0);
		Intent[] started = new Intent[1];
		waitFor("the model's info", () -> (started[0] = shadowOf(sub).getNextStartedActivity()) != null);
		assertEquals("com.melmerix.model.ModelInfoActivity", started[0].getComponent().getClassName());
		ModelInfosJson model = (ModelInfosJson) started[0].getSerializableExtra("modelInfosJson");
		assertEquals(101, model.index);
		assertEquals("Robot", model.name);

		// The back button finishes the sub-scene.
		sub.findViewById(R.id.back).performClick();
		assertTrue(sub.isFinishing());
	}

	@Test
	public void failedSubSceneListGivesItsDialogWhoseRetryLoadsIt() {
		MainSceneActivity main = startApp();
		// Failing the sub-scene path the Toy Town tap requests gives the get-data error dialog and
		// closes the tip; negativeButton retries once the failure is cleared.
		server.setFail("main/scene/11/");
		touch(main, firstRow(main, R.id.MainSceneListView).getChildAt(1), 0);
		Dialog dialog = waitForDialog(R.string.layout_dialog_msg_getdata_error);
		assertFalse(main.TipDialog.isShowing());
		server.setFail(null);
		click(dialog, R.id.negativeButton);
		next(main, SubSceneActivity.class);
	}

	@Test
	public void disabledModelGivesItsToastAndAFailedFetchItsDialog() {
		SubSceneActivity sub = openWorkshop();
		ViewGroup workshop = firstRow(sub, R.id.SubSceneListView);
		// The disabled model gives a toast and starts nothing.
		touch(sub, workshop.getChildAt(2), 0);
		waitForToast(R.string.layout_toast_model_get_fail);
		assertNull(shadowOf(sub).getNextStartedActivity());

		// A failed model fetch gives a dialog whose negativeButton retries it.
		server.setFail("main/model/");
		touch(sub, workshop.getChildAt(1), 0);
		Dialog dialog = waitForDialog(R.string.layout_dialog_msg_get_data_fail);
		server.setFail(null);
		click(dialog, R.id.negativeButton);
		waitFor("the model's info on retry", () -> shadowOf(sub).getNextStartedActivity() != null);
	}

	@Test
	public void introPagesThroughItsDotsAndEnjoyOpensTheMainScene() {
		IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
		ViewPager pager = intro.findViewById(R.id.view_pager);
		ViewGroup dots = intro.findViewById(R.id.ll);
		View enjoy = intro.findViewById(R.id.Enjoy);
		// Four pages: each 200 px left swipe turns one page, only the current page's dot is
		// enabled, and Enjoy shows only on the last page.
		for (int page = 0; page < 4; page++) {
			if (page > 0) {
				touch(intro, pager, -200);
				waitFor("page " + page, () -> true);
			}
			assertEquals(page, pager.getCurrentItem());
			for (int dot = 0; dot < 4; dot++) {
				assertEquals("dot " + dot + " on page " + page, dot == page, dots.getChildAt(dot).isEnabled());
			}
			assertEquals(page == 3 ? View.VISIBLE : View.GONE, enjoy.getVisibility());
		}
		// Enjoy starts the main scene and finishes the intro.
		enjoy.performClick();
		assertEquals(MainSceneActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void uncaughtExceptionGivesItsToastAndSchedulesTheStartAgain() throws Exception {
		MainSceneActivity main = startApp();
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("a crash in a test");
		});
		crash.setDaemon(true); // so is the toast thread it starts, which loops until the process ends
		crash.start();
		// join bounds the wait at 5 s; the uncaught-exception handler runs on the crashing thread.
		crash.join(5000);
		waitForToast(R.string.layout_toast_uncatch_error);
		// The handler schedules an alarm whose PendingIntent restarts StartActivity, finishes the
		// activity and kills the process, which Robolectric records instead of performing.
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
