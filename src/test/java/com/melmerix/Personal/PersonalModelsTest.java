package com.melmerix.Personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.AppTestBase;
import com.melmerix.Json.PersonalJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.model.ModelImageActivity;
import com.melmerix.scene.MainSceneActivity;
import com.melmerix.stub.PrinterStandIn;
import com.melmerix.usermodel.PersonalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PersonalModelsTest extends AppTestBase {
	static final String LILY = "13800000001", WANG = "13900000002";
	PrinterStandIn printer;
	MyModelActivity myModel;

	static PersonalActivity personalList(String user) {
		loginAs(user, "123456");
		PersonalActivity personal = open(PersonalActivity.class, new Intent());
		waitFor("the personal models", () -> personal.mInfolistAdapter.getCount() > 0);
		return personal;
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	MyModelActivity openMyModel(String user, int position) {
		PersonalActivity personal = personalList(user);
		tap(personal.findViewById(R.id.UserModelList), position);
		return myModel = next(personal, MyModelActivity.class);
	}

	static int row(MyPinterListActivity picker, String name) {
		int[] at = {-1};
		waitFor("row of " + name, () -> {
			for (int i = 0; i < picker.mPrinterListAdapter.getCount(); i++) {
				PrinterBean b = picker.mPrinterListAdapter.getItem(i);
				at[0] = b.getName().equals(name) && b.isbIsLocal() ? i : at[0];
			}
			return at[0] >= 0;
		});
		return at[0];
	}

	/** Lily's "Name tag" (201) from her personal list, on her printer HB3-0001 at 127.0.9.2. */
	MyMakeModelActivity myMakeModel() throws Exception {
		printer = printer("HB3-0001", "127.0.9.2");
		phoneOnWifi("HomeNet", "127.0.9.100"); // discovery goes to 127.0.9.255
		openMyModel(LILY, 0).findViewById(R.id.PrintModle).performClick();
		MyPinterListActivity picker = next(myModel, MyPinterListActivity.class);
		tap(picker.findViewById(R.id.Printerlist), row(picker, "HB3-0001"));
		return next(picker, MyMakeModelActivity.class);
	}

	static Dialog waitForDialogText(String message) {
		waitFor("dialog " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().equals(message));
		return ShadowDialog.getLatestDialog();
	}

	static void confirmPrint(MyMakeModelActivity make) {
		press(make.findViewById(R.id.PrintModel));
		click(waitForDialog(R.string.layout_dialog_msg_prepare_print), R.id.negativeButton);
	}

	@Test
	public void arcMenuOpensTheListOfMyPersonalModels() {
		saveAccount(LILY, "123456");
		MainSceneActivity main = startApp();
		((ViewGroup) main.findViewById(R.id.item_layout)).getChildAt(0).performClick();
		PersonalActivity personal = next(main, PersonalActivity.class);
		waitFor("the personal models", () -> personal.mInfolistAdapter.getCount() == 3);
		View first = row(personal.findViewById(R.id.UserModelList), 0);
		assertEquals("Name tag", text(first, R.id.ModleName));
		assertEquals("2024-05-12 09:30:00", text(first, R.id.ModleRemark));
	}

	@Test
	public void deleteAsksThenRemovesTheRowOrSaysItFailed() {
		PersonalActivity personal = personalList(LILY);
		ListView list = personal.findViewById(R.id.UserModelList);
		String ask = string(R.string.layout_dialog_msg_delete_user_model_1) + "Pen cup" + string(R.string.layout_dialog_msg_delete_user_model_2);

		server.setFail("user/personal/delete/");
		row(list, 1).findViewById(R.id.Delete).performClick();
		click(waitForDialogText(ask), R.id.negativeButton);
		waitForToast(R.string.layout_toast_delete_model_fail);
		assertEquals(3, personal.mInfolistAdapter.getCount());

		server.setFail(null);
		row(list, 1).findViewById(R.id.Delete).performClick();
		click(waitForDialogText(ask), R.id.negativeButton);
		waitForToast(R.string.layout_toast_delete_done);
		assertEquals(2, personal.mInfolistAdapter.getCount());
		assertEquals("Star", text(row(list, 1), R.id.ModleName));
	}

	@Test
	public void tappingARowOpensTheModelAndItsPicture() {
		MyModelActivity my = openMyModel(LILY, 1);
		assertEquals(202, ((PersonalJson) my.getIntent().getSerializableExtra("personalJson")).index);
		assertEquals("Pen cup", text(my.getWindow().getDecorView(), R.id.ModleName));
		ViewPager pager = my.findViewById(R.id.view_pager);
		assertEquals(1, pager.getAdapter().getCount());
		pager.getChildAt(0).findViewById(R.id.Modelimage).performClick();
		next(my, ModelImageActivity.class);
	}

	@Test
	public void printNeedsALogInAndAPrinterThenOpensMyPrinters() throws Exception {
		MyModelActivity wang = openMyModel(WANG, 0);
		press(wang.findViewById(R.id.PrintModle));
		waitForDialog(R.string.layout_dialog_msg_no_printer);

		app().setUserJson(null);
		press(wang.findViewById(R.id.PrintModle));
		waitForDialog(R.string.layout_dialog_msg_not_login);

		MyModelActivity lily = openMyModel(LILY, 2);
		lily.findViewById(R.id.PrintModle).performClick();
		Intent started = shadowOf(lily).getNextStartedActivity(); // job 5 follows it onto the screen
		assertEquals(MyPinterListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(203, ((PersonalJson) started.getSerializableExtra("personalJson")).index);
	}

	@Test
	public void myPrintersShowTheirStateLightTheLampAndOpenMyMakeModel() throws Exception {
		printer = printer("HB3-0001", "127.0.9.2");
		printer("HB3-0003", "127.0.9.3").setStatus(204);
		server.bindPrinter(LILY, "HB3-0003");
		phoneOnWifi("HomeNet", "127.0.9.100");
		openMyModel(LILY, 0).findViewById(R.id.PrintModle).performClick();
		MyPinterListActivity picker = next(myModel, MyPinterListActivity.class);
		ListView list = picker.findViewById(R.id.Printerlist);
		int idle = row(picker, "HB3-0001");
		PrinterBean idlePrinter = picker.mPrinterListAdapter.getItem(idle);
		assertEquals(string(R.string.layout_status_free), text(row(list, idle), R.id.PrinterStatus));

		row(list, idle).findViewById(R.id.TrunOnLamp).performClick();
		waitFor("the lamp", () -> printer.lampOn() && idlePrinter.isbTurnOnLamp());

		tap(list, row(picker, "HB3-0003"));
		waitForToast(R.string.layout_toast_printer_busy);

		tap(list, row(picker, "HB3-0001"));
		MyMakeModelActivity make = next(picker, MyMakeModelActivity.class);
		assertEquals(201, ((PersonalJson) make.getIntent().getSerializableExtra("personalJson")).index);
		assertEquals(1, ((PrinterJson) make.getIntent().getSerializableExtra("printerJson")).index);
	}

	@Test
	public void confirmingStartsThePrintOrSaysItFailed() throws Exception {
		MyMakeModelActivity make = myMakeModel();
		View screen = make.getWindow().getDecorView();
		assertEquals("Name tag", text(screen, R.id.ModleName));
		assertEquals("0" + string(R.string.layout_title_ledou_counts), text(screen, R.id.PriceText));
		assertEquals("CO-1", text(screen, R.id.tv_version));

		printer.setRefuseStart(true);
		confirmPrint(make);
		waitForToast(R.string.layout_toast_print_fail);
		assertTrue(server.starts().isEmpty());

		printer.setRefuseStart(false);
		confirmPrint(make);
		waitFor("the model screens to close", () -> make.isFinishing() && myModel.isFinishing());
		String text = printer.lastPrintText();
		assertTrue(text, text.contains("G92 Z0.5\\"));
		assertTrue(text, text.contains("M23 " + server.baseUrl() + "getinfo/?info=gcode/personal-201.gcode\n"));
		assertEquals(201, server.starts().get(0).getIntValue("modelId"));
	}
}
