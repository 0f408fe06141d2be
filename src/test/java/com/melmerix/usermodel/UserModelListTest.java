/*
 * Robolectric tests of the personal model lists that the sub-scene's arc menu opens: favourites
 * (item 1) and printed models (item 2). Each test first puts data on the server, by marking a
 * model from its info screen or by posting print starts over HTTP as user 1. It then logs in,
 * opens the list and waits for its rows. rows waits for the loading dialog to close and for
 * exactly n row views, so a list with too few or too many rows fails there.
 */
package com.melmerix.usermodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.AppTestBase;
import com.melmerix.hibot.R;
import com.melmerix.model.ModelInfoActivity;
import com.melmerix.scene.SubSceneActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UserModelListTest extends AppTestBase {

	/** Opens an item of the sub-scene's arc menu: 1 favourites, 2 printed models. */
	static UserModelListActivity menu(int item) {
		SubSceneActivity sub = open(SubSceneActivity.class, new Intent());
		((ViewGroup) sub.findViewById(R.id.item_layout)).getChildAt(item).performClick();
		return next(sub, UserModelListActivity.class);
	}

	static ListView rows(UserModelListActivity a, int n) {
		ListView list = a.findViewById(R.id.UserModelList);
		// The latest dialog is the loading one; the rows are read only after it closes.
		waitFor("the list", () -> !ShadowDialog.getLatestDialog().isShowing());
		waitFor(n + " rows", () -> list.getChildCount() == n);
		assertEquals(n, list.getAdapter().getCount());
		return list;
	}

	static TextView text(ListView list, int row, int id) {
		return list.getChildAt(row).findViewById(id);
	}

	/** A print start of user 1 on the desk printer, posted to the stand-in as the print screen does. */
	void printed(int modelId) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "user/linkprinter/start/").openConnection();
		c.setDoOutput(true);
		// Rate 100 is the only value used; the other fields are fixed for every start.
		c.getOutputStream().write(("userId=1&printerName=HB3-0001&modelType=0&modelId=" + modelId
				+ "&material=PLA&modelRate=100&color=16777215").getBytes());
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void favouritesAreTheModelsMarkedOnTheModelScreen() {
		loginAs("13800000001", "123456");
		SubSceneActivity sub = open(SubSceneActivity.class, new Intent());
		sub.GetModelInfo(105, true);
		next(sub, ModelInfoActivity.class).findViewById(R.id.Favourite).performClick();
		// The list is opened only after the server holds the mark, so it cannot be built from
		// stale data.
		waitFor("the mark", () -> server.markOf(1, 105).getIntValue("favorite") == 1);

		ListView list = rows(menu(1), 1);
		assertEquals("Car", text(list, 0, R.id.ModleName).getText().toString());
		// Favourite rows hide the print-count field that the printed list fills in.
		assertEquals(View.GONE, text(list, 0, R.id.PartsCount).getVisibility());
	}

	@Test
	public void printedModelsShowTheirPrintCounts() throws IOException {
		// Model 106 is printed twice and 105 once, so the two rows must show different counts.
		printed(106);
		printed(105);
		printed(106);
		loginAs("13800000001", "123456");
		ListView list = rows(menu(2), 2);
		assertEquals("Car", text(list, 0, R.id.ModleName).getText().toString());
		// Car (model 105) was printed once; the other row is 106, printed twice.
		assertEquals(string(R.string.layout_title_print_counts) + "1", text(list, 0, R.id.PartsCount).getText().toString());
		assertEquals(string(R.string.layout_title_print_counts) + "2", text(list, 1, R.id.PartsCount).getText().toString());
	}

	@Test
	public void aRowOpensItsModelOrTellsOfTheFailure() throws IOException {
		printed(105);
		loginAs("13800000001", "123456");
		UserModelListActivity mine = menu(2);
		ListView list = rows(mine, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ModelInfoActivity car = next(mine, ModelInfoActivity.class);
		assertEquals("Car", ((TextView) car.findViewById(R.id.ModleName)).getText().toString());

		// Requests under main/model/ fail from here on, so the same row click must now give the
		// data-failure toast instead of opening a screen.
		server.setFail("main/model/");
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForToast(R.string.layout_dialog_msg_get_data_fail);
	}

	@Test
	public void noModelsShowAnEmptyList() {
		// This account has no marks, so its favourites list must come out empty without any
		// failure toast.
		loginAs("13900000002", "123456");
		rows(menu(1), 0);
		assertNull(toast());
	}
}
