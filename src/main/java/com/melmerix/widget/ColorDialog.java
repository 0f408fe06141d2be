/*
 * Lets the user pick one printer config from two lists, versions and the colors within them, and
 * hands it to ColorCallback on OK. setPrinter refills both lists but does not refresh the
 * adapters, so show(selected) must follow to mark the current config and redraw. Version taps
 * reselect a color within that version, and color taps select only that bean.
 */
package com.melmerix.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmerix.Json.PrinterConfigJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.bean.ColorBean;
import com.melmerix.bean.ColorVersionBean;
import com.melmerix.bean.ConfigColorAdapter;
import com.melmerix.bean.ConfigVersionAdapter;
import com.melmerix.hibot.R;

import java.util.ArrayList;
import java.util.List;

public class ColorDialog extends Dialog {

	public interface ColorCallback {
		void setColor(PrinterConfigJson printerConfigJson);
	}

	private ColorCallback callback;
	private List<ColorVersionBean> versionList = new ArrayList<ColorVersionBean>();
	private List<ColorBean> colorList = new ArrayList<ColorBean>();
	private ConfigVersionAdapter versionAdapter;
	private ConfigColorAdapter colorAdapter;

	public ColorDialog(Context context, int theme, ColorCallback colorCallback) {
		super(context, theme);
		callback = colorCallback;
		setContentView(R.layout.color_dialog);
		versionAdapter = new ConfigVersionAdapter(context, versionList);
		colorAdapter = new ConfigColorAdapter(context, colorList);
		ListView lvVersion = (ListView) findViewById(R.id.lv_version);
		ListView lvColor = (ListView) findViewById(R.id.lv_color);
		lvVersion.setAdapter(versionAdapter);
		lvColor.setAdapter(colorAdapter);
		lvVersion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passing null as selected makes selectVersion fall back to the first color config
				// of that version.
				selectVersion(versionList.get(position).getVersion(), null);
			}
		});
		lvColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectColor(colorList.get(position));
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After selectColor at most one bean is selected, so the callback runs at most
				// once; if none is selected the dialog closes without calling it.
				for (ColorBean bean : colorList) {
					if (bean.isbSelect()) {
						callback.setColor(bean.getConfig());
					}
				}
				dismiss();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Each row gets an eighth of the dialog height, so a height of 800 gives 100-pixel rows.
	 */
	public void setSize(int width, int height) {
		getWindow().setLayout(width, height);
		versionAdapter.setItemHeight(height / 8);
		colorAdapter.setItemHeight(height / 8);
	}

	public void setPrinter(PrinterJson printerJson) {
		versionList.clear();
		colorList.clear();
		List<Integer> versions = new ArrayList<Integer>();
		// Configs with versions 1, 1, 2 give three color beans and two version rows; the versions
		// list only tracks which versions already have a row.
		for (PrinterConfigJson config : printerJson.printerConfig) {
			ColorBean bean = new ColorBean();
			bean.modify(config);
			colorList.add(bean);
			if (!versions.contains(config.version)) {
				versions.add(config.version);
				ColorVersionBean versionBean = new ColorVersionBean();
				versionBean.setVersion(config.version);
				versionList.add(versionBean);
			}
		}
	}

	public void show(PrinterConfigJson selected) {
		selectVersion(selected.version, selected);
		show();
	}

	/**
	 * Marks the version row, then chooses the last config of that version whose color equals
	 * selected's, or the first config of the version when none matches or selected is null; if no
	 * config has the version, no color ends up selected.
	 */
	private void selectVersion(int version, PrinterConfigJson selected) {
		for (ColorVersionBean bean : versionList) {
			bean.setbSelect(bean.getVersion() == version);
		}
		ColorBean chosen = null;
		for (ColorBean bean : colorList) {
			PrinterConfigJson config = bean.getConfig();
			if (config.version == version && (chosen == null || selected != null && config.color == selected.color)) {
				chosen = bean;
			}
		}
		colorAdapter.setSelectVersion(version);
		selectColor(chosen);
	}

	private void selectColor(ColorBean chosen) {
		for (ColorBean bean : colorList) {
			bean.setbSelect(bean == chosen);
		}
		versionAdapter.notifyDataSetChanged();
		colorAdapter.notifyDataSetChanged();
	}
}
