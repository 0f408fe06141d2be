/*
 * Tests printing a model, from its details through the printer picker into MakeModelActivity and
 * on to a print started on a printer listening on a loopback address. makeModel() sets up printer
 * HB3-0001 and a Wi-Fi phone on the same 127.0.8.x network, logs in, taps Print on model 105 and
 * picks that printer. It leaves the details screen in info and the printer in printer for the test
 * to use. Other tests open the picker directly with picker(), tap rows by name and presence, and
 * drive the start through confirmPrint(). Each start error is provoked through the printer's
 * status, its refusal flag, a failing server path or a stopped printer.
 */
package com.melmerix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.melmerix.AppTestBase;
import com.melmerix.Json.GcodeFileJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.stub.PrinterStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrintModelTest extends AppTestBase {
	/**
	 * The account that makeModel logs in and that printers are bound to on the server.
	 */
	static final String LILY = "13800000001";
	/**
	 * The details screen opened by makeModel, kept so tests can check it closes after a print
	 * starts.
	 */
	ModelInfoActivity info;
	/**
	 * The printer created by makeModel. Tests change its status or refusal and read back what it
	 * was sent.
	 */
	PrinterStandIn printer;

	/** The model as the scene screens fetch it before they open its details. */
	static ModelInfosJson model(int id) {
		// GETs base URL + "main/model/<id>/" and parses the answer, so model(105) requests
		// ".../main/model/105/".
		return fetch("model " + id, ModelInfosJson.class, handler -> HttpUtil.get(app().getBaseUrl() + "main/model/" + id + "/", handler));
	}

	/** The picker as ModelInfoActivity and ChildModelListActivity open it for a model (destroyed after the test, ending its scan). */
	PinterListActivity picker(int modelId) {
		return show(PinterListActivity.class, new Intent().putExtra("showType", 1).putExtra("modelInfosJson", model(modelId)));
	}

	/** Taps the printer's row once the picker lists it (found on the network, unless offline). */
	static void tap(PinterListActivity picker, String name, boolean found) {
		// A one-element array, so the lambda can record the index it finds.
		int[] at = {-1};
		waitFor("row of " + name, () -> {
			for (int i = 0; i < picker.mPrinterListAdapter.getCount(); i++) {
				PrinterBean b = picker.mPrinterListAdapter.getItem(i);
				// A row matches on both name and whether it was found on the network. If several
				// match, the last one wins, and -1 remains when none does.
				at[0] = b.getName().equals(name) && b.isbIsLocal() == found ? i : at[0];
			}
			return at[0] >= 0;
		});
		ListView list = picker.findViewById(R.id.Printerlist);
		// getView with no view to reuse builds a fresh row, which is passed as the clicked view.
		list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
	}

	/** Model 105 (Car) from its details screen's Print button, on Lily's idle printer HB3-0001. */
	MakeModelActivity makeModel() throws Exception {
		printer = printer("HB3-0001", "127.0.8.2");
		phoneOnWifi("HomeNet", "127.0.8.100"); // discovery goes to 127.0.8.255
		loginAs(LILY, "123456");
		info = open(ModelInfoActivity.class, new Intent().putExtra("modelInfosJson", model(105)));
		info.findViewById(R.id.PrintModle).performClick();
		PinterListActivity picker = next(info, PinterListActivity.class);
		tap(picker, "HB3-0001", true);
		return next(picker, MakeModelActivity.class);
	}

	/** Presses Print until the app takes it, then confirms. */
	static void confirmPrint(MakeModelActivity make) {
		press(make.findViewById(R.id.PrintModel));
		click(waitForDialog(R.string.layout_dialog_msg_prepare_print), R.id.negativeButton);
	}

	@Test
	public void pickingAPrinterOpensMakeModelOrSaysWhyNot() throws Exception {
		// HB3-0003 is on the network but busy (204). HB3-0009 is bound to the account but has no
		// printer answering, so it is listed as not found.
		printer("HB3-0003", "127.0.8.3").setStatus(204);
		server.bindPrinter(LILY, "HB3-0003");
		server.bindPrinter(LILY, "HB3-0009");
		MakeModelActivity make = makeModel();
		Intent sent = make.getIntent();
		assertEquals("Car", text(make.getWindow().getDecorView(), R.id.ModleName));
		// The picker passes MakeModelActivity the printer record (index 1), the model's three
		// print files and the chosen printer's IP.
		assertEquals(1, ((PrinterJson) sent.getSerializableExtra("printerJson")).index);
		assertEquals(3, ((List<?>) sent.getSerializableExtra("GcodeListobj")).size());
		assertEquals("127.0.8.2", ((PrinterBean) sent.getSerializableExtra("printerInfo")).getIP());

		PinterListActivity picker = picker(102); // the Arm has no print file for this printer
		tap(picker, "HB3-0003", true);
		// Each row gives its own toast for the Arm: busy, offline, and, for the idle HB3-0001, no
		// print file.
		waitForToast(R.string.layout_toast_printer_busy);
		tap(picker, "HB3-0009", false);
		waitForToast(R.string.layout_toast_printer_outline);
		tap(picker, "HB3-0001", true);
		waitForToast(R.string.layout_toast_cannot_find_toy);
	}

	@Test
	public void sizeButtonsShowTheFilesAndATapSelectsOne() throws Exception {
		MakeModelActivity make = makeModel();
		ViewGroup sizes = make.findViewById(R.id.LinearLayout1);
		// One button per print file, from big to small. The first file's time (90 min) is shown at
		// first; tapping the small one shows 35 min and sets the rate to 50.
		assertEquals(3, sizes.getChildCount());
		assertEquals(string(R.string.layout_btn_size_big), ((Button) sizes.getChildAt(0)).getText().toString());
		assertEquals(string(R.string.layout_btn_size_mid), ((Button) sizes.getChildAt(1)).getText().toString());
		assertEquals(string(R.string.layout_btn_size_small), ((Button) sizes.getChildAt(2)).getText().toString());
		assertEquals("90" + string(R.string.layout_title_min), text(make.getWindow().getDecorView(), R.id.TimeText));

		sizes.getChildAt(2).performClick();
		assertEquals("35" + string(R.string.layout_title_min), text(make.getWindow().getDecorView(), R.id.TimeText));
		assertEquals(50, make.iSelectRate);
	}

	@Test
	public void colourDialogListsVersionsAndTheirColoursAndOkSetsThem() throws Exception {
		MakeModelActivity make = makeModel();
		// The first version, CO-1, is shown at first. The dialog lists two versions, and its
		// second row reads C02.
		assertEquals("CO-1", text(make.getWindow().getDecorView(), R.id.tv_version));
		make.findViewById(R.id.LinearLayout2).performClick();
		assertTrue(make.colorDialog.isShowing());
		ListView versions = make.colorDialog.findViewById(R.id.lv_version);
		ListView colours = make.colorDialog.findViewById(R.id.lv_color);
		assertEquals(2, versions.getAdapter().getCount());
		assertEquals("C02", text(versions.getAdapter().getView(1, null, versions), R.id.tv_version));

		// Selects version 2 by position, without a row view.
		versions.performItemClick(null, 1, 1);
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < colours.getAdapter().getCount(); i++) {
			// A colour counts as offered when its rv_all view is visible. For version 2 only index
			// 2, the blue, is.
			if (colours.getAdapter().getView(i, null, colours).findViewById(R.id.rv_all).getVisibility() == View.VISIBLE) {
				shown.add(i);
			}
		}
		assertEquals("only the blue of version 2", List.of(2), shown);
		// OK applies the choice: the label becomes CO-2 and the swatch the opaque colour
		// 0xFF1E88E5.
		make.colorDialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("CO-2", text(make.getWindow().getDecorView(), R.id.tv_version));
		assertEquals(0xFF1E88E5, ((ColorDrawable) make.findViewById(R.id.iv_color).getBackground()).getColor());
	}

	@Test
	public void confirmingStartsThePrintReportsItAndClosesTheModelScreens() throws Exception {
		MakeModelActivity make = makeModel();
		confirmPrint(make);
		// Starting the print closes both MakeModelActivity and the details screen it came from.
		waitFor("the model screens to close", () -> make.isFinishing() && info.isFinishing());
		String text = printer.lastPrintText();
		// The printer received the print text, with a literal backslash after G92 Z0.5 and an M23
		// line holding the server URL of the chosen file.
		assertTrue(text, text.contains("G92 Z0.5\\"));
		assertTrue(text, text.contains("M23 " + server.baseUrl() + "getinfo/?info=gcode/p1-m105-100.gcode\n"));
		// The printer now reports 204, the status the picker treats as busy.
		assertEquals(204, printer.status());

		PinterListActivity picker = picker(105);
		// A new picker shows the printer's live data, so its first row names the Car and ends with
		// "Printing Car".
		waitFor("realdata of the start", () -> picker.mPrinterListAdapter.getCount() > 0
				&& "Car".equals(picker.mPrinterListAdapter.getItem(0).getModelName()));
		ListView list = picker.findViewById(R.id.Printerlist);
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.PrinterStatus).endsWith("Printing Car"));
	}

	@Test
	public void startErrorsGiveTheirToasts() throws Exception {
		MakeModelActivity make = makeModel();
		// Each block provokes one error and checks its toast. A busy printer gives the working
		// toast; a refused start gives the print-failed toast.
		printer.setStatus(204);
		confirmPrint(make);
		waitForToast(R.string.layout_toast_printer_working);

		printer.setStatus(200);
		printer.setRefuseStart(true);
		confirmPrint(make);
		waitForToast(R.string.layout_toast_print_fail);

		// A failing getinfo/ gives the model-info toast; after that the server works again and the
		// printer is stopped, which gives cannot-connect.
		server.setFail("getinfo/");
		confirmPrint(make);
		waitForToast(R.string.layout_toast_get_model_info_fail);

		server.setFail(null);
		printers.remove(printer);
		printer.stop();
		confirmPrint(make);
		waitForToast(R.string.layout_toast_cannot_connect_printer);
		// None of these failed starts was reported to the server.
		assertTrue("nothing was reported", server.starts().isEmpty());
	}

	@Test
	public void aPrinterThatDropsTheConnectionIsReportedNotConnected() throws Exception {
		MakeModelActivity make = makeModel();
		make.selectPrinterIP = "127.0.8.4"; // a printer there answers the status query as idle, then hangs up
		try (ServerSocket dropping = new ServerSocket()) {
			dropping.setReuseAddress(true);
			dropping.bind(new InetSocketAddress("127.0.8.4", 6565));
			Thread t = new Thread(() -> {
				// Accepts a single connection, reads the request, answers with an idle status,
				// then closes the socket on leaving the try block.
				try (Socket s = dropping.accept()) {
					s.getInputStream().read(new byte[1024]);
					s.getOutputStream().write("{\"statusCode\":200,\"errorCode\":0}".getBytes());
				} catch (IOException e) {
					// closed after the test
				}
			});
			// A daemon thread, so a thread still blocked in accept cannot keep the test JVM
			// running.
			t.setDaemon(true);
			t.start();
			confirmPrint(make);
			// The app gives up after 300 polls of 50 ms: wait for at most a minute.
			String expected = string(R.string.layout_toast_not_connect_printer);
			waitFor("toast " + expected, 60000, () -> expected.equals(toast()));
		}
	}
}
