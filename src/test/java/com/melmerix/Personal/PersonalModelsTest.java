/*
 * Robolectric tests of the personal-models flow: the list of a user's models, deleting one, its
 * detail screen, choosing a printer and starting a print. They log in against the local
 * CloudServer and reach printers listening on loopback addresses, with the phone's Wi-Fi set so
 * discovery finds them. Helpers build on each other: personalList logs in and opens the list,
 * openMyModel taps a row and keeps the detail screen in myModel, and myMakeModel starts a printer,
 * kept in printer, and picks it to reach the print screen.
 */
package com.melmerix.Personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PersonalModelsTest extends AppTestBase {
	/**
	 * Two accounts the server knows, both with password 123456; Lily's list has three models, 201
	 * to 203, and Wang has no printer.
	 */
	static final String LILY = "13800000001", WANG = "13900000002";
	PrinterStandIn printer;
	MyModelActivity myModel;

	/**
	 * Logs in over HTTP so the app holds the user, opens the list and waits until its adapter has
	 * rows, which arrive asynchronously.
	 */
	static PersonalActivity personalList(String user) {
		loginAs(user, "123456");
		PersonalActivity personal = open(PersonalActivity.class, new Intent());
		waitFor("the personal models", () -> personal.mInfolistAdapter.getCount() > 0);
		return personal;
	}

	/**
	 * A new row view built by the adapter, not the one on screen; the tests read its texts and
	 * click its buttons.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Sends the item click a user tap would, with the position also as the row id.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	MyModelActivity openMyModel(String user, int position) {
		PersonalActivity personal = personalList(user);
		tap(personal.findViewById(R.id.UserModelList), position);
		return myModel = next(personal, MyModelActivity.class);
	}

	/**
	 * Waits until discovery lists the named printer as local, checking all rows each pass; the
	 * last matching index wins.
	 */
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

	/**
	 * Like waitForDialog, but for a message built at run time, such as the delete question that
	 * wraps the model name.
	 */
	static Dialog waitForDialogText(String message) {
		waitFor("dialog " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().equals(message));
		return ShadowDialog.getLatestDialog();
	}

	/** As waitFor, but the main thread does not run meanwhile, so what other threads post stays queued. */
	static void waitOffMain(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A printer at the address that answers idle and OK, and drops the line once it has taken a print. */
	static ServerSocket printerDroppingTheLineAfterAStart(String ip) throws Exception {
		ServerSocket[] bound = new ServerSocket[1];
		// The previous printer on this address may still hold port 6565, so binding is retried
		// until it succeeds.
		waitOffMain("the port of the printer stopped before", () -> { // its accepting thread lets go of it
			try {
				return (bound[0] = new ServerSocket(6565, 50, InetAddress.getByName(ip))) != null;
			} catch (IOException e) {
				return false;
			}
		});
		ServerSocket server = bound[0];
		new Thread(() -> {
			try (Socket c = server.accept()) {
				byte[] buf = new byte[65536];
				// Every read gets the same idle, OK status; reads with commandType 5 are status
				// queries and keep the line open, and the first other read is taken as the start
				// text, answered, then the connection is closed by leaving the try block.
				for (int n; (n = c.getInputStream().read(buf)) > 0; ) {
					c.getOutputStream().write("{\"statusCode\":200,\"printProgress\":0,\"currentTemperature\":25,\"errorCode\":0}".getBytes());
					if (!new String(buf, 0, n).contains("\"commandType\":5")) {
						break; // not a query: the start text
					}
				}
			} catch (IOException e) {
				// closed at the end of the test
			}
		}).start();
		return server;
	}

	/**
	 * press retries until the dialog appears because the button ignores a second press within a
	 * second; in this dialog the negative button confirms.
	 */
	static void confirmPrint(MyMakeModelActivity make) {
		press(make.findViewById(R.id.PrintModel));
		click(waitForDialog(R.string.layout_dialog_msg_prepare_print), R.id.negativeButton);
	}

	@Test
	public void arcMenuOpensTheListOfMyPersonalModels() {
		saveAccount(LILY, "123456");
		// The saved account logs in on start; the first item of item_layout then opens the
		// personal list.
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

		// With the delete path failing, the row stays and a failure toast shows; once it works,
		// row 1 goes and Star moves up into it.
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

		View old = pager.getChildAt(0); // a new page list: the pager drops the old page
		my.ModelImageListView.set(0, my.getLayoutInflater().inflate(R.layout.model_image_item, null));
		pager.getAdapter().notifyDataSetChanged();
		assertNull(old.getParent());
	}

	@Test
	public void printNeedsALogInAndAPrinterThenOpensMyPrinters() throws Exception {
		MyModelActivity wang = openMyModel(WANG, 0);
		// Wang is logged in but has no printer, so a dialog says so; with the user cleared, the
		// same button asks for a log-in instead.
		press(wang.findViewById(R.id.PrintModle));
		waitForDialog(R.string.layout_dialog_msg_no_printer);

		app().setUserJson(null);
		press(wang.findViewById(R.id.PrintModle));
		waitForDialog(R.string.layout_dialog_msg_not_login);

		MyModelActivity lily = openMyModel(LILY, 2);
		// A first click on a new screen is not held back by the one-second guard, so no press loop
		// is needed.
		lily.findViewById(R.id.PrintModle).performClick();
		Intent started = shadowOf(lily).getNextStartedActivity();
		assertEquals(MyPinterListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(203, ((PersonalJson) started.getSerializableExtra("personalJson")).index);
	}

	@Test
	public void myPrintersShowTheirStateLightTheLampAndOpenMyMakeModel() throws Exception {
		printer = printer("HB3-0001", "127.0.9.2");
		// Status 204 shows as busy: tapping that row gives the busy toast instead of opening the
		// print screen.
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
		// The lamp counts as on only when the printer has it lit and the row's bean says so too.
		waitFor("the lamp", () -> printer.lampOn() && idlePrinter.isbTurnOnLamp());

		tap(list, row(picker, "HB3-0003"));
		waitForToast(R.string.layout_toast_printer_busy);

		tap(list, row(picker, "HB3-0001"));
		MyMakeModelActivity make = next(picker, MyMakeModelActivity.class);
		assertEquals(201, ((PersonalJson) make.getIntent().getSerializableExtra("personalJson")).index);
		assertEquals(1, ((PrinterJson) make.getIntent().getSerializableExtra("printerJson")).index);
	}

	@Test
	public void aRescanChangesTheRowsOnlyOnTheMainThreadAndKeepsTheTappedPrinter() throws Exception {
		printer("HB3-0001", "127.0.9.2");
		PrinterStandIn other = printer("HB3-0003", "127.0.9.3");
		other.setStatus(204);
		server.bindPrinter(LILY, "HB3-0003");
		phoneOnWifi("HomeNet", "127.0.9.100");
		openMyModel(LILY, 0).findViewById(R.id.PrintModle).performClick();
		MyPinterListActivity picker = next(myModel, MyPinterListActivity.class);
		ListView list = picker.findViewById(R.id.Printerlist);
		// Waits without running the main thread so the finished-scan message stays queued while
		// the list view's count is compared with the adapter's; equal counts mean the rows changed
		// only on the main thread.
		waitOffMain("the first scan", () -> picker.myHandler.hasMessages(1)); // 1: TYPE_Scan_Printer_Over
		assertEquals("rows the list view was told of", list.getCount(), list.getAdapter().getCount());

		int idle = row(picker, "HB3-0001");
		assertEquals(0, idle);
		PrinterBean otherRow = picker.mPrinterListAdapter.getItem(row(picker, "HB3-0003"));
		other.setStatus(200); // both idle: the next scan sorts HB3-0003 first
		// Waits until the next scan has updated HB3-0003 to idle and queued its result, still
		// without running the main thread.
		waitOffMain("that scan", () -> otherRow.getStatus() == 200 && picker.myHandler.hasMessages(1));
		tap(list, idle); // the row still shown; the re-sort comes before the printer's reply
		MyMakeModelActivity make = next(picker, MyMakeModelActivity.class);
		// The printer passed on must be the tapped HB3-0001, not whatever now sits in row 0.
		assertEquals("HB3-0001", ((PrinterBean) make.getIntent().getSerializableExtra("printerInfo")).getName());
	}

	@Test
	public void aPrinterDroppingTheLineAfterTakingThePrintStillHasItReported() throws Exception {
		MyMakeModelActivity make = myMakeModel();
		// This printer is stopped here, so it comes off the after-test list, and its address is
		// taken by a socket that closes the line after the start.
		printers.remove(printer);
		printer.stop();
		try (ServerSocket dropping = printerDroppingTheLineAfterAStart("127.0.9.2")) {
			confirmPrint(make);
			waitFor("the start reported", () -> !server.starts().isEmpty());
		}
		assertEquals(201, server.starts().get(0).getIntValue("modelId"));
	}

	@Test
	public void confirmingStartsThePrintOrSaysItFailed() throws Exception {
		MyMakeModelActivity make = myMakeModel();
		View screen = make.getWindow().getDecorView();
		assertEquals("Name tag", text(screen, R.id.ModleName));
		// A free model shows a price of 0 followed by the count label.
		assertEquals("0" + string(R.string.layout_title_ledou_counts), text(screen, R.id.PriceText));
		assertEquals("CO-1", text(screen, R.id.tv_version));

		// With the printer refusing the start, a failure toast shows and nothing reaches the
		// server's start list.
		printer.setRefuseStart(true);
		confirmPrint(make);
		waitForToast(R.string.layout_toast_print_fail);
		assertTrue(server.starts().isEmpty());

		printer.setRefuseStart(false);
		confirmPrint(make);
		// After a start both model screens close, the printer has received the print text with the
		// G-code URL on the server, and the server records model 201.
		waitFor("the model screens to close", () -> make.isFinishing() && myModel.isFinishing());
		String text = printer.lastPrintText();
		assertTrue(text, text.contains("G92 Z0.5\\"));
		assertTrue(text, text.contains("M23 " + server.baseUrl() + "getinfo/?info=gcode/personal-201.gcode\n"));
		assertEquals(201, server.starts().get(0).getIntValue("modelId"));
	}
}
