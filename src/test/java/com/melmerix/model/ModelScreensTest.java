/*
 * Tests ModelInfoActivity and the screens it leads to: the picture viewer, parts list,
 * related-model picker and printer picker. They also cover per-user favourite and praise marks and
 * the toasts for failed fetches. model(id) opens a new SubSceneActivity, asks it for a model and
 * follows the started intent to the details screen, so each call returns a fresh activity. The
 * small helpers read a view's text, visibility or background resource, tap views or list rows, and
 * read the next started intent. Login state and server behaviour are set through the inherited
 * helpers before the screens are opened.
 */
package com.melmerix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melmerix.AppTestBase;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.hibot.R;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.scene.SubSceneActivity;
import com.melmerix.userinfo.LoginActivity;

import org.junit.Test;

public class ModelScreensTest extends AppTestBase {

	/** Taps a model of the sub-scene, as its model buttons do, and follows to the details. */
	static ModelInfoActivity model(int id) {
		// A new SubSceneActivity on each call, so earlier details screens stay open;
		// failedFetchesGiveTheirToasts relies on this to hold two at once.
		SubSceneActivity sub = open(SubSceneActivity.class, new Intent());
		sub.GetModelInfo(id, true);
		return next(sub, ModelInfoActivity.class);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static int background(Activity a, int id) {
		// getCreatedFromResId returns the drawable resource the background was loaded from, so
		// tests can compare it with R.drawable ids such as star_sel.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps a row of the activity's model list once it shows. */
	static void tapRow(Activity a, int position) {
		ListView list = a.findViewById(R.id.UserModelList);
		// Rows appear asynchronously, so this waits until the list has more than position
		// children; tapping row 1 needs two.
		waitFor("row " + position, () -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static Intent started(Activity a, Class<?> expected) {
		// getNextStartedActivity removes the intent from the queue. If nothing was started, it
		// returns null and the next line throws, which fails the test.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void detailsShowNameCountsPicturesAndTheFittingButtons() {
		// Robot (101) offers its parts and related models but no Print button; Wheel (104) is the
		// reverse.
		ModelInfoActivity robot = model(101);
		assertEquals("Robot", text(robot, R.id.ModleName));
		assertEquals("5", text(robot, R.id.FavouriteTimes));
		assertEquals("12", text(robot, R.id.PraiseTimes));
		assertEquals(2, ((ViewPager) robot.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertTrue(shown(robot, R.id.ChildModel) && !shown(robot, R.id.PrintModle) && shown(robot, R.id.RelateModel));

		ModelInfoActivity wheel = model(104);
		assertTrue(!shown(wheel, R.id.ChildModel) && shown(wheel, R.id.PrintModle) && !shown(wheel, R.id.RelateModel));
	}

	@Test
	public void aModelRecordKeepsItsVersionNumber() {
		// The JSON number 2 is parsed into the version field and compared through String.valueOf.
		ModelInfosJson m = FastJsonTools.createJsonBean("{\"index\":104,\"name\":\"Wheel\",\"version\":2}", ModelInfosJson.class);
		assertEquals("2", String.valueOf(m.version));
	}

	@Test
	public void tappingAPictureOpensTheViewerThere() {
		ModelInfoActivity robot = model(101);
		ViewPager pager = robot.findViewById(R.id.view_pager);
		// The page tagged tvRecord1 is the second picture. Tapping it opens the viewer on that
		// page, so its counter reads 2/2.
		waitFor("second picture", () -> pager.findViewWithTag("tvRecord1") != null);
		pager.findViewWithTag("tvRecord1").performClick();
		ModelImageActivity viewer = next(robot, ModelImageActivity.class);
		assertEquals("2/2", text(viewer, R.id.Number));

		((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(0);
		assertEquals("1/2", text(viewer, R.id.Number));

		long now = SystemClock.uptimeMillis();
		// A single down event at (2, 2) is enough to close the viewer.
		viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void favouriteAndPraiseAreMarkedPerUser() {
		ModelInfoActivity robot = model(101);
		tap(robot, R.id.Favourite);
		// With no one logged in, Favourite shows the not-logged-in dialog and makes no change.
		waitForDialog(R.string.layout_dialog_msg_not_login);

		loginAs("13800000001", "123456");
		robot = model(101);
		tap(robot, R.id.Favourite);
		tap(robot, R.id.Praise);
		// Both taps count at once: favourites go from 5 to 6 and praises from 12 to 13.
		assertEquals(R.drawable.star_sel, background(robot, R.id.Favourite));
		assertEquals("6", text(robot, R.id.FavouriteTimes));
		assertEquals("13", text(robot, R.id.PraiseTimes));

		// A newly opened details screen shows the marks as selected, so they are stored per user,
		// not just on the first activity.
		ModelInfoActivity again = model(101);
		assertEquals(R.drawable.star_sel, background(again, R.id.Favourite));
		assertEquals(R.drawable.commend_sel, background(again, R.id.Praise));
		assertEquals("6", text(again, R.id.FavouriteTimes));

		// A second Praise tap withdraws the praise: the icon returns to commend_nor and the count
		// goes from 13 back to 12.
		tap(again, R.id.Praise);
		assertEquals(R.drawable.commend_nor, background(again, R.id.Praise));
		assertEquals("12", text(again, R.id.PraiseTimes));

		// A different user sees none of the first user's marks, but the counts are shared: 6
		// favourites and 12 praises.
		loginAs("13900000002", "123456");
		ModelInfoActivity other = model(101);
		assertEquals(R.drawable.star_nor, background(other, R.id.Favourite));
		assertEquals("6", text(other, R.id.FavouriteTimes));
		assertEquals("12", text(other, R.id.PraiseTimes));
	}

	@Test
	public void partsAreListedAndOpenTheirDetailsOrThePrinterPicker() {
		loginAs("13800000001", "123456");
		ModelInfoActivity robot = model(101);
		tap(robot, R.id.ChildModel);
		ChildModelListActivity parts = next(robot, ChildModelListActivity.class);
		ListView list = parts.findViewById(R.id.UserModelList);
		// Robot has two parts. PartsCount is the need-number label followed by the amount: 2 for
		// the Arm and 4 for the Wheel.
		waitFor("parts", () -> list.getChildCount() == 2);
		assertEquals("Arm", text(list.getChildAt(0), R.id.ModleName));
		assertEquals(string(R.string.layout_title_child_need_num) + "2", text(list.getChildAt(0), R.id.PartsCount));
		assertEquals(string(R.string.layout_title_child_need_num) + "4", text(list.getChildAt(1), R.id.PartsCount));

		tapRow(parts, 0);
		assertEquals("Arm", text(next(parts, ModelInfoActivity.class), R.id.ModleName));

		// Row 1 (Wheel) opens the printer picker with showType 1 and the Wheel's record instead of
		// its details.
		tapRow(parts, 1);
		Intent picker = started(parts, PinterListActivity.class);
		assertEquals(1, picker.getIntExtra("showType", 0));
		assertEquals("Wheel", ((ModelInfosJson) picker.getSerializableExtra("modelInfosJson")).name);

		ChildModelListActivity none = open(ChildModelListActivity.class, new Intent()); // no model: no rows
		assertEquals(0, ((ListView) none.findViewById(R.id.UserModelList)).getAdapter().getCount());
	}

	@Test
	public void aUserWithoutPrintersIsOfferedToAddOne() {
		// A newly added account has no printers bound.
		server.addAccount("13700000003", "123456");
		loginAs("13700000003", "123456");
		ModelInfoActivity robot = model(101);
		tap(robot, R.id.ChildModel);
		ChildModelListActivity parts = next(robot, ChildModelListActivity.class);
		tapRow(parts, 1);
		// Choosing the no-printer dialog's negative button opens the picker with showType 2, both
		// from a part row and from a model's Print button.
		click(waitForDialog(R.string.layout_dialog_msg_no_printer), R.id.negativeButton);
		assertEquals(2, started(parts, PinterListActivity.class).getIntExtra("showType", 0));

		ModelInfoActivity boat = model(106);
		tap(boat, R.id.PrintModle);
		click(waitForDialog(R.string.layout_dialog_msg_no_printer), R.id.negativeButton);
		assertEquals(2, started(boat, PinterListActivity.class).getIntExtra("showType", 0));
	}

	@Test
	public void relatedModelsArePickedAndShown() {
		ModelInfoActivity robot = model(101);
		tap(robot, R.id.RelateModel);
		Intent request = shadowOf(robot).peekNextStartedActivity();
		RelateModelActivity related = next(robot, RelateModelActivity.class);
		ListView list = related.findViewById(R.id.UserModelList);
		waitFor("related", () -> list.getChildCount() == 2);
		assertEquals("Boat", text(list.getChildAt(1), R.id.ModleName));

		tapRow(related, 0);
		// Picking row 0 finishes the picker with result code 1.
		waitFor("the pick", related::isFinishing);
		assertEquals(1, shadowOf(related).getResultCode());
		// Delivering that result switches the details screen to the picked Car, with its own
		// picture and buttons.
		shadowOf(robot).receiveResult(request, 1, shadowOf(related).getResultIntent());
		assertEquals("Car", text(robot, R.id.ModleName));
		assertEquals("the Car's one picture, the Robot's gone", 1, ((ViewPager) robot.findViewById(R.id.view_pager)).getChildCount());
		assertTrue(shown(robot, R.id.PrintModle) && shown(robot, R.id.RelateModel));
	}

	@Test
	public void printOpensThePickerAndWantsALogin() {
		ModelInfoActivity car = model(105);
		tap(car, R.id.PrintModle);
		// The positive button leads to LoginActivity. Its intent is kept so a login result can be
		// delivered to the first screen later.
		click(waitForDialog(R.string.layout_dialog_msg_not_login), R.id.positiveButton);
		Intent login = started(car, LoginActivity.class);
		loginAs("13800000001", "123456");
		ModelInfoActivity other = model(105);
		// The favourite is made on a second screen while logged in, and the test waits until the
		// server has stored it.
		tap(other, R.id.Favourite);
		waitFor("the mark", () -> server.markOf(1, 105).getIntValue("favorite") == 1);
		// Result code 2 from login makes the first screen reload the model, now showing the mark
		// and a favourite count of 4.
		shadowOf(car).receiveResult(login, 2, null);
		waitFor("the model again", () -> background(car, R.id.Favourite) == R.drawable.star_sel);
		assertEquals("4", text(car, R.id.FavouriteTimes));

		tap(other, R.id.PrintModle);
		Intent picker = started(other, PinterListActivity.class);
		// Once logged in, Print opens the picker directly, with showType 1 and model 105.
		assertEquals(1, picker.getIntExtra("showType", 0));
		assertEquals(105, ((ModelInfosJson) picker.getSerializableExtra("modelInfosJson")).index);
	}

	@Test
	public void aTeacherOutsideACourseCannotPrint() {
		// A teacher logged in through the full start is refused printing outside a course with a
		// toast.
		saveAccount("13900000002", "123456");
		startApp();
		tap(model(105), R.id.PrintModle);
		waitForToast(R.string.layout_toast_not_course);
	}

	@Test
	public void failedFetchesGiveTheirToasts() {
		loginAs("13800000001", "123456");
		// Two separate screens for the same model, so the same Parts tap can be tried once as a
		// toy and once as a course.
		ModelInfoActivity robot = model(101), course = model(101);
		// From here, requests to paths under main/model/ fail on the server.
		server.setFail("main/model/");
		tap(robot, R.id.ChildModel);
		waitForToast(R.string.layout_toast_get_toy_fail);

		app().bIsCousre = true; // as the main scene sets it for a course scene
		tap(course, R.id.ChildModel);
		waitForToast(R.string.layout_toast_get_course_fail);

		tap(robot, R.id.RelateModel);
		RelateModelActivity related = next(robot, RelateModelActivity.class);
		// The related list still opens, but tapping a row fails its fetch and shows the relate-toy
		// toast.
		tapRow(related, 0);
		waitForToast(R.string.layout_toast_get_relate_toy_fail);
	}
}
