/*
 * Shows the signed-in user's profile and lets them change nickname, age, phone number and face,
 * open settings, or log out. A tap on a list row sets iInputType and sets up one shared input
 * dialog. Its OK button either posts a profile update through UpdateUserInfo or runs a two-step
 * SMS check: results come back through myHandler, which then calls ModifyPhone to post the new
 * number. Each server reply is parsed into a field in onSuccess and acted on in onFinish, which
 * also closes the shared progress dialog. After each accepted change, the list strings are rebuilt
 * from the application's user object.
 */
package com.melmerix.userinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.melmerix.Json.ResponseJson;
import com.melmerix.Json.UserJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.UserInfolistAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.widget.CircularImage;
import com.melmerix.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class UserInfoActivity extends Activity {

	/**
	 * Backing strings for the list adapter. Their positions matter because the row click listener
	 * branches on them: 0 is the nickname, 1 the age, 3 the phone (userName), 4 the settings row
	 * and 5 the logout row.
	 */
	public List<String> UserInfoList = new ArrayList<String>();

	private ListView mMainListView = null;
	public UserInfolistAdapter mMainlistAdapter = null;
	
	Button  btnClose = null;
	
	/**
	 * One input dialog is reused for nickname, age and phone entry. Its prompt, input type and
	 * length filter are set again before each use.
	 */
	Dialog	InfoInputDialog = null;
	TextView InfoText = null;
	EditText InfoEdit = null;
	Button  btnInfoOK = null;
	Button  btnInfoNO = null;

	private CircularImage faceImage;
	RelativeLayout RelativeLayoutPartAll = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	
	private AppApplication globalApp;
	UserJson userJson = null;
	
	private Dialog progressDialog;
	TextView progressDialogMsg = null;
	
	/**
	 * Chooses what the OK button does: 0 edits the nickname, 1 the age and 2 the phone. List rows
	 * 0 and 1 map straight onto this value, and row 3 maps to 2.
	 */
	int iInputType = 0;
	/**
	 * Debounce state for list taps: a tap on the same row within MaxTime milliseconds of the last
	 * accepted tap is ignored.
	 */
	long lastClick;
	long MaxTime = 1000;
	int lastID = -1;
	
	String OldPhoneNumber = "";
	String NewPhoneNumber = "";
	/**
	 * 0 while the user is entering a new number and asking for a code; 1 once the code has been
	 * sent and the input expects the code.
	 */
	int ModifyPhoneStep = 0;
	/**
	 * Set by ModifyPhone's onSuccess or onFailure and read in its onFinish.
	 */
	ResponseJson responseJson = null;
	
	/**
	 * Action-string broadcasts: the first is sent after a face change and on logout, the sound one
	 * on every resume, the login one after logout.
	 */
	Intent intentForChange   = new Intent("com.melmerix.changeface");
	Intent intentForSound   = new Intent("com.melmerix.sound");
	Intent intentForGetScene = new Intent("com.melmerix.login");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);
		// InitControl builds the list strings and, through SetItemSizeAndPos, the adapter that
		// RefreshListView later notifies.
		InitControl();
		CreatProgressDialog();
		initSDK(this);
	}

	/**
	 * Message codes handled in myHandler: SDK callbacks, and the timeout posted by TimeWaitThread.
	 */
	private static final int MSG_SMSSDK_CALLBACK = 1;
	private static final int TYPE_Close_Dialog = 2;
	/**
	 * Registers one SMS SDK event handler that packs each event code, result and payload into a
	 * Message. It then sends that Message to myHandler, so all dialog and toast work happens in
	 * handleMessage on the thread that built the handler.
	 */
	private void initSDK(Context context){
		SMSSDK.initSDK(context, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		EventHandler eh = new EventHandler(){
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.what = MSG_SMSSDK_CALLBACK;
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				myHandler.sendMessage(msg);

			}
		};

		SMSSDK.registerEventHandler(eh);
	}
	
	/**
	 * Posts the new phone number as the account's userName. Only errorCode 0 counts as success.
	 * Code 3, any other code, and a failed or unparsed reply all put the dialog back at the
	 * number-entry step (ModifyPhoneStep 0, 11-digit numeric input), differing only in the toast
	 * shown.
	 */
	void ModifyPhone(int id,String userName){
		String url = globalApp.getBaseUrl()+ "user/resetusername/";
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("userName", userName);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String JsonString =null;
				try {
					JsonString = new String(responseBody,"UTF-8");
					responseJson = FastJsonTools.createJsonBean(JsonString, ResponseJson.class);
					Log.d("hibot", JsonString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();		
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				responseJson = null;
			}

			@Override
			public void onFinish() {
				if (responseJson != null) {
						if (responseJson.errorCode == 0) {
							Toast.makeText(getApplicationContext(), R.string.layout_toast_reset_done,
									Toast.LENGTH_SHORT).show();
							// The shared user object is updated before RefreshListView so that
							// rebuilt row 3 shows the new number.
							globalApp.getUserJson().userName = NewPhoneNumber;
							RefreshListView();
							InfoInputDialog.dismiss();
						} else if (responseJson.errorCode == 3) {
							InfoText.setText(R.string.layout_input_new_phone);
							InfoEdit.setText("");
							InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							// The 11-character limit matches the exact-length check the OK handler
							// applies in phone mode.
							InfoEdit.setFilters(new InputFilter[] { new LengthFilter(11) });
							iInputType = 2;
							ModifyPhoneStep = 0;
							Toast.makeText(getApplicationContext(), R.string.layout_toast_has_register,
									Toast.LENGTH_SHORT).show();
						} else {
							InfoText.setText(R.string.layout_input_new_phone);
							InfoEdit.setText("");
							InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							InfoEdit.setFilters(new InputFilter[] { new LengthFilter(11) });
							iInputType = 2;
							ModifyPhoneStep = 0;
							Toast.makeText(getApplicationContext(), R.string.layout_toast_reset_error,
									Toast.LENGTH_SHORT).show();
						}
				} else {
					InfoText.setText(R.string.layout_input_new_phone);
					InfoEdit.setText("");
					InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					InfoEdit.setFilters(new InputFilter[] { new LengthFilter(11) });
					iInputType = 2;
					ModifyPhoneStep = 0;
					Toast.makeText(getApplicationContext(),
							R.string.layout_toast_reset_error, Toast.LENGTH_SHORT).show();
				}
				// This closes the spinner that the OK handler opened before submitting the code.
				progressDialog.dismiss();
				super.onFinish();
			}
		});
	}
	
	public Handler myHandler = new Handler(){

		public void handleMessage(Message msg) {
			switch(msg.what){

			case MSG_SMSSDK_CALLBACK:
				int event = msg.arg1;//SDK symbol
				int result = msg.arg2;//The result symbol
			   // Any result other than RESULT_ERROR is treated as success for both the code
			   // request and the code check.
			   if(result != SMSSDK.RESULT_ERROR){
					switch (event) {
					case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
						// The SDK accepted the code, so the number change is now sent to the
						// server, and ModifyPhone's onFinish closes the spinner.
						ModifyPhone(globalApp.getUserJson().id,NewPhoneNumber);	
					break;
					case SMSSDK.EVENT_GET_VERIFICATION_CODE:
						InfoText.setText(R.string.layout_input_code);
						InfoEdit.setFilters(new InputFilter[] { new LengthFilter(16) });
						InfoEdit.setText("");
						// Moving to step 1 makes the next OK press submit the entered text as the
						// verification code.
						ModifyPhoneStep = 1;
						Toast.makeText(UserInfoActivity.this, R.string.layout_toast_code_send,
							    Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					break;

					default:
					break;
					}
				}else{
					progressDialog.dismiss();
					// The step tells which SMS call failed: at step 0 getting the code, at step 1
					// checking it.
					if(ModifyPhoneStep == 0){
					    Toast.makeText(UserInfoActivity.this, R.string.layout_toast_code_get_fail,
					        Toast.LENGTH_SHORT).show();
					}else{
						  Toast.makeText(UserInfoActivity.this, R.string.layout_toast_wrong_code,
							        Toast.LENGTH_SHORT).show();
					}
				}
			 break;
			 
			// Posted by TimeWaitThread about ten seconds after a code request. The spinner is
			// closed only if no code-sent event has moved the flow to step 1 by then.
			case TYPE_Close_Dialog:
					if(ModifyPhoneStep == 0){ // only the wait for the code, not a submit
						progressDialog.dismiss();
					}
					Log.d("hibot", "TYPE_Close_Dialog");
			break;
			
			}

	 }};
	
	
	void InitControl() {
		
		// The six entries line up with the row positions that MyOnItemClickListener branches on.
		UserInfoList.add(globalApp.getUserJson().nickName);
		UserInfoList.add(""+globalApp.getUserJson().age);
		UserInfoList.add("");
		UserInfoList.add(globalApp.getUserJson().userName);
		UserInfoList.add(getString(R.string.layout_title_user_setting));
		UserInfoList.add("");

		InfoInputDialog = new Dialog(this, R.style.Dialog_Fullscreen);
		InfoInputDialog.setContentView(R.layout.info_input);
		InfoEdit = (EditText) InfoInputDialog.findViewById(R.id.InfoEdit);
		btnInfoOK = (Button) InfoInputDialog.findViewById(R.id.InfoOK);
		btnInfoNO = (Button) InfoInputDialog.findViewById(R.id.InfoNO);
		InfoText = (TextView) InfoInputDialog.findViewById(R.id.InfoText);
		// The dialog can only be closed with its buttons or by code, never by the back key or an
		// outside touch.
		InfoInputDialog.setCancelable(false);
		InfoInputDialog.setCanceledOnTouchOutside(false);

		btnInfoOK.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				String strContent = InfoEdit.getText().toString();
				if (iInputType == 0) {
					if (strContent.length() == 0) {
						Toast.makeText(UserInfoActivity.this, R.string.layout_toast_user_nickname_cannot_empty, Toast.LENGTH_SHORT).show();
					} else {
						progressDialogMsg.setText(R.string.layout_progress_modify_user_nickname);
						// In nickname mode the age argument 5 is never sent, because
						// UpdateUserInfo only puts the field chosen by iType.
						UpdateUserInfo(globalApp.getUserJson().id, strContent,
								5, iInputType,0);
						progressDialog.show();
						InfoInputDialog.dismiss();
					}
				} else if (iInputType == 1) {
					if (strContent.length() == 0) {
						Toast.makeText(UserInfoActivity.this, R.string.layout_toast_no_old,
								Toast.LENGTH_SHORT).show();
					} else {
						progressDialogMsg.setText(R.string.layout_progress_modify_old);
						UpdateUserInfo(globalApp.getUserJson().id, "",
								Integer.parseInt(strContent), iInputType,0);
						progressDialog.show();
						InfoInputDialog.dismiss();
					}
				} else if(iInputType == 2){
					if(ModifyPhoneStep == 0){
						// A new number must be exactly 11 characters and differ from the number
						// shown in row 3.
						if (strContent.length() != 11) {
							Toast.makeText(UserInfoActivity.this, R.string.layout_toast_check_phone,
									Toast.LENGTH_SHORT).show();
						}else if (OldPhoneNumber.equals(strContent)) {
							Toast.makeText(UserInfoActivity.this, R.string.layout_toast_same_phone,
									Toast.LENGTH_SHORT).show();
						} else {	
							NewPhoneNumber = strContent;
							SMSSDK.getVerificationCode("86", NewPhoneNumber);
							progressDialogMsg.setText(R.string.layout_progress_get_code);
							progressDialog.show();
							// Starts the roughly ten-second timer that may close the spinner if
							// the SDK never reports a sent code.
							TimeWaitThread timeWaitThread = new TimeWaitThread();
							timeWaitThread.start();
						}
					}else{
						progressDialogMsg.setText(R.string.layout_progress_modify_phone);
						progressDialog.show();
						// At step 1 the text entered is the verification code for the number saved
						// in NewPhoneNumber.
						SMSSDK.submitVerificationCode("86", NewPhoneNumber,strContent);
					}
				}
			}
		});

		btnInfoNO.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				InfoInputDialog.dismiss();
			}
		});

		if(AppApplication.Fonttype != null){
			InfoEdit.setTypeface(AppApplication.Fonttype);
			InfoText.setTypeface(AppApplication.Fonttype);
		}

		faceImage = (CircularImage) findViewById(R.id.face_image);
		// FaceID is indexed by the user's stored headIndex.
		faceImage.setImageResource(globalApp.FaceID[globalApp.getUserJson().headIndex]);
		btnClose = (Button) findViewById(R.id.Close);
		RelativeLayoutPartAll = (RelativeLayout) findViewById(R.id.RelativeLayoutPartAll);
		BgImageView = (ImageView)findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this, R.drawable.face_bg);
		BgImageView.setImageBitmap(bgBitmap);

		SetItemSizeAndPos();
		ButtonAction();
	}
	
	/**
	 * Builds the shared spinner dialog, which cannot be cancelled by the user. Callers set
	 * progressDialogMsg before calling show, and network callbacks or myHandler dismiss it.
	 */
	void CreatProgressDialog() {
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		if(AppApplication.Fonttype != null){
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}

	void ButtonAction() {
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});
		faceImage.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserInfoActivity.this, FaceSelectActivity.class);
				// The reply is handled in onActivityResult, which checks only the result code (1),
				// not this request code.
				startActivityForResult(intent, 1);
			}
		});
		
	}
	
	/**
	 * Clears every key in the "share" preferences file, not only the user fields.
	 */
	void ClearUserData() {
		SharedPreferences preferences = getSharedPreferences("share",
				MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Sends the user id plus the one field chosen by iType: 0 the nickname, 1 the age, 2 the
	 * headIndex. For example, a face change calls (id, "", 0, 2, faceID), so only headIndex is
	 * posted. On errorCode 0 the matching field of the app's user object is updated. Nickname and
	 * age then refresh the list, while a face change sends intentForChange. Any other code or a
	 * failure shows the no-network toast.
	 */
	void UpdateUserInfo(int ID, String nickName, int Age, int iType, int headIndex) {
		String url = globalApp.getBaseUrl() + "user/update/";
		RequestParams params = new RequestParams();
		params.put("id", ID);
		if (iType == 0) {
			params.put("nickName", nickName);
		} else if(iType == 1){
			params.put("age", Age);
		} else if(iType == 2){
			params.put("headIndex", headIndex);
		}

		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String JsonString = null;
				try {
					JsonString = new String(responseBody, "UTF-8");
					userJson = FastJsonTools.createJsonBean(JsonString,
							UserJson.class);
					Log.d("hibot", JsonString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();		
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				userJson = null;
			}
			
			@Override
			public void onFinish() {
				if (userJson != null) {
					if (userJson.errorCode == 0) {
						if(iType == 0){
							globalApp.getUserJson().nickName = nickName;
							RefreshListView();
						}else if(iType == 1){
							globalApp.getUserJson().age = Age;
							RefreshListView();
						}else if(iType == 2){
							globalApp.getUserJson().headIndex = headIndex;
							sendBroadcast(intentForChange);
						}
					} else {
						Toast.makeText(UserInfoActivity.this,
								getString(R.string.layout_toast_no_net), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(UserInfoActivity.this,
							getString(R.string.layout_toast_no_net), Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
				super.onFinish();
			}
		});
	}

	/**
	 * Rebuilds all six positions from the app's user object so that the row indices used for
	 * clicks stay the same.
	 */
	void RefreshListView(){	
		UserInfoList.clear();
		UserInfoList.add(globalApp.getUserJson().nickName);
		UserInfoList.add(""+globalApp.getUserJson().age);
		UserInfoList.add("");
		UserInfoList.add(globalApp.getUserJson().userName);
		UserInfoList.add("");
		UserInfoList.add("");
		mMainlistAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Posts a logout for the current user id. The reply is only logged, and failures are ignored.
	 * Callers go on clearing local state without waiting for it.
	 */
	void LoginOut() {
		String url = globalApp.getBaseUrl() + "user/logout/";
		RequestParams params = new RequestParams();
		params.put("userId", globalApp.getUserJson().id);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String JsonString = null;
				try {
					JsonString = new String(responseBody, "UTF-8");
					Log.d("hibot", JsonString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FaceSelectActivity reports a pick with result code 1 and a "faceID" extra, which
		// defaults to 0. The image changes at once, before the server confirms the new headIndex.
		if(resultCode == 1){
			int faceID = data.getIntExtra("faceID", 0);
			faceImage.setImageResource(globalApp.FaceID[faceID]);
			progressDialogMsg.setText(R.string.layout_progress_modify_face);
			UpdateUserInfo(globalApp.getUserJson().id, "",0,2,faceID);
			progressDialog.show();
			InfoInputDialog.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		UserInfoList.clear();
		if (!bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		
		// Removes the SMS handlers so that later SDK events no longer reach this activity's
		// myHandler.
		SMSSDK.unregisterAllEventHandler();
		globalApp.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Sizes the panel from the screen. Width is 98% of the screen, or 75% when width divided by
	 * height exceeds 0.7. Height is width times fDlgBgH2W, rounded. For example, 1080x1920 gives a
	 * ratio of 0.5625, so the width is (int)(1080*0.98) = 1058. For 1536x2048 the ratio is 0.75,
	 * giving a width of 1152. The close button, list and face image are then sized as the panel's
	 * width or height divided by the app's ratio fields.
	 */
	void SetItemSizeAndPos(){
		DisplayMetrics dm = new DisplayMetrics();      
	    getWindowManager().getDefaultDisplay().getMetrics(dm);      
	    int mScreenWidth = dm.widthPixels; 
	    int mScreenHeight = dm.heightPixels;
	    float fRatioWindowBgW2ScreenBgW = 0.98f;
	    float ratio = (float)mScreenWidth/mScreenHeight;
	    if(ratio > 0.7){
	    	fRatioWindowBgW2ScreenBgW = 0.75f;
	    }
	    RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPartAll.getLayoutParams(); 
	    laParams.width = (int) (mScreenWidth*fRatioWindowBgW2ScreenBgW);
	    laParams.height = (int) (laParams.width*globalApp.fDlgBgH2W+0.5);
	    RelativeLayoutPartAll.setLayoutParams(laParams);
	    
	    btnClose = (Button) findViewById(R.id.Close);
	    RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();      
	    btParams_close.width = (int) (laParams.width/globalApp.fCloseImageW2DlgBgImage);
	    btParams_close.height = (int) (laParams.height/globalApp.fCloseImageH2DlgBgImage);
	    btParams_close.rightMargin = 0;
	    btParams_close.topMargin = 0;
	    btnClose.setLayoutParams(btParams_close);
	    
	    mMainListView = (ListView) findViewById(R.id.UserInfoList);
	    RelativeLayout.LayoutParams laParams_PartCenter = (RelativeLayout.LayoutParams) mMainListView.getLayoutParams();      
	    laParams_PartCenter.width = (int) (laParams.width/globalApp.fCenterPartW2DlgBgImage);
	    laParams_PartCenter.height = (int) (laParams.height/globalApp.fCenterPartH2DlgBgImage);
	    laParams_PartCenter.topMargin = (int) (laParams.height/globalApp.fListTopMargin);
	    laParams_PartCenter.bottomMargin = (int) (laParams.height/globalApp.fListBottomMargin);
	    mMainListView.setLayoutParams(laParams_PartCenter);
		// Each list row is one third of the list's width high.
		int itemH = laParams_PartCenter.width/3;
		mMainlistAdapter = new UserInfolistAdapter(UserInfoActivity.this, UserInfoList, itemH);  
		mMainListView.setAdapter(mMainlistAdapter); 
		mMainListView.setDivider(null);
		mMainListView.setVerticalScrollBarEnabled(true);
		mMainListView.setOnItemClickListener(new MyOnItemClickListener());
		
		RelativeLayout.LayoutParams laParams_Face = (RelativeLayout.LayoutParams) faceImage.getLayoutParams();      
		laParams_Face.width = (int) (laParams.width/globalApp.fFaceImageW2DlgBgImage);
		laParams_Face.height = (int) (laParams.height/globalApp.fFaceImageH2DlgBgImage);
		laParams_Face.topMargin = (int) (laParams.height/globalApp.fFaceTopMargin);
		faceImage.setLayoutParams(laParams_Face);
	}
	
	class MyOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A tap is accepted when more than MaxTime has passed since the last accepted tap, or
			// when it is on a different row. For example, row 0 tapped twice 800 ms apart opens
			// once, but row 1 tapped 200 ms after row 0 opens.
			if(System.currentTimeMillis() - lastClick > MaxTime || lastID != position){
				lastClick = System.currentTimeMillis();
				lastID = position;
				if (position == 0) {
					InfoText.setText(R.string.layout_input_new_nickname);
					InfoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
					InfoEdit.setFilters(new InputFilter[] { new LengthFilter(16) });
					InfoEdit.setText(UserInfoList.get(position));
					InfoEdit.setSelection(InfoEdit.getText().length());
					InfoInputDialog.show();
					iInputType = position;
				}else if (position == 1) {
					InfoText.setText(R.string.layout_input_new_old);
					InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					InfoEdit.setFilters(new InputFilter[] { new LengthFilter(2) });
					InfoEdit.setText(UserInfoList.get(position));
					InfoEdit.setSelection(InfoEdit.getText().length());
					InfoInputDialog.show();
					iInputType = position;
				}else if (position == 3) {
					InfoText.setText(R.string.layout_input_new_phone_);
					InfoEdit.setText("");
					InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					InfoEdit.setFilters(new InputFilter[] { new LengthFilter(11) });
					InfoInputDialog.show();
					iInputType = 2;
					ModifyPhoneStep = 0;
					// Kept so that the OK handler can reject the current number as a new one.
					OldPhoneNumber = UserInfoList.get(position);
				}else if(position == 4){
					 Intent intent = new Intent();
					 intent.setClass(UserInfoActivity.this, UserSetActivity.class);
					 startActivity(intent);	 
				}else if(position == 5){
		 			CustomDialog.Builder builder = new CustomDialog.Builder(UserInfoActivity.this);
					builder.setCancelable(true);
					builder.setMessage(UserInfoActivity.this.getString(R.string.layout_dialog_msg_logout));
			        builder.setTitle(UserInfoActivity.this.getString(R.string.layout_dialog_title));
			        //set the on click listener for the bottom button
			        builder.setPositiveButton(UserInfoActivity.this.getString(R.string.layout_dialog_btn_cancel),
			                new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {
			                        dialog.dismiss();
			                    }
			                });
			        builder.setNegativeButton(UserInfoActivity.this.getString(R.string.layout_dialog_btn_ok_3), 
			                new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {
			                    	dialog.dismiss();
			        				// LoginOut reads the user id when it builds its request, so it
			        				// has to run before setUserJson(null) clears the user.
			        				LoginOut();    
			        				globalApp.setUserJson(null);
			        				ClearUserData();
			        				sendBroadcast(intentForChange);
			        				globalApp.bIsTeacher = false;
			        				
			        				if(globalApp.MainSceneList != null){
				        				for(int j = 0;j < globalApp.MainSceneList.size();j++){
				        					// After a removal, j is decreased so that the element
				        					// shifted into index j is checked too. For [USER,
				        					// USER, X], both USER entries are removed and X stays.
				        					if(globalApp.MainSceneList.get(j).linkType.equals("USER")){
				        						globalApp.MainSceneList.remove(j);
				        						j--;	
				        					}		
				        				}	
			        				}

			        				sendBroadcast(intentForGetScene);
			        				finish();
			                    }
			                });
			        builder.create().show();
				}
			}
		}
	}
		
	/**
	 * Sleeps 100 ms per pass and counts each pass, including one cut short by an interrupt. When
	 * the count passes 100 (about 10.1 seconds), it posts TYPE_Close_Dialog once and ends.
	 */
	class TimeWaitThread extends Thread {
   	int subTime = 0;
   	public  void run() {
		  while(true){
		   try{
				Thread.sleep(100); 
			}catch(InterruptedException e){
				e.printStackTrace();
			}finally{
				subTime++;
				if(subTime > 100){
					Message msg = new Message();
	   				msg.what = TYPE_Close_Dialog;
	   				myHandler.sendMessage(msg);	
	   				break;
	   			}
			}
		}
	} 
  }
	
	@Override
	protected void onResume() {
		// Sent each time the activity comes back to the foreground, not only on first start.
		sendBroadcast(intentForSound);
		super.onResume();
	}
}
