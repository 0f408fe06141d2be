/*
 * Binds each PrinterBean in a list to one row that shows the printer's name, optional SSID, a
 * status line, a ring-shaped ProgressWheel and a lamp button. getView recycles rows through a
 * ViewCacheOfOrder holder. It picks one visual state from the bean's status code by comparing it
 * with the STATUS_ constants on AppApplication. It then decides whether the lamp button shows, and
 * whether an offline style replaces the status display. Percentages become ring angles by
 * multiplying by 3.6. Clicking the lamp button sends the printer's IP, row index and name to the
 * hosting list activity.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.Personal.MyPinterListActivity;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.widget.ProgressWheel;

import java.util.List;

public class PrinterListAdapter extends ArrayAdapter<PrinterBean> {

	private static final int mResource = R.layout.pirnter_list_info_item;
    List<PrinterBean> ContentList = null;
	private Context mcontext = null;

	protected LayoutInflater mInflater;
	public int selectItem = -1;
	public int iFromType = 0;
	/**
	 * Temperature thresholds for the heating-style states: below iMinP the material-change state
	 * shows its prompt instead of a percentage, and at or above iMaxP the reading is shown as 100%
	 * with a full ring.
	 */
	int iMinP = 5;
	int iMaxP = 98;
	/**
	 * When this is 1, the lamp button shows on every row and the offline override further down is
	 * skipped.
	 */
	public int iShowType = 0;

	
	/**
	 * Index 0 is the background for a lamp that is on and index 1 for one that is off; both are
	 * loaded once in the constructor and shared by all rows.
	 */
	Drawable []drawable_lamp =new Drawable[2];
	/**
	 * Pixel size that sets the row height and, divided by eight, the side margins of the lamp
	 * button and the ring.
	 */
	int imageSize;
	private AppApplication globalApp;

	public PrinterListAdapter(Context context,
							  List<PrinterBean> objects, int mSize) {
		// Resource 0 is passed because getView inflates its own layout and never asks ArrayAdapter
		// for a default row.
		super(context, 0, objects);

		mcontext = context;
		// getView reads rows from this same list reference, not through getItem, so row positions
		// follow the list passed in here.
		ContentList = objects;
		imageSize = mSize;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		globalApp = (AppApplication)mcontext.getApplicationContext();
		drawable_lamp[0] = mcontext.getResources().getDrawable(R.drawable.btn_lamp_sel);
		drawable_lamp[1] = mcontext.getResources().getDrawable(R.drawable.btn_lamp_nor);
	}

	/**
	 * Holds the row's child views so that a recycled row skips the findViewById lookups.
	 */
	static class ViewCacheOfOrder {
		TextView PrinterName;
		TextView PrinterStatus;
		TextView PrinterSSID;
		Button TrunOnLamp;
		ProgressWheel progressBar;
		RelativeLayout RelativeLayoutFile;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewCacheOfOrder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(mResource, null);
			holder = new ViewCacheOfOrder();
			holder.PrinterName = (TextView) convertView
					.findViewById(R.id.PrinterName);
			holder.PrinterStatus = (TextView) convertView
					.findViewById(R.id.PrinterStatus);
			holder.TrunOnLamp = (Button) convertView.findViewById(R.id.TrunOnLamp);
			holder.progressBar = (ProgressWheel)convertView.findViewById(R.id.progressBar);
			holder.RelativeLayoutFile = (RelativeLayout) convertView
					.findViewById(R.id.rv_wifi_connected);
			holder.PrinterSSID = (TextView) convertView
					.findViewById(R.id.PrinterSSID);
			// The typeface is set only when a row is created, because it stays on the view when
			// the row is recycled.
			if (AppApplication.Fonttype != null) {
				holder.PrinterName.setTypeface(AppApplication.Fonttype);
				holder.PrinterStatus.setTypeface(AppApplication.Fonttype);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewCacheOfOrder) convertView.getTag();
		}
		// Any exception while binding, for example from a bean whose getName() is null, is printed
		// and the row keeps whatever was set before it. The sizing code after this block still
		// runs.
		try {
			if (ContentList.get(position).getSSID() != null&&ContentList.get(position).getSSID().length()>0) {
				holder.PrinterSSID.setText(ContentList.get(position).getSSID());
				holder.PrinterSSID.setVisibility(View.VISIBLE);
			}
			else {
				holder.PrinterSSID.setVisibility(View.GONE);
			}
			// A null or empty nick name falls back to a fixed prefix plus the last six characters
			// of getName().
			if (ContentList.get(position).getNickName() == null || ContentList.get(position).getNickName().equals("")) {
				int L = ContentList.get(position).getName().length();
				// For example, a name "ABCDEFGH" has length 8 and shows the prefix followed by
				// "CDEFGH". Names of six characters or fewer are shown as they are.
				if(L>6)holder.PrinterName.setText("Hiibot_"+ContentList.get(position).getName()
						.substring(L-6,L));
				else holder.PrinterName.setText(ContentList.get(position).getName());
			}
			else {holder.PrinterName.setText(ContentList.get(position).getNickName());}
			// Exactly one branch styles the ring. Each branch sets the rim, circle and bar
			// colours, the centre text and the progress angle, so a recycled row keeps nothing
			// from its previous printer.
			if (ContentList.get(position).getStatus() == globalApp.STATUS_IDLE) {//空闲中

				holder.progressBar.setRimColor(Color.GREEN);
				holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
				holder.progressBar.setBarColor(Color.RED);
				holder.progressBar.setText(mcontext.getString(R.string.layout_progressbar_free));
				holder.progressBar.setProgress(0);
				holder.PrinterStatus.setText(mcontext.getString(R.string.layout_status_free));
			} else if (ContentList.get(position).getStatus() == globalApp.STATUS_PREPARE
					||ContentList.get(position).getStatus() == globalApp.STATUS_WAITMAKING) {
				holder.progressBar.setRimColor(Color.YELLOW);
				holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
				holder.progressBar.setBarColor(Color.RED);
				holder.progressBar.setText(mcontext.getString(R.string.layout_progressbar_prepare));
				holder.progressBar.setProgress(0);
				if (ContentList.get(position).getModelName() != null) {
					if (ContentList.get(position).getModelName().equals("")) {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_prepare));
					} else {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_prepare)
								+ ContentList.get(position).getModelName());
					}
				} else {
					holder.PrinterStatus.setText(mcontext
							.getString(R.string.layout_title_prepare));
				}

			} else if (ContentList.get(position).getStatus() == globalApp.STATUS_HEATING) {// 预热中
				holder.progressBar.setRimColor(Color.YELLOW);
				holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
				holder.progressBar.setBarColor(Color.RED);
				holder.progressBar.setText(ContentList.get(position).getCurrentTemperature()+"%");

				int temp = ContentList.get(position).getCurrentTemperature();
				// Turns a 0–100 reading into a 0–360 ring angle, e.g. 50 becomes 180. The centre
				// text above still shows the raw value.
				temp = (int) ((double)temp*3.6);
				if (ContentList.get(position).getModelName() != null) {
					if (ContentList.get(position).getModelName().equals("")) {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_heat));
					} else {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_prepare_print)
								+ ContentList.get(position).getModelName());
					}
				} else {
					holder.PrinterStatus.setText(mcontext
							.getString(R.string.layout_title_heat));
				}
				holder.progressBar.setProgress(temp);
			} else if (ContentList.get(position).getStatus() == globalApp.STATUS_WORKING) {// 打印中

				holder.progressBar.setRimColor(Color.RED);
				holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
				holder.progressBar.setBarColor(Color.GREEN);
				int temp = ContentList.get(position).getPrintProgress();
				holder.progressBar.setText(temp+"%");

				if (ContentList.get(position).getModelName() != null) {
					if (ContentList.get(position).getModelName().equals("")
							|| ContentList.get(position).getModelName()
							.equals("NULL")) {
						holder.PrinterStatus
								.setText(mcontext
										.getString(R.string.layout_title_print));
					} else {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_print_toy)
								+ ContentList.get(position).getModelName());
					}
				} else {
					holder.PrinterStatus
							.setText(mcontext
									.getString(R.string.layout_title_print));
				}

				// Print progress is shown as a percentage and then scaled to an angle, e.g. 25%
				// becomes 90.
				temp = (int) ((double)temp*3.6);
				holder.progressBar.setProgress(temp);
			} else if (ContentList.get(position).getStatus() == globalApp.STATUS_MANUALPAUSE
					||ContentList.get(position).getStatus() == globalApp.STATUS_AUTOPAUSE
					||ContentList.get(position).getStatus() == globalApp.STATUS_LONGPAUSE) {// 暂停
				holder.progressBar.setRimColor(Color.RED);
				holder.progressBar.setCircleColor(Color.LTGRAY);
				holder.progressBar.setBarColor(Color.GREEN);
				holder.progressBar.setText("\u934b\ufffd");
				holder.progressBar.setProgress(0);
				if (ContentList.get(position).getModelName() != null) {
					if (ContentList.get(position).getModelName().equals("")) {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_pause));
					} else {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_pause)
								+ ContentList.get(position).getModelName());
					}
				} else {
					holder.PrinterStatus.setText(mcontext
							.getString(R.string.layout_title_pause));
				}

			} else if (ContentList.get(position).getStatus() == globalApp.STATUS_REHEATING) {// 恢复打印中

				holder.progressBar.setRimColor(Color.YELLOW);
				holder.progressBar.setCircleColor(Color.LTGRAY);
				holder.progressBar.setBarColor(Color.RED);
				int temp = ContentList.get(position).getCurrentTemperature();

				// With iMaxP at 98, a reading of 98 shows "100%" and becomes 360, while 97 shows
				// "97%" and becomes 349 after the cast drops 349.2.
				if (temp >= iMaxP) {
					temp = 100;
				}
				holder.progressBar.setText(temp+"%");
				temp = (int) ((double)temp*3.6);

				if (temp > 350) {
					temp = 360;
				}
				holder.progressBar.setProgress(temp);
				if (ContentList.get(position).getModelName() != null) {
					if (ContentList.get(position).getModelName().equals("")) {
						holder.PrinterStatus
								.setText(mcontext
										.getString(R.string.layout_title_resume));
					} else {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_resume)
								+ ContentList.get(position).getModelName());
					}
				} else {
					holder.PrinterStatus.setText(mcontext
							.getString(R.string.layout_title_resume));
				}

			} else if (ContentList.get(position).getStatus() == globalApp.STATUS_STOPING) {// 停止中，打印完成后
				holder.progressBar.setRimColor(Color.YELLOW);
				holder.progressBar.setCircleColor(Color.LTGRAY);
				holder.progressBar.setText(mcontext
						.getString(R.string.layout_progressbar_finish));
				holder.progressBar.setProgress(0);
				holder.PrinterStatus.setText(mcontext
						.getString(R.string.layout_title_finish));
			} else if (ContentList.get(position).getStatus() == globalApp.STATUS_CHANGEMATERAIL) {// 切换耗材

				holder.progressBar.setRimColor(Color.YELLOW);
				holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
				holder.progressBar.setBarColor(Color.RED);
				int temp = ContentList.get(position).getCurrentTemperature();
				// With iMinP at 5, a reading of 3 shows only the change prompt with an empty ring.
				// A reading of 60 shows "60%", an angle of 216 and the "changing" title.
				if (temp < iMinP) {
					holder.progressBar.setText(mcontext
							.getString(R.string.layout_progressbar_change));
					holder.progressBar.setProgress(0);
					holder.PrinterStatus.setText(mcontext
							.getString(R.string.layout_title_change));
				} else {
					if (temp >= iMaxP) {
						temp = 100;
					}
					holder.progressBar.setText(temp+"%");
					temp = (int) ((double)temp*3.6);
					// Only readings clamped to 100, which become 360, pass this check, so the "can
					// change" title appears once the reading reaches iMaxP.
					if (temp > 350) {
						temp = 360;
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_can_change));
					} else {
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_changing));
					}
					holder.progressBar.setProgress(temp);
				}

			} else  if (ContentList.get(position).getStatus() == globalApp.STATUS_MY) {
				//外圈颜色
				holder.progressBar.setRimColor(Color.argb(68, 0, 0, 0)); //RGB颜色加上透明度
				//	1.2 进度条颜色
				holder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));//RGB颜色加上透明度
				//	1.3 圈圈颜色
				holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));//RGB颜色加上透明度
				//	2. 进度条最初值
				holder.progressBar.setProgress(0);
				holder.progressBar.setText("?");
				holder.PrinterStatus.setText(mcontext
						.getString(R.string.layout_title_printer_offline));
			}
			else {
				holder.progressBar.setRimColor(Color.argb(68, 0, 0, 0)); //RGB颜色加上透明度
				//	1.2 进度条颜色
				holder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));//RGB颜色加上透明度
				//	1.3 圈圈颜色
				holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));//RGB颜色加上透明度
				//	2. 进度条最初值
				holder.progressBar.setProgress(0);

				holder.progressBar.setText(mcontext
						.getString(R.string.layout_progressbar_start));
				holder.PrinterStatus.setText(mcontext
						.getString(R.string.layout_status_start));
			}
			// This has to run after the status branches: for a remote printer that is not online,
			// it overwrites the ring and title those branches set with the offline style. Local
			// printers and iShowType 1 keep the status display and always show the lamp button.
			if (iShowType == 1) {
				holder.TrunOnLamp.setVisibility(View.VISIBLE);
			}else {
				if(ContentList.get(position).isbIsLocal())
					holder.TrunOnLamp.setVisibility(View.VISIBLE);
				else {
					if (!ContentList.get(position).isbOnLine()) {
						holder.progressBar.setRimColor(Color.argb(68, 0, 0, 0)); //RGB颜色加上透明度
						//	1.2 进度条颜色
						holder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));//RGB颜色加上透明度
						//	1.3 圈圈颜色
						holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));//RGB颜色加上透明度
						//	2. 进度条最初值
						holder.progressBar.setProgress(0);
						holder.progressBar.setText(mcontext
								.getString(R.string.layout_progressbar_offline));
						holder.PrinterStatus.setText(mcontext
								.getString(R.string.layout_title_offline));
					}
					holder.TrunOnLamp.setVisibility(View.GONE);
				}
			}
			// The lamp background follows the bean's flag on every bind, so it changes only when
			// the list is drawn again.
			if (ContentList.get(position).isbTurnOnLamp()){
				holder.TrunOnLamp.setBackgroundDrawable(drawable_lamp[0]);
			}  else{
				holder.TrunOnLamp.setBackgroundDrawable(drawable_lamp[1]);
			}
			// The listener captures this row's index and reads the bean when clicked. The
			// adapter's context must be MyPinterListActivity or PinterListActivity, or the cast
			// fails at click time.
			final int item = position;
			holder.TrunOnLamp.setOnClickListener(new NoDoubleClickListener(){
				@Override
				public void onNoDoubleClick(View v) {
					if (mcontext instanceof MyPinterListActivity) ((MyPinterListActivity) mcontext).TurnOnLamp(ContentList.get(item).getIP(),item,ContentList.get(item).getName());
					else ((PinterListActivity) mcontext).TurnOnLamp(ContentList.get(item).getIP(),item,ContentList.get(item).getName());

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		

		 // The row height is set to imageSize on every bind, outside the try, so a failed bind
		 // still gets the right size.
		 RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams)holder.RelativeLayoutFile.getLayoutParams();  
		 btParams_all.height=imageSize;
		 holder.RelativeLayoutFile.setLayoutParams(btParams_all); 

		RelativeLayout.LayoutParams btParams_TrunOnLamp = (RelativeLayout.LayoutParams)holder.TrunOnLamp.getLayoutParams();  
		// imageSize*20/160 uses integer division, e.g. 160 gives a 20 px margin and 100 gives 12
		// (12.5 rounded down).
		btParams_TrunOnLamp.rightMargin = imageSize*20/160;
		holder.TrunOnLamp.setLayoutParams(btParams_TrunOnLamp); 

		RelativeLayout.LayoutParams btParams_progressBar = (RelativeLayout.LayoutParams)holder.progressBar.getLayoutParams();  
		btParams_progressBar.leftMargin = imageSize*20/160;
		holder.progressBar.setLayoutParams(btParams_progressBar); 
		return convertView;

	}

}
