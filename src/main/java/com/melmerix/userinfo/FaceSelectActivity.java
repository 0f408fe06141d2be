/*
 * Shows a grid of face drawables loaded from the application's FaceID array and returns the tapped
 * index to the caller as result code 1, in the extra "faceID". Any key press, or a touch down that
 * reaches the activity itself, closes the screen without setting a result. Each resume sends the
 * "com.melmerix.sound" broadcast. The activity registers with the application in onCreate and
 * unregisters in onDestroy.
 */
package com.melmerix.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.melmerix.adapter.GridFaceAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;

import java.util.ArrayList;
import java.util.List;

public class FaceSelectActivity extends Activity{
	List<Drawable> mFaceList = new ArrayList<Drawable>();
	GridView mGridView = null;
	GridFaceAdapter mGirdViewAdapter;
	Button btnClose = null;
	TextView Title = null;
	Intent intentForSound = new Intent("com.melmerix.sound");
	private AppApplication globalApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_select);
		globalApp = (AppApplication)getApplication();
		globalApp.addActivity(this);
		// InitData must fill mFaceList before the adapter is built, because the adapter is given
		// this list.
		InitData();
		mGridView = (GridView)findViewById(R.id.facegridview);

		mGirdViewAdapter = new GridFaceAdapter(this, mFaceList);
		mGridView.setAdapter(mGirdViewAdapter);
		/*************** 文字字体调整 *******************/
		Title = (TextView) findViewById(R.id.Title);
		if (AppApplication.Fonttype != null) { // 应用字体
			Title.setTypeface(AppApplication.Fonttype);
		}

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 返回所选表情的序号
				Intent it = new Intent();
				// The position is also an index into FaceID, because InitData adds the drawables
				// in array order.
				it.putExtra("faceID", position);
				// Result code 1, not RESULT_OK (-1), so callers must check for 1.
				FaceSelectActivity.this.setResult(1, it);
				finish();

			}
		});
	}

	void InitData(){
		mFaceList.clear();
		for (int i=0;i<globalApp.FaceID.length;i++){
			mFaceList.add(getResources().getDrawable(globalApp.FaceID[i]));
		}
	}

	@Override
	protected void onDestroy() {
		mFaceList.clear();
		globalApp.removeActivity(this);
		super.onDestroy();
	}

	//监听按键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key closes the screen, not only back.
		finish();
		overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_out);
		return super.onKeyDown(keyCode, event);
	}

	//监听点击事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that the grid does not consume reach this method.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			finish();
			overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_out);
		}
		return super.onTouchEvent(event);
	}

	//发送声音广播
	@Override
	protected void onResume() {

		// Fires each time the screen comes to the front, including when it is first shown.
		sendBroadcast(intentForSound);
		super.onResume();
	}
}
