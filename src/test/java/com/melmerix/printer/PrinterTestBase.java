package com.melmerix.printer;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.AppTestBase;
import com.melmerix.Json.UserPrinterJson;
import com.melmerix.hibot.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The printer screens' tests: the user whose printers they show, their rows and dialogs. */
abstract class PrinterTestBase extends AppTestBase {
	static final String USER = "13800000001";

	/** The latest dialog, once it shows a message containing the text. */
	static Dialog dialog(String text) {
		waitFor("dialog " + text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView m = d == null ? null : d.findViewById(R.id.message);
			return m != null && d.isShowing() && m.getText().toString().contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Each row of the printer list as "name|status|ring". */
	static List<String> rows(PinterListActivity a) {
		ListView list = a.findViewById(R.id.Printerlist);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			r.add(((TextView) v.findViewById(R.id.PrinterName)).getText() + "|" + ((TextView) v.findViewById(R.id.PrinterStatus)).getText()
					+ "|" + ReflectionHelpers.getField(v.findViewById(R.id.progressBar), "text"));
		}
		return r;
	}

	/** The user's binding of the printer, as a new log-in gets it. */
	static UserPrinterJson bound(String printerName) {
		for (UserPrinterJson p : loginAs(USER, "123456").printers) {
			if (p.name.equals(printerName)) {
				return p;
			}
		}
		return null;
	}
}
