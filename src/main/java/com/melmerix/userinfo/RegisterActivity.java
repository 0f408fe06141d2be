/*
 * Runs a two-step phone sign-up or password-reset screen. First the user requests an SMS code for
 * an 11-digit number. Then they enter the code and a password typed twice. The "iMode" intent
 * extra selects register (1) or reset (any other value), which sets the button art, the title
 * image and the server endpoint. SMS SDK callbacks are forwarded as messages to myHandler, which
 * swaps the input rows after a code is sent. After the code is accepted, myHandler posts the
 * double-MD5 password to the server. On success the activity returns the user name and plain
 * password through setResult(1) and finishes.
 */
package com.melmerix.userinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.melmerix.Json.UserJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.MD5Util;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class RegisterActivity extends Activity {
	private AppApplication globalApp;
	
	Button btnClose = null;
	Button btnRegister = null;
	Button btnGetCode = null;
	EditText UserName_edittext = null;
	EditText CodeEdit = null;
	EditText Password1_edittext = null;
	EditText Password2_edittext = null;
	RelativeLayout		HideRelativeLayout = null;
	RelativeLayout		PhoneRelativeLayout = null;
	
	/**
	 * Set after Register or Resetpwd is started, so a repeated submit event cannot send a second
	 * request; Register's onFinish clears it.
	 */
	boolean             bIsRegistering = false;	
	
	String userName;
	String password1;
	String password2;
	/**
	 * Parsed register response, written by onSuccess and read in onFinish; null there means no
	 * usable reply, shown as a network error.
	 */
	UserJson userJson = null;
	/**
	 * Same role as userJson, but for the reset request.
	 */
	UserJson userJsonForReset = null;
	
	boolean    bExit = false;
	
	private Dialog progressDialog;
	TextView progressDialogMsg = null;
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPart1 = null;
	ImageView      BgImageView = null;
	Bitmap		   bgBitmap = null;
	ImageView      BgLeftImage = null;
	Bitmap		   bgleftBitmap = null;
	/**
	 * Message codes for myHandler: SDK event forwarding, and the code-wait timeout from
	 * TimeWaitThread.
	 */
	private static final int MSG_SMSSDK_CALLBACK = 1;
	private static final int TYPE_Close_Dialog = 2;
	/**
	 * 1 while waiting for an SMS code, 2 once a code has been submitted; selects which error toast
	 * is shown and whether the timeout may dismiss the dialog.
	 */
	int miTipType = 1; 
	int iMode = 1;
	/**
	 * Broadcast on every onResume.
	 */
	Intent intentForSound = new Intent("com.melmerix.sound");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		globalApp = (AppApplication) this.getApplication();
		globalApp.addActivity(this);
		
		UserName_edittext = (EditText) this.findViewById(R.id.PhoneEdit);	
		CodeEdit = (EditText) this.findViewById(R.id.CodeEdit);	
		Password1_edittext = (EditText) this.findViewById(R.id.Password1Edit);	
		Password2_edittext = (EditText) this.findViewById(R.id.Password2Edit);	
		
		if(AppApplication.Fonttype != null)
		{
			UserName_edittext.setTypeface(AppApplication.Fonttype); 
			CodeEdit.setTypeface(AppApplication.Fonttype); 
			Password1_edittext.setTypeface(AppApplication.Fonttype); 
			Password2_edittext.setTypeface(AppApplication.Fonttype);
		}
		// Defaults to 1 (register) when the launching intent carries no extra.
		iMode = getIntent().getIntExtra("iMode", 1);
		
		CreatProgressDialog();
		
		// The SMS SDK must be initialised and its handler registered before the buttons can
		// trigger requests.
		initSDK(this);
		
		// Must run before the iMode check below, because btnRegister is only assigned inside
		// InitControl.
		InitControl();
		
		if(iMode == 1)
		{
			btnRegister.setBackgroundResource(R.drawable.btn_regf_bg);
		}
		else
		{
			btnRegister.setBackgroundResource(R.drawable.btn_reset_bg);
		}
	}
	
	void InitControl()
	{
		/*适配*/
		btnClose = (Button) findViewById(R.id.Close);	
		btnClose.setOnClickListener(new NoDoubleClickListener() {
		
			@Override
			public void onNoDoubleClick(View v) {		
				finish();	
			}
		});
		
		btnGetCode =  (Button) findViewById(R.id.Getcode);
		btnGetCode.setOnClickListener(new NoDoubleClickListener() {
		
			@Override
			public void onNoDoubleClick(View v) {
				miTipType = 1;
				userName = UserName_edittext.getText().toString();	
				// Only the length is checked, not whether every character is a digit; the number
				// is sent with country code 86.
				if(userName.length() != 11)
				{
					Toast.makeText(RegisterActivity.this, R.string.layout_toast_wrong_phone, Toast.LENGTH_SHORT).show();	
				}
				else
				{
					SMSSDK.getVerificationCode("86", userName);	
					progressDialogMsg.setText(R.string.layout_progress_get_code);
					// The dialog cannot be cancelled by the user. It closes on the SDK success or
					// error callback, or when TimeWaitThread's timeout fires while miTipType is
					// still 1.
					progressDialog.show();
					
					// A new timeout thread starts on every accepted tap.
					TimeWaitThread timeWaitThread = new TimeWaitThread ();
					timeWaitThread.start ();
					
				}
			}
		});
				
		btnRegister = (Button) findViewById(R.id.Register);
		btnRegister.setOnClickListener(new NoDoubleClickListener() {
				
					@Override
					public void onNoDoubleClick(View v) {
						// bIsInputOk also refreshes userName and password1, which Register and
						// Resetpwd read later.
						if(bIsInputOk())
						{
							try {
								String verifyCode = CodeEdit.getText().toString();
								// The answer arrives asynchronously as
								// EVENT_SUBMIT_VERIFICATION_CODE in myHandler, which is the only
								// place the server request is sent from.
								SMSSDK.submitVerificationCode("86", userName, verifyCode);
								// Switching to 2 also stops a still-running TimeWaitThread from
								// dismissing the registration dialog.
								miTipType = 2;
								if(iMode == 1)
								{
									progressDialogMsg.setText(R.string.layout_progress_register);
									progressDialog.show();
								}
								else
								{
									progressDialogMsg.setText(R.string.layout_progress_reset_psw);
									progressDialog.show();		
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					}
				});		
		
		
		
		
		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		HideRelativeLayout = (RelativeLayout) findViewById(R.id.HideRelativeLayout);
		PhoneRelativeLayout = (RelativeLayout) findViewById(R.id.PhoneRelativeLayout);
		
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		
		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		if(iMode == 1)
		{
			bgleftBitmap = globalApp.readBitMap(this, R.drawable.reg_title);
		}
		else
		{
			bgleftBitmap =  globalApp.readBitMap(this, R.drawable.reset_title);
		}
		BgLeftImage.setImageBitmap(bgleftBitmap);
		
		btnClose = (Button) findViewById(R.id.Close);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		
		// Runs last because it resizes every view looked up above, including the two buttons.
		SetItemSizeAndPos();
	}
	/**
	 * Builds one transparent, modal loading dialog that is reused for every wait; callers only
	 * change progressDialogMsg before showing it.
	 */
	void CreatProgressDialog()
	{
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if(AppApplication.Fonttype != null)
		{
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}
	/*适配*/
	void SetItemSizeAndPos() {
		// 获取屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		
		// Phones get a dialog 98% of screen width. Example: 1080x1920 gives ratio 0.5625, so width
		// = 1058 px. 1536x2048 gives ratio 0.75 > 0.7, so width = 0.75 * 1536 = 1152 px.
		float fRatioWindowBgW2ScreenBgW = 0.98f;

		float ratio = (float) mScreenWidth / mScreenHeight;
		if (ratio > 0.7) // pad
		{
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}

		// 窗口
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows width through the global height-to-width factor; adding 0.5 before the
		// cast rounds to the nearest pixel.
		laParams.height = (int) ((laParams.width * globalApp.fDlgBgH2W) + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);

		// 左上角控件
		RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage.getLayoutParams();
		// Child sizes divide the dialog size by globalApp factors, so each factor says how many
		// times larger the dialog is than the child.
		btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		btParams_left.leftMargin = 0;
		btParams_left.topMargin = 0;
		BgLeftImage.setLayoutParams(btParams_left);

		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);
		
		// 中间控件

		RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams) RelativeLayoutPart1.getLayoutParams();
		laParams_ListView.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_ListView.height = (int) (laParams.height / globalApp.fCenterPartH2DlgBgImage);
		RelativeLayoutPart1.setLayoutParams(laParams_ListView);
		
		RelativeLayout.LayoutParams btParams_Register = (RelativeLayout.LayoutParams) btnRegister.getLayoutParams();
		btParams_Register.width = (int) (laParams.width / globalApp.fBgImageW2LoginBtnW_ForOther);
		btParams_Register.height = (int) (laParams.height / globalApp.fBgImageH2LoginBtnH_ForOther);
		btnRegister.setLayoutParams(btParams_Register);
		
		RelativeLayout.LayoutParams btParams_GetCode = (RelativeLayout.LayoutParams) btnGetCode.getLayoutParams();
		btParams_GetCode.width = (int) (laParams.width / globalApp.fBgImageW2GetCodeBtnW_ForOther);
		btParams_GetCode.height = (int) (laParams.height / globalApp.fBgImageH2GetCodeBtnH_ForOther);	
		btnGetCode.setLayoutParams(btParams_GetCode);
		
		RelativeLayout.LayoutParams btParams_UserName_edittext = (RelativeLayout.LayoutParams) UserName_edittext.getLayoutParams();
		btParams_UserName_edittext.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		// Edit boxes take their height from their own width through fEditH2W, not from the dialog
		// height.
		btParams_UserName_edittext.height = (int) (btParams_UserName_edittext.width * globalApp.fEditH2W);
		UserName_edittext.setLayoutParams(btParams_UserName_edittext);
		
		RelativeLayout.LayoutParams btParams_CodeEdit = (RelativeLayout.LayoutParams) CodeEdit.getLayoutParams();
		btParams_CodeEdit.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		btParams_CodeEdit.height = (int) (btParams_CodeEdit.width * globalApp.fEditH2W);
		CodeEdit.setLayoutParams(btParams_CodeEdit);
		
		RelativeLayout.LayoutParams btParams_Password1_edittext = (RelativeLayout.LayoutParams) Password1_edittext.getLayoutParams();
		btParams_Password1_edittext.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		btParams_Password1_edittext.height = (int) (btParams_Password1_edittext.width * globalApp.fEditH2W);
		Password1_edittext.setLayoutParams(btParams_Password1_edittext);
		
		RelativeLayout.LayoutParams btParams_Password2_edittext = (RelativeLayout.LayoutParams) Password2_edittext.getLayoutParams();
		btParams_Password2_edittext.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		btParams_Password2_edittext.height = (int) (btParams_Password2_edittext.width * globalApp.fEditH2W);
		Password2_edittext.setLayoutParams(btParams_Password2_edittext);
		
	}
	private void initSDK(Context context) {
		
		
		SMSSDK.initSDK(context, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		// afterEvent packs the event into arg1, the result into arg2 and the payload into obj. It
		// hands the message to myHandler so that all UI changes happen in handleMessage.
		EventHandler eh = new EventHandler() {
			@Override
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
	 * Checks run in order and only the first failure shows a toast. Example: 11-digit phone,
	 * "abc123" twice passes, but "abc12" twice fails the 6–12 length rule. The SMS code field is
	 * not checked here.
	 */
	boolean bIsInputOk()
	{
		boolean ret = false;
		userName = UserName_edittext.getText().toString();
		password1 = Password1_edittext.getText().toString();
		password2 = Password2_edittext.getText().toString();
		 	
		if(userName.length() != 11)
		{
			Toast.makeText(RegisterActivity.this, getString(R.string.layout_toast_wrong_phone), Toast.LENGTH_SHORT).show();
		}
		else if(!password1.equals(password2))
		{
			Toast.makeText(RegisterActivity.this, R.string.layout_toast_wrong_two_psw, Toast.LENGTH_SHORT).show();
		}
		else if(password1.length() > 12 || password1.length() < 6 || password2.length() > 12 || password2.length() < 6)
		{
			Toast.makeText(RegisterActivity.this, R.string.layout_toast_check_psw,
					Toast.LENGTH_SHORT).show();
		}
		else
			ret = true;	
		
		return ret;
	}
	
	/**
	 * Created as a field during activity construction, so handleMessage runs on the main thread's
	 * looper.
	 */
	public Handler myHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) { 
			switch(msg.what)
			{
				case TYPE_Close_Dialog:
				{
					// After a submission miTipType is 2, so a late timeout leaves the
					// register/reset dialog open.
					if(miTipType == 1) // only the wait for the code, not a register or reset
					{
						progressDialog.dismiss();
					}
					Log.d("hibot","TYPE_Close_Dialog");
					break;
				}
				case MSG_SMSSDK_CALLBACK:	
				{
					// arg2 is the SMS SDK result
					if(msg.arg2 != SMSSDK.RESULT_ERROR)
					{
						int event = msg.arg1;
						switch(event)
						{
							// The code was sent: hide the phone row and get-code button, and show
							// the code/password rows and the submit button.
							case SMSSDK.EVENT_GET_VERIFICATION_CODE:
							{
								progressDialog.dismiss();
								btnGetCode.setVisibility(View.GONE);
								btnRegister.setVisibility(View.VISIBLE);
								PhoneRelativeLayout.setVisibility(View.GONE);
								HideRelativeLayout.setVisibility(View.VISIBLE);
								Toast.makeText(RegisterActivity.this, R.string.layout_toast_code_send, Toast.LENGTH_SHORT).show();	
								
								break;
							}

							case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
							{
								// Guards against a second submit event starting a duplicate
								// request while one is pending.
								if(!bIsRegistering)
								{
									if(iMode == 1)
									{
										Register();
										bIsRegistering = true;
									}
									else
									{
										Resetpwd();	
										bIsRegistering = true;
									}
									
								}
								break;
							}
							default:
								break;
						}
					}
					else
					{
						// Any SDK error closes the dialog; miTipType tells whether it came from
						// the code request or the code submission.
						progressDialog.dismiss();
						if(miTipType == 1)
						{
							Toast.makeText(RegisterActivity.this, R.string.layout_toast_get_code_fail, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(RegisterActivity.this, R.string.layout_toast_register_error, Toast.LENGTH_SHORT).show();	
						}
					}
					
					break;
				}
			}
		};
	};

	/**
	 * Sends the phone number and MD5(MD5(password1)) to the register endpoint. onFinish runs after
	 * onSuccess or onFailure and decides the outcome from userJson.
	 */
	void Register()
	{
		String urlString = globalApp.getBaseUrl() + "user/register/";
		String MD5password = MD5Util.getMD5String(password1);
		MD5password = MD5Util.getMD5String(MD5password);
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", MD5password);
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				
				bIsRegistering = false;
				if(userJson != null)
				{
					// errorCode 0 means registered and 3 means the number is already registered;
					// any other code is a generic failure.
					if(userJson.errorCode == 0)
					{
						//验证成功	
						Toast.makeText(RegisterActivity.this, R.string.layout_toast_register_done, Toast.LENGTH_SHORT).show();
						Intent it = new Intent();
						it.putExtra("userName", userName);
						it.putExtra("password", password1);
						// Result code 1 carries the plain password, not the hash, back to the
						// caller.
						RegisterActivity.this.setResult(1, it);
						RegisterActivity.this.finish();
					}		
					else if(userJson.errorCode == 3)
					{
						//存在
						Toast.makeText(RegisterActivity.this, R.string.layout_toast_has_register, Toast.LENGTH_SHORT).show();
					}
					else
					{
						//错误
						Toast.makeText(RegisterActivity.this, R.string.layout_toast_register_fai, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					//网络异常
					Toast.makeText(RegisterActivity.this, R.string.layout_toast_no_net, Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
				
				super.onFinish();
			};

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try {
					
					String JsonString = new String(responseBody, "UTF-8");
					userJson = FastJsonTools.createJsonBean(JsonString, UserJson.class);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}			
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
				// Clearing it makes onFinish report a network error instead of reusing an earlier
				// response.
				userJson = null;
				// 失败，调用
			};
		});
	
	}
	/**
	 * Same request shape as Register, sent to the reset endpoint. Every branch of onFinish
	 * finishes the activity, so bIsRegistering is not reset.
	 */
	void Resetpwd()
	{
		String urlString = globalApp.getBaseUrl() + "user/resetpwd/";
		String MD5password = MD5Util.getMD5String(password1);
		MD5password = MD5Util.getMD5String(MD5password);
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", MD5password);
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				
				progressDialog.dismiss();
				if(userJsonForReset != null)
				{
					if(userJsonForReset.errorCode == 0)
					{
						Toast.makeText(RegisterActivity.this, R.string.layout_toast_reset_psw_done, Toast.LENGTH_SHORT).show();
						Intent it = new Intent();
						it.putExtra("userName", userName);
						it.putExtra("password", password1);
						RegisterActivity.this.setResult(1, it);
						RegisterActivity.this.finish();
					}
					else
					{
						Toast.makeText(RegisterActivity.this, R.string.layout_toast_reset_psw_error, Toast.LENGTH_SHORT).show();
						RegisterActivity.this.finish();
					}
				}		
				else
				{	
					Toast.makeText(RegisterActivity.this, R.string.layout_toast_no_net, Toast.LENGTH_SHORT).show();
					RegisterActivity.this.finish();
				}
							
				super.onFinish();
			};

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try 
				{
					String JsonString = new String(responseBody, "UTF-8");
					userJsonForReset = FastJsonTools.createJsonBean(JsonString, UserJson.class);
					Log.d("hibot", JsonString);
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}			
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							
				// 失败，调用
			};
		});
	}
	
	@Override
	protected void onDestroy()
	{
		// Removes every SMS SDK event handler, not only the one registered by initSDK.
		SMSSDK.unregisterAllEventHandler();
		
		bExit = true;
		HttpUtil.stop(this.getApplicationContext(), true);
		
		// The isRecycled check keeps a second onDestroy pass from recycling the same bitmap twice.
		if(bgBitmap != null && !bgBitmap.isRecycled())
		{
			bgBitmap.recycle();
			System.gc();//提醒系统及时回收
				
		}
		
		if(bgleftBitmap != null && !bgleftBitmap.isRecycled())
		{
			bgleftBitmap.recycle();
			System.gc();//提醒系统及时回收
				
		}
		globalApp.removeActivity(this);
		super.onDestroy();	
	}

	@Override
	protected void onResume() {
		sendBroadcast(intentForSound);
		super.onResume();
	}

	/*验证码等待框消失线程*/
	class TimeWaitThread extends Thread
	{
 		/**
 		 * Counts 100 ms sleeps. After 101 ticks (about 10.1 s) it posts TYPE_Close_Dialog once and
 		 * ends.
 		 */
 		int subTime = 0;
 		@Override
 		public void run()
 		{
 			while(true)
 			{
 				try 
 				{
 					Thread.sleep(100);
 				} 
 				catch (InterruptedException e) 
 				{
 					e.printStackTrace();
 				}
 				finally
 				{
 					// Incremented in finally, so an interrupted sleep still counts toward the
 					// timeout.
 					subTime++;
 					if(subTime > 100)
 					{
 						Message msg = new Message(); 
 						msg.what = TYPE_Close_Dialog; 
 						myHandler.sendMessage(msg); 
 						return;
 					}
 				}
 			}
 		}

	}
}
