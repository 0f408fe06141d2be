package com.melmerix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.AppTestBase;
import com.melmerix.Json.GcodeFileJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.stub.PrinterStandIn;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PrintModelTest extends AppTestBase {
	static final String LILY = "13800000001";
	final List<PrinterStandIn> printers = new ArrayList<>();
	final List<ActivityController<?>> pickers = new ArrayList<>();
	ModelInfoActivity info;
	PrinterStandIn printer;

	@After
	public void stopPrintersAndPickers() throws Exception {
		for (PrinterStandIn p : printers) {
			p.stop();
		}
		pickers.forEach(ActivityController::destroy); // ends their scanning threads
	}

	PrinterStandIn printer(String name, int lastOctet) throws Exception {
		PrinterStandIn p = PrinterStandIn.start(name, "127.0.8." + lastOctet);
		printers.add(p);
		return p;
	}

	/** The phone's Wi-Fi address is 127.0.8.100, so discovery goes to 127.0.8.255. */
	static void logInOnLoopbackWifi() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 127 | 8 << 16 | 100 << 24;
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		loginAs(LILY, "123456");
	}

	/** The model as the scene screens fetch it before they open its details. */
	static ModelInfosJson model(int id) {
		ModelInfosJson[] m = new ModelInfosJson[1];
		HttpUtil.get(app().getBaseUrl() + "main/model/" + id + "/", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] body) {
				m[0] = FastJsonTools.createJsonBean(new String(body), ModelInfosJson.class);
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
			}
		});
		waitFor("model " + id, () -> m[0] != null);
		return m[0];
	}

	/** The picker as ModelInfoActivity and ChildModelListActivity open it for a model. */
	PinterListActivity picker(int modelId) {
		Intent intent = new Intent(app(), PinterListActivity.class).putExtra("showType", 1).putExtra("modelInfosJson", model(modelId));
		ActivityController<PinterListActivity> picker = Robolectric.buildActivity(PinterListActivity.class, intent).setup();
		pickers.add(picker);
		return picker.get();
	}

	/** Taps the printer's row once the picker lists it (found on the network, unless offline). */
	static void tap(PinterListActivity picker, String name, boolean found) {
		int[] at = {-1};
		waitFor("row of " + name, () -> {
			for (int i = 0; i < picker.mPrinterListAdapter.getCount(); i++) {
				PrinterBean b = picker.mPrinterListAdapter.getItem(i);
				at[0] = b.getName().equals(name) && b.isbIsLocal() == found ? i : at[0];
			}
			return at[0] >= 0;
		});
		ListView list = picker.findViewById(R.id.Printerlist);
		list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
	}

	/** Model 105 (Car) from its details screen's Print button, on Lily's idle printer HB3-0001. */
	MakeModelActivity makeModel() throws Exception {
		printer = printer("HB3-0001", 2);
		logInOnLoopbackWifi();
		info = open(ModelInfoActivity.class, new Intent().putExtra("modelInfosJson", model(105)));
		info.findViewById(R.id.PrintModle).performClick();
		PinterListActivity picker = next(info, PinterListActivity.class);
		tap(picker, "HB3-0001", true);
		return next(picker, MakeModelActivity.class);
	}

	/** Presses Print until the app takes it (it ignores presses within a second), then confirms. */
	static void confirmPrint(MakeModelActivity make) {
		Dialog before = ShadowDialog.getLatestDialog();
		waitFor("the print dialog", () -> {
			make.findViewById(R.id.PrintModel).performClick();
			return ShadowDialog.getLatestDialog() != before;
		});
		click(waitForDialog(R.string.layout_dialog_msg_prepare_print), R.id.negativeButton);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void pickingAPrinterOpensMakeModelOrSaysWhyNot() throws Exception {
		printer("HB3-0003", 3).setStatus(204);
		server.bindPrinter(LILY, "HB3-0003");
		server.bindPrinter(LILY, "HB3-0009");
		MakeModelActivity make = makeModel();
		Intent sent = make.getIntent();
		assertEquals("Car", text(make.getWindow().getDecorView(), R.id.ModleName));
		assertEquals(1, ((PrinterJson) sent.getSerializableExtra("printerJson")).index);
		assertEquals(3, ((List<?>) sent.getSerializableExtra("GcodeListobj")).size());
		assertEquals("127.0.8.2", ((PrinterBean) sent.getSerializableExtra("printerInfo")).getIP());

		PinterListActivity picker = picker(102); // the Arm has no print file for this printer
		tap(picker, "HB3-0003", true);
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
		assertEquals("CO-1", text(make.getWindow().getDecorView(), R.id.tv_version));
		make.findViewById(R.id.LinearLayout2).performClick();
		assertTrue(make.colorDialog.isShowing());
		ListView versions = make.colorDialog.findViewById(R.id.lv_version);
		ListView colours = make.colorDialog.findViewById(R.id.lv_color);
		assertEquals(2, versions.getAdapter().getCount());
		assertEquals("C02", text(versions.getAdapter().getView(1, null, versions), R.id.tv_version));

		versions.performItemClick(null, 1, 1);
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < colours.getAdapter().getCount(); i++) {
			if (colours.getAdapter().getView(i, null, colours).findViewById(R.id.rv_all).getVisibility() == View.VISIBLE) {
				shown.add(i);
			}
		}
		assertEquals("only the blue of version 2", List.of(2), shown);
		make.colorDialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("CO-2", text(make.getWindow().getDecorView(), R.id.tv_version));
		assertEquals(0xFF1E88E5, ((ColorDrawable) make.findViewById(R.id.iv_color).getBackground()).getColor());
	}

	@Test
	public void confirmingStartsThePrintReportsItAndClosesTheModelScreens() throws Exception {
		MakeModelActivity make = makeModel();
		confirmPrint(make);
		waitFor("the model screens to close", () -> make.isFinishing() && info.isFinishing());
		String text = printer.lastPrintText();
		assertTrue(text, text.contains("G92 Z0.5\\"));
		assertTrue(text, text.contains("M23 " + server.baseUrl() + "getinfo/?info=gcode/p1-m105-100.gcode\n"));
		assertEquals(204, printer.status());

		PinterListActivity picker = picker(105);
		waitFor("realdata of the start", () -> picker.mPrinterListAdapter.getCount() > 0
				&& "Car".equals(picker.mPrinterListAdapter.getItem(0).getModelName()));
		ListView list = picker.findViewById(R.id.Printerlist);
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.PrinterStatus).endsWith("Printing Car"));
	}

	@Test
	public void startErrorsGiveTheirToasts() throws Exception {
		MakeModelActivity make = makeModel();
		printer.setStatus(204);
		confirmPrint(make);
		waitForToast(R.string.layout_toast_printer_working);

		printer.setStatus(200);
		printer.setRefuseStart(true);
		confirmPrint(make);
		waitForToast(R.string.layout_toast_print_fail);

		server.setFail("getinfo/");
		confirmPrint(make);
		waitForToast(R.string.layout_toast_get_model_info_fail);

		server.setFail(null);
		printers.remove(printer);
		printer.stop();
		confirmPrint(make);
		waitForToast(R.string.layout_toast_cannot_connect_printer);
		assertTrue("nothing was reported", server.starts().isEmpty());
	}
}
