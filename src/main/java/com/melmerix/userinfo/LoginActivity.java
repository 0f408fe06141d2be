/*
 * Signs a user in with a phone number and password, fetches that user's main scenes, downloads
 * every scene image, and only then closes with result 2 and sends its broadcasts. The login button
 * validates input and calls Login. Login's callback calls GetMainSceneFromNetWork, which builds
 * ImageDownLoadURLList and starts DownLoadImages. Each image result is posted to MyHandler, which
 * updates the shared counters and either retries the failed images or calls
 * FinishAndGoToMainScene. bIsLoging and the progress dialog stay active across this whole chain,
 * and every failure branch must clear both so the button works again.
 */
package com.melmerix.userinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.melmerix.Json.MainSceneJson;
import com.melmerix.Json.UserJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.MD5Util;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.DownLoadImageInfo;
import com.melmerix.hibot.R;
import com.melmerix.imageOptions.LoadOptionsForDownLoadImage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Most fields are shared across the asynchronous steps of one login attempt. The counters and
 * retry count are reset at defined points: DownLoadImages resets the counters, and the login
 * button resets iRetryCounts.
 */
public class LoginActivity extends Activity {
	private AppApplication globalApp;
	private Dialog progressDialog;
	
	Button btnClose = null;
	Button btnDL = null;
	Button btnForgetPsw = null;
	Button btnRegister = null;
	EditText Phone_edittext = null;
	EditText Password_edittext = null;
	String userName;
	String password;
	/**
	 * Set when the login button starts a request, and cleared on every failure path and on
	 * success, so repeated taps cannot start parallel logins.
	 */
	boolean bIsLoging = false;
	
	UserJson userJson = null;
	/**
	 * Set in onDestroy so network callbacks that arrive after the activity is gone skip their UI
	 * work.
	 */
	boolean bExit = false;
	
	TextView progressDialogMsg = null;
	
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPart1 = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;
	
	Intent intentForChange = new Intent("com.melmerix.changeface");
	Intent intentForGetScene = new Intent("com.melmerix.login");
	Intent intentForSound = new Intent("com.melmerix.sound");
	List<MainSceneJson> MainSceneList_temp = null;
	/**
	 * Holds the double-MD5 hash sent to the server; only this hash, not the typed password, is
	 * written to preferences on success.
	 */
	String newPassWord = "";
	/**
	 * One entry per image to fetch; bLoadOK marks which entries a retry round must request again.
	 */
	List<DownLoadImageInfo> ImageDownLoadURLList = new ArrayList<DownLoadImageInfo>();
	int TotalNumberOfDowaLoadImage = 0;
	int OKNumberOfDowaLoadImage = 0;
	int ErrorNumberOfDowaLoadImage = 0;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions optionsForDownLoadImage;
	MyHandler myHandler = null;
	boolean bDownLoadAllImage = false;
	/**
	 * Number of retry rounds used; ShowDownLoadImageErrorDialog allows three before it gives up.
	 */
	int iRetryCounts = 0;
	

	private static final int TYPE_DownLoadImageOK = 2;
	private static final int TYPE_DownLoadImageError = 3;
	  
	/**
	 * Holds the activity through a WeakReference so queued image messages do not keep a destroyed
	 * activity alive; if it has been collected, the message is dropped. Created in onCreate, so
	 * messages are handled on the main thread and the counters are only changed there.
	 */
	static class MyHandler extends Handler {    
        WeakReference<LoginActivity> mActivity;    
          
        MyHandler(LoginActivity activity) {    
            mActivity = new WeakReference<LoginActivity>(activity);    
        }    
      
        @Override    
        public void handleMessage(Message msg) {  
        	final LoginActivity theActivity = mActivity.get();  
            if( theActivity == null ) {
            	return;
            }

            switch(msg.what){
            // SetDownLoadProgress runs first so the error check sees this success in its sum.
            // Example: total 4, with 3 OK and 1 error already counted, this success makes the sum
            // 4. If an earlier image failed, this triggers the retry instead of waiting forever.
            case TYPE_DownLoadImageOK:
            	theActivity.SetDownLoadProgress();
            	theActivity.ShowDownLoadImageErrorDialog();
            	theActivity.FinishAndGoToMainScene();
            	break;
            	
            // An error can be the last result of a round, so the error check runs here too.
            case TYPE_DownLoadImageError:
            	theActivity.ErrorNumberOfDowaLoadImage++;
            	theActivity.ShowDownLoadImageErrorDialog();
            	break;            
            default:
            	break;
            }
            super.handleMessage(msg);   
        }    
    } 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		// The handler must exist before any download starts, because the image callbacks post to
		// it.
		myHandler = new MyHandler(LoginActivity.this);
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(LoginActivity.this);
		
