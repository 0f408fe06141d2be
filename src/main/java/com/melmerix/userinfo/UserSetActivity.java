/*
 * Shows a user-settings list with a titled header, backed by SetInfoList and SetInfolistAdapter
 * and seeded with one empty entry. TurnSoundOnOrOff flips the global sound-tip flag. It saves the
 * flag under "sound" in the "share" preferences and redraws the list. Item clicks only record the
 * time and row of the last accepted click. Any touch the views do not handle closes the screen
 * with a custom animation.
 */
package com.melmerix.userinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.adapter.SetInfolistAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;

import java.util.ArrayList;
import java.util.List;

public class UserSetActivity extends Activity {
	private AppApplication globalApp;
	TextView TitleText = null;
	public List<String> SetInfoList = new ArrayList<String>(); // 数据源
	private ListView mMainListView = null;
	public SetInfolistAdapter  mMainlistAdapter = null; // listadapter
	/**
	 * Together with MaxTime and lastID, this filters out repeat taps on the same row within 1000
	 * ms.
	 */
	long lastClick;  //上次点击的时间
	long MaxTime = 1000;
	int lastID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_set);
		
		TitleText = (TextView) findViewById(R.id.Title);
		if(AppApplication.Fonttype != null)
		{
			TitleText.setTypeface(AppApplication.Fonttype);
		}
		
		globalApp = (AppApplication) this.getApplication();
		
		globalApp.addActivity(this);
		TitleText.setText(getString(R.string.layout_title_user_setting));

		//提示列表
		mMainListView = (ListView) this.findViewById(R.id.SettingInfoList);
		mMainlistAdapter = new SetInfolistAdapter(this, SetInfoList);
		mMainListView.setAdapter(mMainlistAdapter);
		mMainListView.setDivider(null); 
		mMainListView.setVerticalScrollBarEnabled(true);
		mMainListView.setOnItemClickListener(new MyOnItemClickListener());
		SetInfoList.add("");
	}

	@Override
	protected void onDestroy() {

		SetInfoList.clear();
		globalApp.removeActivity(this);
		super.onDestroy();
		
	}
	public void TurnSoundOnOrOff()
	{
		if(AppApplication.bTurnOnSoundTip)
		{
			AppApplication.bTurnOnSoundTip = false;
		}
		else
		{
			AppApplication.bTurnOnSoundTip = true;
		}
		SharedPreferences sharedPreferences= getSharedPreferences("share", Context.MODE_PRIVATE); //私有数据
		SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
		editor.putBoolean("sound", AppApplication.bTurnOnSoundTip);
		// commit writes synchronously, so the new flag is stored before the list redraws.
		editor.commit();//提交修改
		mMainlistAdapter.notifyDataSetChanged();
		
	}

	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Accepted when more than 1000 ms have passed or the row differs. Example: tapping row
			// 0 again 300 ms later is ignored.
			if(System.currentTimeMillis() - lastClick > MaxTime || lastID != position)
			{
				lastClick = System.currentTimeMillis();
				lastID = position;
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		UserSetActivity.this.finish();
		overridePendingTransition( R.anim.default_anim_in, R.anim.default_anim_out);
		
		return true;
	}
}
