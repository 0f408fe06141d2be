/*
 * Backs a settings list whose rows are plain strings. The strings are not shown: only row 0 gets
 * text, the sound title, and a visible toggle button. The button's background follows the global
 * AppApplication.bTurnOnSoundTip flag. A click calls TurnSoundOnOrOff on the hosting
 * UserSetActivity.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.userinfo.UserSetActivity;

import java.util.ArrayList;
import java.util.List;

public class SetInfolistAdapter extends ArrayAdapter<String> {

	private static final int mResource = R.layout.set_info_list_item;
	List<String> MainList = null;
	private Context mcontext = null;
 
	protected LayoutInflater mInflater;
    /**
     * Index 0 is the background for sound on and index 1 for sound off; only these two slots are
     * filled.
     */
    Drawable []drawable=new Drawable[4];
	public List<String> DescriptionList = new ArrayList<>();
	public SetInfolistAdapter(Context context,
                              List<String> objects) {
		// Resource 0 is passed because getView inflates set_info_list_item itself.
		super(context, 0, objects);

		mcontext = context;
		MainList = objects;
		
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		drawable[0]=mcontext.getResources().getDrawable(R.drawable.btn_sound_on);
		drawable[1]=mcontext.getResources().getDrawable(R.drawable.btn_sound_off);
	}

	static class ViewCacheOfOrder {
		TextView ItemText;

		Button TrunOnSound;
		RelativeLayout RelativeLayoutFile;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewCacheOfOrder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(mResource, null);
			holder = new ViewCacheOfOrder();
			holder.ItemText = (TextView) convertView
					.findViewById(R.id.ItemText);
			holder.RelativeLayoutFile = (RelativeLayout)convertView
					.findViewById(R.id.rv_wifi_connected);
			holder.TrunOnSound = (Button)convertView
					.findViewById(R.id.TrunOnSound);
			
			if (AppApplication.Fonttype != null) {
				holder.ItemText.setTypeface(AppApplication.Fonttype);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewCacheOfOrder) convertView.getTag();
		}

		// Rows other than 0 get the layout's empty text and hidden toggle again, as a recycled
		// view may come from row 0.
		if (position == 0) {
			holder.ItemText
			.setText(mcontext.getString(R.string.layout_title_sound));
			holder.TrunOnSound.setVisibility(View.VISIBLE);
		} else {
			holder.ItemText.setText("");
			holder.TrunOnSound.setVisibility(View.INVISIBLE);
		}

		
		// The listener is attached on every row, including those where the button is invisible.
		// The context must be a UserSetActivity, or the cast fails when the button is clicked.
		holder.TrunOnSound.setOnClickListener(new NoDoubleClickListener(){  
			@Override
			public void onNoDoubleClick(View v) {
				((UserSetActivity)mcontext).TurnSoundOnOrOff();
			}			
		});
		
		// The flag is read on every bind, so the icon matches it whenever the list is drawn again.
		if (AppApplication.bTurnOnSoundTip) {
			holder.TrunOnSound.setBackgroundDrawable(drawable[0]);
		} else {
			holder.TrunOnSound.setBackgroundDrawable(drawable[1]);
		}
	
		return convertView;

	}

}