		optionsForDownLoadImage = LoadOptionsForDownLoadImage.getListOptions();
		
		Phone_edittext = (EditText) findViewById(R.id.PhoneEdit);
		Password_edittext = (EditText) findViewById(R.id.PasswordEdit);
		if (AppApplication.Fonttype!=null) {
			Phone_edittext.setTypeface(AppApplication.Fonttype);
			Password_edittext.setTypeface(AppApplication.Fonttype);	
		}
		
		// Must run before InitControl, because the login button's listener writes into
		// progressDialogMsg.
		CreatProgressDialog();
		
		InitControl();
	}
	
	void InitControl(){
		btnClose = (Button) findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {  
			@Override  
			public void onNoDoubleClick(View v) {  
				finish();
			}
		});
		btnDL = (Button) findViewById(R.id.Login);
		btnDL.setOnClickListener(new NoDoubleClickListener() {  
			@Override  
			public void onNoDoubleClick(View v) {  
				// Input is checked first. The bIsLoging guard then ignores taps while a login is
				// in progress, and each new attempt gets a fresh retry budget.
				if( bIsInputOk()) {
					if( !bIsLoging ) {
						iRetryCounts = 0;
						progressDialogMsg.setText(R.string.layout_progress_login);
						progressDialog.show();
						Login();
						bIsLoging = true;
					}
				}
			}
		});
		btnForgetPsw = (Button) findViewById(R.id.ForgetPsw);
		btnForgetPsw.setOnClickListener(new NoDoubleClickListener() {  
			@Override  
			public void onNoDoubleClick(View v) {  
				// Opens the same RegisterActivity as the register button, but with iMode 2 instead
				// of 1. Both use request code 1, so onActivityResult handles them alike.
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("iMode", 2);
				startActivityForResult(intent,1);	
			}
		});

		btnRegister = (Button) findViewById(R.id.Register);
		btnRegister.setOnClickListener(new NoDoubleClickListener() {  
			@Override  
			public void onNoDoubleClick(View v) {  
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("iMode", 1);
				startActivityForResult(intent,1);
			}
		});
		
		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		BgImageView = (ImageView)findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(LoginActivity.this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		
		BgLeftImage = (ImageView)findViewById(R.id.BgLeftImage);
		bgleftBitmap = globalApp.readBitMap(LoginActivity.this, R.drawable.login_title);
		BgLeftImage.setImageBitmap(bgleftBitmap);
		
		btnClose = (Button) findViewById(R.id.Close);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		SetItemSizeAndPos();
	}
	
	/**
	 * Sizes the dialog from the screen and derives every child size from the dialog. Wider screens
	 * get a narrower dialog. Example: 1280x800 gives a ratio of 1.6 > 0.7, so the width factor is
	 * 0.75 and the dialog is 960 px wide. A 720x1280 screen gives 0.5625, so the factor stays 0.98
	 * and the dialog is 705 px wide.
	 */
	void SetItemSizeAndPos() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        float fRatioWindowBgW2ScreenBgW = 0.98f;
        float ratio = (float)mScreenWidth/(float)mScreenHeight;
        if( ratio > 0.7 ) {
        	fRatioWindowBgW2ScreenBgW = 0.75f;
        }
        
        RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
        laParams.width = (int)(mScreenWidth*fRatioWindowBgW2ScreenBgW);
        // Height follows from the width through the shared height-to-width ratio; adding 0.5
        // before the int cast rounds to nearest instead of truncating.
        laParams.height = (int)(laParams.width*globalApp.fDlgBgH2W+0.5);
        RelativeLayoutPart.setLayoutParams(laParams); 
        
        RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage.getLayoutParams();
        // Each child is sized by dividing the dialog's width and height by a ratio kept in
        // AppApplication, so the layout scales with the screen.
        btParams_left.width = (int)(laParams.width/globalApp.fLeftTopImageW2DlgBgImage);
        btParams_left.height = (int)(laParams.height/globalApp.fLeftTopImageH2DlgBgImage);
        btParams_left.leftMargin = 0;
        btParams_left.topMargin = 0;
        BgLeftImage.setLayoutParams(btParams_left); //设置左上角图象的大小和位置
        
        RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
        btParams_close.width = (int)(laParams.width/globalApp.fCloseImageW2DlgBgImage);
        btParams_close.height = (int)(laParams.height/globalApp.fCloseImageH2DlgBgImage);
        btParams_close.rightMargin = 0;
        btParams_close.topMargin = 0;
        btnClose.setLayoutParams(btParams_close);
        
        RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams) RelativeLayoutPart1.getLayoutParams();
        laParams_ListView.width = (int)(laParams.width/globalApp.fCenterPartW2DlgBgImage);
        laParams_ListView.height = (int)(laParams.height/globalApp.fCenterPartH2DlgBgImage);
        RelativeLayoutPart1.setLayoutParams(laParams_ListView); //中间区域的大小
        
        RelativeLayout.LayoutParams btParams_DL = (RelativeLayout.LayoutParams) btnDL.getLayoutParams();
        btParams_DL.width = (int)(laParams.width/globalApp.fBgImageW2LoginBtnW_ForOther);
        btParams_DL.height = (int)(laParams.height/globalApp.fBgImageH2LoginBtnH_ForOther);
        btnDL.setLayoutParams(btParams_DL); //设置登录按钮的大小
        
        RelativeLayout.LayoutParams btParams_Forget = (RelativeLayout.LayoutParams) btnForgetPsw.getLayoutParams();
        btParams_Forget.width = (int)(laParams.width/globalApp.fBgImageW2ForgetBtnW_ForOther);
        btParams_Forget.height = (int)(laParams.height/globalApp.fBgImageH2ForgetBtnH_ForOther);
        btnForgetPsw.setLayoutParams(btParams_Forget); //忘记密码按钮的大小
        
        RelativeLayout.LayoutParams btParams_Register = (RelativeLayout.LayoutParams) btnRegister.getLayoutParams();
        btParams_Register.width = (int)(laParams.width/globalApp.fBgImageW2RegisterBtnW_ForOther);
        btParams_Register.height = (int)(laParams.height/globalApp.fBgImageH2RegisterBtnH_ForOther);
        btnRegister.setLayoutParams(btParams_Register); //注册按钮的大小
        
        RelativeLayout.LayoutParams btParams_PhoneEdit = (RelativeLayout.LayoutParams) Phone_edittext.getLayoutParams();
        btParams_PhoneEdit.width = (int)(laParams.width/globalApp.fBgImageW2EditW);
        // The edit box height comes from its own width, not the dialog height, so the box keeps a
        // fixed aspect ratio.
        btParams_PhoneEdit.height = (int)(btParams_PhoneEdit.width*globalApp.fEditH2W);
        Phone_edittext.setLayoutParams(btParams_PhoneEdit);//账户编辑框的大小
        
        RelativeLayout.LayoutParams btParams_PasswordEdit = (RelativeLayout.LayoutParams) Password_edittext.getLayoutParams();
        btParams_PasswordEdit.width = (int)(laParams.width/globalApp.fBgImageW2EditW);
        btParams_PasswordEdit.height = (int)(btParams_PasswordEdit.width*globalApp.fEditH2W);
        Password_edittext.setLayoutParams(btParams_PasswordEdit); //密码编辑框的大小
        
        lableImage1 = (ImageView) findViewById(R.id.lableImage1);
        lableImage2 = (ImageView) findViewById(R.id.lableImage2);
        RelativeLayout.LayoutParams btParams_lableImage1 = (RelativeLayout.LayoutParams) lableImage1.getLayoutParams();
        // The label images are squares as tall as the edit boxes, so each icon lines up with its
        // field.
        btParams_lableImage1.width = btParams_PasswordEdit.height;
        btParams_lableImage1.height = btParams_PasswordEdit.height;
        lableImage1.setLayoutParams(btParams_lableImage1);
        
        RelativeLayout.LayoutParams btParams_lableImage2 = (RelativeLayout.LayoutParams) lableImage2.getLayoutParams();
        btParams_lableImage2.width = btParams_PasswordEdit.height;
        btParams_lableImage2.height = btParams_PasswordEdit.height;
        lableImage2.setLayoutParams(btParams_lableImage2); 
	}
	
    ImageView lableImage1;
    ImageView lableImage2;
	
	/**
	 * Also copies the field texts into userName and password, which Login reads afterwards. The
	 * phone must be exactly 11 characters and the password 6 to 16 inclusive. For example, a
	 * 5-character password shows the password toast and returns false.
	 */
	boolean bIsInputOk(){
		boolean bResult = false;
		userName = Phone_edittext.getText().toString();
		password = Password_edittext.getText().toString();
		if( userName.length() != 11 ){
			Toast.makeText(LoginActivity.this, R.string.layout_toast_check_phone, Toast.LENGTH_SHORT).show();
		}
		else if( password.length()>16 || password.length()<6 ){
			Toast.makeText(LoginActivity.this, R.string.layout_toast_check_psw, Toast.LENGTH_SHORT).show();
		}
		else{
			bResult = true;
		}
		return bResult;
	}
	
	void CreatProgressDialog(){		
		progressDialog = new Dialog(LoginActivity.this,R.style.progress_dialog);
        progressDialog.setContentView(R.layout.progressdialog);
		// Taps outside do not close the dialog, but the back key does, because cancelable is true.
		progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        if (AppApplication.Fonttype!=null) {
        	progressDialogMsg.setTypeface(AppApplication.Fonttype);
        }
   	}
	
	/**
	 * Sends the password hashed twice with MD5. onFinish runs after onSuccess or onFailure has set
	 * userJson, so the decision is made there. Only errorCode 0 moves on to the scene request; any
	 * other code or a null result shows a toast and re-enables login.
	 */
	void Login(){
		String urlString =globalApp.getBaseUrl()+"user/login/";
		Log.e("URL",urlString);
		String MD5password = MD5Util.getMD5String(password);
		MD5password = MD5Util.getMD5String(MD5password);
		
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", MD5password);
		params.put("device", "Android");
		// Remembered here so FinishAndGoToMainScene can save the same hash that the server
		// accepted.
		newPassWord = MD5password;
		
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					userJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), UserJson.class);
					Log.d("Json!", userJson.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				userJson = null;
			}
			@Override
			public void onFinish() {
				// Skipped after onDestroy, so toasts and dialog calls are not made on a destroyed
				// activity.
				if( !bExit ) {
					if( userJson != null ) {
						Log.e("Json",userJson.toString());
						if( userJson.errorCode == 0 ) {
							GetMainSceneFromNetWork(userJson.id);
						}
						else{
							Toast.makeText(LoginActivity.this, R.string.layout_toast_wrong_account_or_psw, Toast.LENGTH_SHORT).show();
							bIsLoging = false;
							progressDialog.dismiss();
						}
					}
					else {
						Toast.makeText(LoginActivity.this, R.string.layout_toast_login_error, Toast.LENGTH_SHORT).show();
						bIsLoging = false;
						progressDialog.dismiss();
					}
				}
				super.onFinish();
			}
		});
	}
	
	
	/**
	 * Writes both values to the private "share" preferences; commit writes synchronously before
	 * returning.
	 */
	void SavePassWord(String userName,String password){
		SharedPreferences sharedPreferences = getSharedPreferences("share", 
				MODE_PRIVATE);  
		SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userName", userName);
        editor.putString("password", password);
        editor.commit(); 
    }
	
	/**
	 * A resultCode of 1 from RegisterActivity carries credentials, and these trigger an immediate
	 * login. The bIsInputOk check is bypassed here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==1) {
			userName = data.getStringExtra("userName");
			password = data.getStringExtra("password");
	        progressDialogMsg.setText(getString(R.string.layout_progress_login));
			progressDialog.show();
			Log.d("hibot","userName="+userName);
			Login();
		}
	}

	protected void onDestroy() {
		// Must be set before requests are stopped, so any onFinish that still runs sees it and
		// does nothing.
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);
		// Both bitmaps are recycled only if not already recycled, to release the decoded
		// backgrounds along with the activity.
		if(!bgBitmap.isRecycled()) {   
			bgBitmap.recycle();
		    System.gc();
		}
		if(bgleftBitmap != null && !bgleftBitmap.isRecycled()){   
			bgleftBitmap.recycle();
		    System.gc();
		}
		if( MainSceneList_temp != null ) {
			MainSceneList_temp.clear();
		}
		
		globalApp.removeActivity(LoginActivity.this);
		super.onDestroy();
	}
	protected void onResume() {
		// Sent on every resume, not only the first start.
		sendBroadcast(intentForSound);
		super.onResume();
	}
	/**
	 * Requests the scene list for the user id returned by login. Success copies it into the shared
	 * globalApp.MainSceneList. A null result or an empty list ends the attempt with the
	 * login-error toast.
	 */
	public void GetMainSceneFromNetWork(int userID){
		String urlString = globalApp.getBaseUrl()+"main/scene/"+"user/?user_id="+userID;
		HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					MainSceneList_temp = FastJsonTools.createJsonToListBean(new String(responseBody, "UTF-8"), MainSceneJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					MainSceneList_temp= null;
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MainSceneList_temp = null;
			}
			@Override
			public void onFinish() {
				if( MainSceneList_temp != null) {
					globalApp.MainSceneList.clear();
					globalApp.MainSceneList.addAll(MainSceneList_temp);
					
					ImageDownLoadURLList.clear();          //下载
					int size = globalApp.MainSceneList.size();
					if( size > 0 ) {
						
						// Decrementing i after a removal re-checks the element that shifted into
						// slot i. Example: with scene counts [2,0,0,3], both empty entries are
						// removed and [2,3] remain.
						for( int i=0;i<globalApp.MainSceneList.size();i++ ) { //刪除scenes列表是空的LIst
							if( globalApp.MainSceneList.get(i).scenes.size() == 0 ){
								globalApp.MainSceneList.remove(i);
								i--;
							}
						}
						
						size = globalApp.MainSceneList.size();
						if( size == 0 ) {   //过滤后没有场景,与空列表一样提示
							Toast.makeText(LoginActivity.this, getString(R.string.layout_toast_login_error), Toast.LENGTH_SHORT).show();
							bIsLoging = false;
							progressDialog.dismiss();
						}
						// Reset before the loop, so the flag reflects only the current list. A
						// single USER entry is enough to set it.
						globalApp.bIsTeacher = false;
						for( int i=0;i<size;i++ ) {   //linkType为USER时该用户是教师
							if( globalApp.MainSceneList.get(i).linkType.equals("USER") ) {
								globalApp.bIsTeacher = true;
								Log.d("hibot", "\u9470\u4f78\u7b00\u9427\u8bf2\u7d8d\u9352\u56e8\u5d32");
							}
							// Each main scene contributes one background URL followed by one icon
							// URL per sub-scene. Example: two main scenes with 3 and 1 sub-scenes
							// give 2 + 4 = 6 entries.
							DownLoadImageInfo downLoadImageInfo1 = new DownLoadImageInfo();
							downLoadImageInfo1.strImageURL = globalApp.getBaseUrl()+globalApp.MainSceneList.get(i).backGroundFilePath;
							downLoadImageInfo1.bLoadOK = false;
							ImageDownLoadURLList.add(downLoadImageInfo1);
							
							int subsize = globalApp.MainSceneList.get(i).scenes.size();
							for( int j=0;j<subsize;j++ ) {
								DownLoadImageInfo downLoadImageInfo2 = new DownLoadImageInfo();
								downLoadImageInfo2.strImageURL = globalApp.getBaseUrl()+globalApp.MainSceneList.get(i).scenes.get(j).iconFilePath;
								downLoadImageInfo2.bLoadOK = false;
								ImageDownLoadURLList.add(downLoadImageInfo2);
							}
						}
						
						DownLoadImages();
					}
					else{
				    	Toast.makeText(LoginActivity.this, getString(R.string.layout_toast_login_error), Toast.LENGTH_SHORT).show();
				    	bIsLoging = false;
				    	progressDialog.dismiss();
					}
				}
				else{
			    	Toast.makeText(LoginActivity.this, getString(R.string.layout_toast_login_error), Toast.LENGTH_SHORT).show();
			    	bIsLoging = false;
			    	progressDialog.dismiss();
				}
				super.onFinish();
			}
		});
	}
	
	/**
	 * Fixes the total at the current list size and starts one asynchronous load per entry. Each
	 * listener captures its own index in item, so completions arriving in any order mark the right
	 * entry.
	 */
	void DownLoadImages(){
		TotalNumberOfDowaLoadImage = ImageDownLoadURLList.size();
		OKNumberOfDowaLoadImage = 0;
		ErrorNumberOfDowaLoadImage = 0;
		for( int i=0;i<TotalNumberOfDowaLoadImage;i++ ) {
			final int item = i;
			imageLoader.loadImage(ImageDownLoadURLList.get(i).strImageURL, optionsForDownLoadImage, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					Message msg = new Message();
					msg.what=TYPE_DownLoadImageError;
					myHandler.sendMessage(msg);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// A completed load counts as OK only if fileIsExists confirms the URL;
					// otherwise it is reported as an error so it gets retried.
					if(globalApp.fileIsExists(ImageDownLoadURLList.get(item).strImageURL)) {
						ImageDownLoadURLList.get(item).bLoadOK = true;
						Message msg = new Message();
						msg.what=TYPE_DownLoadImageOK;
						myHandler.sendMessage(msg);
					}
					else{
						Message msg = new Message();
						msg.what=TYPE_DownLoadImageError;
						myHandler.sendMessage(msg);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
	
	/**
	 * Called only for successes. Once successes reach the total, FinishAndGoToMainScene may
	 * proceed.
	 */
	void SetDownLoadProgress(){
		OKNumberOfDowaLoadImage++;
		if(OKNumberOfDowaLoadImage>=TotalNumberOfDowaLoadImage) {
			bDownLoadAllImage = true;
		}
	}
	
	/**
	 * Acts only when at least one error occurred and every image in the round has reported. Up to
	 * three retry rounds are started; after that, the login-error toast ends the attempt. Example:
	 * total 4, with 3 OK and 1 error, gives a sum of 4 >= 4, so the single failed image is
	 * requested again.
	 */
	void ShowDownLoadImageErrorDialog(){
		if( ErrorNumberOfDowaLoadImage > 0 ) {
			if( OKNumberOfDowaLoadImage+ErrorNumberOfDowaLoadImage >= TotalNumberOfDowaLoadImage ) {
				if( iRetryCounts < 3 ) {
					DownLoadErrorImagesAgain();
					iRetryCounts++;
				}
				else{
					Toast.makeText(LoginActivity.this, getString(R.string.layout_toast_login_error), Toast.LENGTH_SHORT).show();
					bIsLoging = false;
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Runs after every successful image but does nothing until all have succeeded. It then stores
	 * the user, sets result 2, saves the credentials, sends both broadcasts and closes.
	 */
	void FinishAndGoToMainScene(){
		if(bDownLoadAllImage) {
			bIsLoging = false;
			progressDialog.dismiss();
			globalApp.setUserJson(userJson);
			setResult(2);
			SavePassWord(userName, newPassWord);
			sendBroadcast(intentForChange);
			sendBroadcast(intentForGetScene);
			finish();
		}
	}
	
	/**
	 * Resets only the error count. OK results from earlier rounds still count, so a round ends
	 * when the remaining images have reported. Only entries with bLoadOK false are requested
	 * again.
	 */
	void DownLoadErrorImagesAgain(){
		ErrorNumberOfDowaLoadImage = 0;
		for( int i=0;i<TotalNumberOfDowaLoadImage;i++ ) {
			final int item = i;
			if( !ImageDownLoadURLList.get(i).bLoadOK ){
				Log.d("hibot","\u95bf\u6b19\u7d30"+ImageDownLoadURLList.get(i).strImageURL);
				imageLoader.loadImage(ImageDownLoadURLList.get(i).strImageURL, optionsForDownLoadImage, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Message msg = new Message();
						msg.what=TYPE_DownLoadImageError;
						myHandler.sendMessage(msg);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Uses the same success rule as the first round, so a retried image must
						// also pass fileIsExists before it counts.
						if(globalApp.fileIsExists(ImageDownLoadURLList.get(item).strImageURL)){
							ImageDownLoadURLList.get(item).bLoadOK = true;
							Message msg = new Message();
							msg.what=TYPE_DownLoadImageOK;
							myHandler.sendMessage(msg);
						}
						else{
							Message msg = new Message();
							msg.what=TYPE_DownLoadImageError;
							myHandler.sendMessage(msg);
						}
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
		}
	}
}
