/*
 * Drives the printer list screen under Robolectric against the test server and printers started
 * with printer(...), covering the rows, the control buttons and their commands, binding, renaming,
 * Z adjustment, deletion, the lamp and the error toasts. Each test logs in as USER through
 * list(...), opens the screen with a showType extra and then polls with waitFor, because rows
 * change only after scans and status refreshes finish. rows(...) reads each visible row as
 * "name|status|ring", so most checks are string prefixes. The helpers chain: control taps a row
 * through tapRow and waits for the activity's ButtonDialog, and command taps one of its buttons
 * and confirms the question that follows. Server failures are switched on per path with
 * server.setFail and off with null.
 */
package com.melmerix.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.adapter.PrinterListAdapter;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.stub.PrinterStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PrinterListTest extends PrinterTestBase {

	/**
	 * Puts the phone on an ordinary home network rather than a printer hotspot, so the screen
	 * scans for printers; findsPrintersAndShowsTheirState later switches to a hotspot name to
	 * reach the connect-to-printer toast.
	 */
	@Before
	public void phoneOnHomeWifi() {
		phoneOnWifi("HomeNet", "127.0.6.5"); // discovery broadcasts to 127.0.6.255
	}

	/**
	 * Logs in first so the screen has the account's bound printers; the tests open it with
	 * showType 0 for the user's printers and 2 for printers found on the network but not bound.
	 */
	PinterListActivity list(int showType) {
		loginAs(USER, "123456");
		return show(PinterListActivity.class, new Intent().putExtra("showType", showType));
	}

	/**
	 * Matches by prefix, so a check can name just the row, or the row and its status: "Desk
	 * printer|Idle" matches "Desk printer|Idle, ready to print|Idle".
	 */
	static void waitForRow(PinterListActivity a, String row) {
		waitFor("row " + row, () -> rows(a).stream().anyMatch(r -> r.startsWith(row)));
	}

	/**
	 * Searches only the child views the ListView has laid out, comparing the displayed name
	 * exactly, which is the nickname where one is set; the error lists the rows seen.
	 */
	static View rowView(PinterListActivity a, String name) {
		ListView list = a.findViewById(R.id.Printerlist);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.PrinterName)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(a));
	}

	/** Taps the printer's row (the screen ignores a second tap on a row within 2 s). */
	void tapRow(PinterListActivity a, String printerName) {
		// Looks up the printer's name, not its displayed nickname, in the activity's PrinterList;
		// the last match wins and pos stays -1 when nothing matches.
		int pos = -1;
		for (int i = 0; i < a.PrinterList.size(); i++) {
			pos = a.PrinterList.get(i).getName().equals(printerName) ? i : pos;
		}
		ListView list = a.findViewById(R.id.Printerlist);
		int p = pos;
		// The child index serves as both adapter position and id, and the 2000 given to tap
		// matches the 2 s guard on repeated row taps.
		tap("row " + p, 2000, () -> list.performItemClick(list.getChildAt(p), p, p));
	}

	/** Taps a bound printer and waits for its control buttons. */
	Dialog control(PinterListActivity a, String printerName) {
		tapRow(a, printerName);
		// Waits for the dialog to show because the screen reacts to the tap asynchronously;
		// callers here keep using the returned dialog after later control calls, relying on it
		// staying the same object.
		waitFor("control buttons", () -> a.ButtonDialog.isShowing());
		return a.ButtonDialog;
	}

	/** Taps a control button and confirms its question. */
	void command(Dialog buttons, int button, String question) {
		tap(buttons.findViewById(button));
		// In these question dialogs the confirming choice is the negativeButton.
		click(dialog(question), R.id.negativeButton);
	}

	/**
	 * A visible button's tag names the command it sends, such as "StartHeat" or "Pause"; null for
	 * a hidden button lets a test check that a status offers no command there.
	 */
	static String tag(Dialog d, int button) {
		View b = d.findViewById(button);
		return b.getVisibility() == View.VISIBLE ? (String) b.getTag() : null;
	}

	@Test
	public void findsPrintersAndShowsTheirState() throws Exception {
		// The first printer reports status 204 and progress 40, which its row is expected to show
		// as Printing and 40%.
		PrinterStandIn printing = printer("HB3-0001", "127.0.6.21");
		printing.setStatus(204);
		printing.setProgress(40);
		printer("HB3-0002", "127.0.6.22");
		// Two printers exist only on the server, 0008 set online and 0009 not, so their rows read
		// idle and offline with no printer answering for them locally.
		server.bindPrinter(USER, "HB3-0008");
		server.setOnline("HB3-0008", true);
		server.bindPrinter(USER, "HB3-0009");
		PinterListActivity a = list(0);
		waitForRow(a, "Desk printer|Printing|40%");
		waitForRow(a, "Hiibot_3-0008|Idle, ready to print|Idle");
		waitForRow(a, "Hiibot_3-0009|Printer offline|Offline");
		// Cuts each row down to its name before comparing the order.
		assertEquals("printers of one rank keep the account's order", List.of("Desk printer", "Hiibot_3-0008", "Hiibot_3-0009"),
				rows(a).stream().map(r -> r.substring(0, r.indexOf('|'))).collect(Collectors.toList()));
		// The lamp button is visible for the locally reachable 0001 and gone for the server-only
		// 0008.
		assertEquals(View.VISIBLE, rowView(a, "Desk printer").findViewById(R.id.TrunOnLamp).getVisibility());
		assertEquals(View.GONE, rowView(a, "Hiibot_3-0008").findViewById(R.id.TrunOnLamp).getVisibility());

		tap(a.findViewById(R.id.OtherPrinter));
		// The other-printers view holds only the found but unbound 0002.
		waitFor("other printers", () -> rows(a).equals(List.of("Hiibot_3-0002|Idle, ready to print|Idle")));
		printer("HB3-0003", "127.0.6.23");
		// A printer started after the first scan appears once Refresh is tapped.
		tap(a.findViewById(R.id.Refresh));
		waitForRow(a, "Hiibot_3-0003|Idle");

		phoneOnWifi("HiiBot-HB3-0004", "192.168.48.5"); // on a printer's hotspot
		tap(a.findViewById(R.id.Refresh));
		waitForToast(R.string.layout_toast_net_connect_to_printer);
	}

	@Test
	public void scanChangesTheRowsOnlyOnTheMainThread() throws Exception {
		printer("HB3-0002", "127.0.6.22");
		PinterListActivity a = list(2);
		waitForRow(a, "Hiibot_3-0002|Idle");
		a.bExit = true; // the screen's refresh thread ends: the test scans as it does
		// Waits up to 20 s for each of the screen's refresh threads to end, so the only scan
		// running is the one below.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PinterListActivity.RefreshPrinterStatusThread) {
				t.join(20000);
			}
		}
		// Restores the flag before the manual scan.
		a.bExit = false;
		printer("HB3-0003", "127.0.6.23");
		long end = System.currentTimeMillis() + 20000;
		// Scans off the main thread, repeating until the app's AllScanPrinterList holds 0003 or 20
		// s pass; the list is copied first because the scan may be changing it.
		Thread scan = new Thread(() -> {
			do {
				a.ScanlocalDevice();
			} while (new ArrayList<>(app().AllScanPrinterList).stream().noneMatch(p -> "HB3-0003".equals(p.getName()))
					&& System.currentTimeMillis() < end);
		});
		scan.start();
		scan.join(30000);
		// The scan thread has finished, yet PrinterList still has one entry: the new printer
		// reaches the rows only by way of the main thread.
		assertEquals("rows unchanged until the main thread runs", 1, a.PrinterList.size());
		// The row then appears once the main thread handles the update.
		waitForRow(a, "Hiibot_3-0003|Idle");
	}

	@Test
	public void reheatingRingShowsTheTemperaturePercentage() {
		// Builds the adapter directly with one local printer reheating at temperature 50, so the
		// ring is checked without the screen or a network.
		PrinterBean p = new PrinterBean();
		p.setName("HB3-0001");
		p.setNickName("Desk printer");
		p.setbIsLocal(true);
		p.setStatus(app().STATUS_REHEATING);
		p.setCurrentTemperature(50);
		// 160 goes to the adapter's constructor as given; only row 0 is inflated, into a plain
		// ListView.
		View ring = new PrinterListAdapter(app(), new ArrayList<>(List.of(p)), 160).getView(0, null, new ListView(app()))
				.findViewById(R.id.progressBar);
		// The ring's text and progress are fields read by reflection.
		assertEquals("50%", ReflectionHelpers.getField(ring, "text"));
		assertEquals(180, (int) ReflectionHelpers.getField(ring, "progress"));
	}

	@Test
	public void bindsAFoundPrinter() throws Exception {
		printer("HB3-0002", "127.0.6.22");
		printer("HB3-0003", "127.0.6.23");
		PinterListActivity a = list(2); // opens on Other printers
		waitForRow(a, "Hiibot_3-0002|Idle");
		// Tapping an unbound row asks whether to add it; the question ends with the row's display
		// name.
		tapRow(a, "HB3-0002");
		click(dialog(string(R.string.layout_dialog_msg_add_printer_1) + "Hiibot_3-0002"), R.id.negativeButton);
		waitForToast(R.string.layout_toast_add_printer_done);
		// Once bound, the screen shows the user's printers: Desk printer offline, as no printer
		// answers for it here, and the new one idle.
		waitForRow(a, "Desk printer|Printer offline");
		waitForRow(a, "Hiibot_3-0002|Idle, ready to print");
		// The fresh log-in in bound(...) reports the new binding with printer_id 1.
		assertEquals(1, bound("HB3-0002").printer_id);

		server.setFail("user/linkprinter/bind/"); // a later bind that fails is no success
		tap(a.findViewById(R.id.OtherPrinter));
		waitForRow(a, "Hiibot_3-0003|Idle");
		tapRow(a, "HB3-0003");
		click(dialog(string(R.string.layout_dialog_msg_add_printer_1) + "Hiibot_3-0003"), R.id.negativeButton);
		waitForToast(R.string.layout_toast_add_printer_error);
		// The failed bind leaves the view on other printers with 0003 still first.
		assertTrue(rows(a).get(0).startsWith("Hiibot_3-0003"));
	}

	@Test
	public void controlButtonsFollowTheStatusAndSendTheirCommands() throws Exception {
		PrinterStandIn p = printer("HB3-0001", "127.0.6.21");
		PinterListActivity a = list(0);
		waitForRow(a, "Desk printer|Idle");
		Dialog buttons = control(a, "HB3-0001");
		// The idle printer offers StartHeat on btn4 and nothing on btn5.
		assertEquals("StartHeat", tag(buttons, R.id.btn4));
		assertEquals(null, tag(buttons, R.id.btn5));
		command(buttons, R.id.btn4, string(R.string.layout_dialog_msg_start_heat));
		waitForRow(a, "Desk printer|" + string(R.string.layout_title_can_change) + "|100%"); // heated up: change filament

		// After heating, the reopened buttons offer StopHeat; buttons is the same dialog control
		// returns, so command keeps using it.
		assertEquals("StopHeat", tag(control(a, "HB3-0001"), R.id.btn4));
		command(buttons, R.id.btn4, string(R.string.layout_dialog_msg_stop));
		waitForRow(a, "Desk printer|Idle");

		// Status 204 makes the printer report printing, so the next control shows Pause on btn5.
		p.setStatus(204);
		control(a, "HB3-0001");
		assertEquals("Pause", tag(buttons, R.id.btn5));
		command(buttons, R.id.btn5, string(R.string.layout_dialog_msg_pause));
		waitForRow(a, "Desk printer|Paused");
		// The pause reached the printer, whose status moved from 204 to 205.
		assertEquals(205, p.status());

		assertEquals("Resume", tag(control(a, "HB3-0001"), R.id.btn5));
		command(buttons, R.id.btn5, string(R.string.layout_dialog_msg_resume));
		waitForRow(a, "Desk printer|Printing");

		assertEquals("Stop", tag(control(a, "HB3-0001"), R.id.btn4));
		// The question before stopping a print names the printer.
		command(buttons, R.id.btn4, string(R.string.layout_dialog_msg_stop_1) + "HB3-0001");
		waitForRow(a, "Desk printer|Idle");
	}

	@Test
	public void lampButtonTurnsTheLampOn() throws Exception {
		PrinterStandIn p = printer("HB3-0001", "127.0.6.21");
		PinterListActivity a = list(0);
		waitForRow(a, "Desk printer|Idle");
		tap(rowView(a, "Desk printer").findViewById(R.id.TrunOnLamp));
		// rowView is looked up again on each poll, as the list can rebuild its rows on refresh;
		// both the printer's lamp and the button background btn_lamp_sel must change.
		waitFor("lamp on", () -> p.lampOn() && shadowOf(rowView(a, "Desk printer").findViewById(R.id.TrunOnLamp).getBackground())
				.getCreatedFromResId() == R.drawable.btn_lamp_sel);
	}

	@Test
	public void renameSetsTheNickname() {
		// No printer is started here: the buttons still open for the bound Desk printer.
		PinterListActivity a = list(0);
		waitForRow(a, "Desk printer");
		tap(control(a, "HB3-0001").findViewById(R.id.btn1));
		Dialog input = ShadowDialog.getLatestDialog();
		// An empty nickname is refused with a toast, and the input dialog stays usable for the
		// second try.
		tap(input.findViewById(R.id.InfoOK));
		waitForToast(R.string.layout_toast_nickname_cannot_empty);
		((EditText) input.findViewById(R.id.InfoEdit)).setText("Kitchen");
		tap(input.findViewById(R.id.InfoOK));
		waitForToast(R.string.layout_toast_modify_done);
		// The row and a fresh log-in both show the new nickname.
		waitForRow(a, "Kitchen|");
		assertEquals("Kitchen", bound("HB3-0001").nickName);
	}

	@Test
	public void adjustZPostsTheChosenValue() {
		PinterListActivity a = list(0);
		waitForRow(a, "Desk printer");
		tap(control(a, "HB3-0001").findViewById(R.id.btn2));
		Dialog z = ShadowDialog.getLatestDialog();
		// When the dialog opens, it highlights the button of the current value.
		assertEquals(R.drawable.circle_sel, shadowOf(z.findViewById(R.id.bnt2).getBackground()).getCreatedFromResId()); // 0.2
		tap(z.findViewById(R.id.btnSubmit));
		waitForToast(R.string.layout_toast_modify_done);
		assertEquals("submit without a pick keeps the printer's own value", 0.2f, bound("HB3-0001").zvalue, 1e-6);
		// Clears recorded toasts so the next waitForToast cannot match the previous one.
		ShadowToast.reset();
		// Reopens through the existing ButtonDialog; the same Z dialog z comes back, so its
		// buttons are tapped directly.
		tap(a.ButtonDialog.findViewById(R.id.btn2));
		// bnt11 picks -0.1, as the assertion below shows.
		tap(z.findViewById(R.id.bnt11));
		tap(z.findViewById(R.id.btnSubmit));
		waitForToast(R.string.layout_toast_modify_done);
		assertEquals(-0.1f, bound("HB3-0001").zvalue, 1e-6);
		ShadowToast.reset();
		tap(a.ButtonDialog.findViewById(R.id.btn2)); // opens on the value just set
		tap(z.findViewById(R.id.btnSubmit));
		waitForToast(R.string.layout_toast_modify_done);
		assertEquals(-0.1f, bound("HB3-0001").zvalue, 1e-6);
	}

	@Test
	public void deleteUnbindsThePrinter() throws Exception {
		printer("HB3-0001", "127.0.6.21");
		PinterListActivity a = list(0);
		waitForRow(a, "Desk printer|Idle");
		// btn3 deletes; its question names the printer.
		tap(control(a, "HB3-0001").findViewById(R.id.btn3));
		click(dialog(string(R.string.layout_dialog_msg_delete_printer_1) + "HB3-0001"), R.id.negativeButton);
		waitForToast(R.string.layout_toast_delete_printer_done);
		// After unbinding, My printers is empty, the printer is listed among other printers again,
		// and a fresh log-in no longer reports it.
		waitFor("empty list", () -> rows(a).isEmpty());
		tap(a.findViewById(R.id.OtherPrinter));
		waitForRow(a, "Hiibot_3-0001|Idle");
		assertEquals(null, bound("HB3-0001"));
	}

	@Test
	public void addPrinterOpensWifiSetup() {
		PinterListActivity a = list(0);
		tap(a.findViewById(R.id.AddPrinter));
		// Tapping Add printer opens Wi-Fi setup on its select-printer step.
		WifiSetActivity w = next(a, WifiSetActivity.class);
		assertEquals(string(R.string.layout_title_select_printer), ((TextView) w.findViewById(R.id.WifiName)).getText().toString());
	}

	@Test
	public void errorsGiveTheirToasts() throws Exception {
		PrinterStandIn p = printer("HB3-0001", "127.0.6.21");
		printer("HB3-0002", "127.0.6.22");
		PinterListActivity a = list(0);
		waitForRow(a, "Desk printer|Idle");
		Dialog buttons = control(a, "HB3-0001");
		p.setStatus(204); // a print started meanwhile
		command(buttons, R.id.btn4, string(R.string.layout_dialog_msg_start_heat));
		// The start-heat command is refused as busy although the dialog offered it while the
		// printer was idle.
		waitForToast(R.string.layout_toast_printer_busy_cannot_heat);

		// With the printer stopped and dropped from the test's printer list, the next row tap
		// cannot reach it.
		p.stop();
		printers.remove(p);
		control(a, "HB3-0001");
		waitForToast(R.string.layout_toast_cannot_connect_printer);

		// The failing path acts as a prefix: rename, delete and the bind at user/linkprinter/bind/
		// all fail while it is set.
		server.setFail("user/linkprinter/");
		tap(buttons.findViewById(R.id.btn1));
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.InfoEdit)).setText("Kitchen");
		tap(input.findViewById(R.id.InfoOK));
		waitForToast(R.string.layout_toast_modify_error);
		server.setFail(null); // a rename that goes through, then a failing delete
		// Reuses both dialogs: the button dialog and the rename input dialog come back as the same
		// objects.
		tap(buttons.findViewById(R.id.btn1));
		((EditText) input.findViewById(R.id.InfoEdit)).setText("Kitchen");
		tap(input.findViewById(R.id.InfoOK));
		waitForToast(R.string.layout_toast_modify_done);
		server.setFail("user/linkprinter/");
		// Reopens the buttons before deleting.
		control(a, "HB3-0001");
		tap(buttons.findViewById(R.id.btn3));
		// dialog(...) matches text by containment, so the question's prefix alone finds it.
		click(dialog(string(R.string.layout_dialog_msg_delete_printer_1)), R.id.negativeButton);
		waitForToast(R.string.layout_toast_delete_printer_error);
		tap(a.findViewById(R.id.OtherPrinter));
		waitForRow(a, "Hiibot_3-0002");
		tapRow(a, "HB3-0002");
		click(dialog(string(R.string.layout_dialog_msg_add_printer_1)), R.id.negativeButton);
		waitForToast(R.string.layout_toast_add_printer_error);
		// The failed bind keeps 0002 at the top of the other-printers view.
		assertTrue(rows(a).get(0).startsWith("Hiibot_3-0002"));
	}
}
