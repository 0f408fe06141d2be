/*
 * Shows the signed-in user's personal models in a list sized to the screen, loaded once from the
 * server in onCreate. In each request, the success callback only parses the body into a field.
 * onFinish then dismisses the shared progress dialog and applies the result, skipping UI work once
 * onDestroy has set bExit. A delete posts the user id and model index, and removes the row at its
 * list position only when the server replies with errorCode 0. A tap hands the row's PersonalJson
 * to MyModelActivity.
 */
package com.melmerix.usermodel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.PersonalJson;
import com.melmerix.Json.ResponseJson;
import com.melmerix.Personal.MyModelActivity;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.PersonalListAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * The user's personal models: tap one to open it, or delete it from its row.
 */
public class PersonalActivity extends Activity {
	private AppApplication globalApp;
	Button btnClose = null;
	/**
	 * The rows shown by the adapter. Changes here are followed by notifyDataSetChanged so the list
	 * view redraws.
	 */
	List<PersonalJson> PersonalList = new ArrayList<PersonalJson>();
	/**
	 * The parsed result of the list request. It stays null when the request fails or the body
	 * cannot be parsed, and onFinish reports that as a load failure.
	 */
	List<PersonalJson> PersonalList_temp = null;
	private ListView mModelListView = null;
	public PersonalListAdapter mInfolistAdapter = null;
	/**
	 * Reset to null before each delete request, so a reply left from an earlier delete cannot
	 * count as success.
	 */
	ResponseJson responseJson = null;
	/**
	 * Set in onDestroy so that callbacks arriving afterwards skip list and toast updates.
	 */
	boolean bExit = false;
	private Dialog progressDialog;
	TextView progressDialogMsg = null;
	RelativeLayout RelativeLayoutPart = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;

	Intent intentForSound = new Intent("com.melmerix.sound");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);

		// Order matters. The dialog must exist before its message is set below, and InitControl
		// must look up the views that SetItemSizeAndPos resizes.
		CreatProgressDialog();
		InitControl();
		SetItemSizeAndPos();

		progressDialogMsg.setText(R.string.layout_progress_get_user_model);
		progressDialog.show();
		// The dialog stays up until the request's onFinish dismisses it.
		GetPersonalList();
	}

	void InitControl() {
		btnClose = (Button) findViewById(R.id.Close);
		// Repeat taps within a second are ignored, so finish is called once.
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});

		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);

		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		bgleftBitmap = globalApp.readBitMap(this, R.drawable.make_model_title);
		BgLeftImage.setImageBitmap(bgleftBitmap);
	}

	void CreatProgressDialog() {
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		// Back can cancel the dialog, but the request keeps running and its onFinish still
		// dismisses it.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null) {
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}

	void SetItemSizeAndPos() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;

		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio = (float) mScreenWidth / mScreenHeight;
		// Wide screens get a narrower panel. For example, 1280x800 landscape has ratio 1.6, so the
		// panel is 75% wide (960 px). 720x1280 portrait has ratio 0.56 and uses 98% (705 px).
		if (ratio > 0.7) {
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}

		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows width through the app-wide background aspect ratio, and adding 0.5 before
		// the int cast rounds it to the nearest pixel.
		laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);

		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		// The close button and title image sizes are the panel size divided by app-wide ratios, so
		// they scale with the panel.
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btnClose.setLayoutParams(btParams_close);

		RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage.getLayoutParams();
		btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		BgLeftImage.setLayoutParams(btParams_left);

		mModelListView = (ListView) findViewById(R.id.UserModelList);
		RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams) mModelListView.getLayoutParams();
		laParams_ListView.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_ListView.bottomMargin = (int) (laParams.height / globalApp.fCenterPartbottom);
		mModelListView.setLayoutParams(laParams_ListView);

		// Row height is a quarter of the list width, e.g. 200 px for an 800 px list. It is passed
		// to the adapter.
		int itemH = laParams_ListView.width / 4;
		mInfolistAdapter = new PersonalListAdapter(this, PersonalList, itemH);
		mModelListView.setAdapter(mInfolistAdapter);
		mModelListView.setVerticalScrollBarEnabled(true);
		mModelListView.setOnItemClickListener(new MyOnItemClickListener());
	}

	void GetPersonalList() {
		// getUserJson() must return a user here, since its id is read directly into the query
		// string.
		String urlString = globalApp.getBaseUrl() + "user/personal/list/?user_id=" + globalApp.getUserJson().id;
		HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// A body that fails to parse also leaves the field null, because
					// createJsonToListBean returns null on any exception.
					PersonalList_temp = FastJsonTools.createJsonToListBean(new String(responseBody, "UTF-8"), PersonalJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				// onFinish follows both success and failure, so the dialog is dismissed either
				// way.
				progressDialog.dismiss();
				if (!bExit) {
					if (PersonalList_temp != null) {
						// Rows are appended. The list is loaded only from onCreate, so it starts
						// empty.
						PersonalList.addAll(PersonalList_temp);
						mInfolistAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), R.string.layout_dialog_msg_get_data_fail, Toast.LENGTH_SHORT).show();
					}
				}
				super.onFinish();
			}
		});
	}

	/**
	 * Asks for confirmation first. index identifies the model on the server, and position is the
	 * row to drop locally once the server confirms.
	 */
	public void DeleteMyModel(String name, final int index, final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.layout_dialog_msg_delete_user_model_1) + name + getString(R.string.layout_dialog_msg_delete_user_model_2));
		builder.setTitle(getString(R.string.layout_dialog_title));
		// The positive button is Cancel and the negative button is Delete, so only the negative
		// button leads to the request.
		builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.layout_dialog_btn_delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialogMsg.setText(R.string.layout_progress_delete_model);
				progressDialog.show();
				DeletePersonalModel(index, position);
			}
		});
		builder.create().show();
	}

	void DeletePersonalModel(int index, final int position) {
		String urlString = globalApp.getBaseUrl() + "user/personal/delete/";
		RequestParams params = new RequestParams();
		// The delete request sends the user id and the model index as the form fields userId and
		// index.
		params.put("userId", globalApp.getUserJson().id);
		params.put("index", index);
		responseJson = null;
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					responseJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), ResponseJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				progressDialog.dismiss();
				if (!bExit) {
					// A null reply (failed request or unparseable body) or any non-zero errorCode
					// counts as failure and leaves the list unchanged.
					if (responseJson != null && responseJson.errorCode == 0) {
						// Removes by the position captured when the dialog opened, so it relies on
						// the list keeping the same order until the reply arrives.
						PersonalList.remove(position);
						mInfolistAdapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), R.string.layout_toast_delete_done, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.layout_toast_delete_model_fail, Toast.LENGTH_SHORT).show();
					}
				}
				super.onFinish();
			}
		});
	}

	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// The row's PersonalJson travels as an intent extra, so it must be Serializable or
			// Parcelable.
			intent.putExtra("personalJson", PersonalList.get(position));
			intent.setClass(PersonalActivity.this, MyModelActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Set first, so any callback that still arrives after this skips its UI updates.
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);
		PersonalList.clear();
		// Each bitmap is recycled only if it was loaded and not yet recycled.
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
		}
		if (bgleftBitmap != null && !bgleftBitmap.isRecycled()) {
			bgleftBitmap.recycle();
		}
		globalApp.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The sound broadcast is sent each time the screen comes back to the foreground.
		sendBroadcast(intentForSound);
		super.onResume();
	}
}
