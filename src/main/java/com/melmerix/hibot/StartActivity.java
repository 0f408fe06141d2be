/*
 * Runs the splash screen: it scales the center panel to the screen and checks for a network, then
 * signs in with stored credentials if there are any. It then starts a roughly three-second timer
 * and, alongside it, a server version check. If no upgrade is needed, it fetches the scene list
 * and prefetches every scene image, retrying failures. Async HTTP callbacks, image-loader
 * listeners and the timer thread report back through MyHandler, which updates the shared counters
 * and flags on the main thread. MainSceneActivity opens only once the timer has ended and all
 * images are loaded, and nothing opens once onDestroy has set bExit.
 */
package com.melmerix.hibot;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.Json.MainSceneJson;
import com.melmerix.Json.SystemJson;
import com.melmerix.Json.UserJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NetworkUtils;
import com.melmerix.Utils.UpdateApkManager;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.DownLoadImageInfo;
import com.melmerix.imageOptions.LoadOptionsForDownLoadImage;
import com.melmerix.scene.MainSceneActivity;
import com.melmerix.widget.CustomDialog;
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

public class StartActivity extends Activity {
	ProgressBar DownloadImageProgress;
	TextView TV_Company;
	//Global variable
	private AppApplication globalApp;
	//Loading images network
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Display options shared by every prefetch request in DownLoadImages and
	 * DownLoadErrorImagesAgain.
	 */
	DisplayImageOptions optionsForDownLoadImage;
	
	/**
	 * Message codes sent to MyHandler: the splash timer ended, one image prefetch succeeded, or
	 * one failed.
	 */
	private final static int TYPE_Time = 1;
	private final static int TYPE_DownLoadImageOK = 2;
	private final static int TYPE_DownLoadImageError = 3;
	
	/**
	 * Result of the version check; null when the request failed or the body could not be decoded.
	 */
	SystemJson systemJson = null;
	/**
	 * Set by TimeThread once the minimum splash time has passed; one of three gates checked in
	 * FinishAndGoToMainScene.
	 */
	private boolean bTimerOver = false;
	/**
	 * Created in onCreate, so its messages are handled on the main thread.
	 */
	MyHandler myHandler = null;
	
	//save download image url
	List<DownLoadImageInfo> ImageDownLoadURLList = new ArrayList<DownLoadImageInfo>();
	/**
	 * Counters for the prefetch batch: OK plus Error reaching Total marks a finished round in
	 * ShowDownLoadImageErrorDialog.
	 */
	int TotalNumberOfDowaLoadImage = 0;    //total download image number
	int OKNumberOfDowaLoadImage = 0;	   //download image OK
	int ErrorNumberOfDowaLoadImage = 0;	   //download image failure
	boolean bDownLoadAllImage = false;     //whether to download complete
	/**
	 * Set in onDestroy so late network callbacks show no dialogs and start no activity.
	 */
	boolean bExit = false;                 //is exit
	/**
	 * Counts automatic image retries and is never reset, so at most three rounds run without
	 * asking the user.
	 */
	int iRetryCounts = 0;                  //retry counts
	
	//save user info 
	SharedPreferences preferences;
	
	//draw start bg
	ImageView IV_Bg = null;
	Bitmap Bmp_Bg = null;
	RelativeLayout RelativeLayoutPart = null;
	
	/**
	 * Login response, filled in Login's onSuccess and read in its onFinish.
	 */
	UserJson userJson = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_start);
		
		globalApp = ((AppApplication)getApplication());

		optionsForDownLoadImage = LoadOptionsForDownLoadImage.getListOptions();
		
		DownloadImageProgress = (ProgressBar)findViewById(R.id.Download_Image_Progress);
		
		myHandler = new MyHandler(this);
		
		TV_Company = (TextView)findViewById(R.id.company);
		TV_Company.setText(R.string.layout_title_company);
		// The shared typeface is applied only when the application has loaded one.
		if(AppApplication.Fonttype != null){
			TV_Company.setTypeface(AppApplication.Fonttype);
		}
		
		IV_Bg = (ImageView)findViewById(R.id.BgImage);
		Bmp_Bg = globalApp.readBitMap(StartActivity.this, R.drawable.start_bg);
		IV_Bg.setImageBitmap(Bmp_Bg);
		
		
		RelativeLayoutPart = (RelativeLayout)findViewById(R.id.RelativeLayoutPartCenter);
		int mScreenWidth; 
		int mScreenHeight;
		DisplayMetrics dm = new DisplayMetrics(); 
         
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels; 
        // The panel layout is designed for a 750x1134 reference screen. Each scale factor maps
        // that design onto the real width or height.
        float fWidthScale = (float)mScreenWidth / 750;
        float fHeightScale = (float)mScreenHeight / 1134;
        
        // The smaller factor is kept so the panel fits both dimensions. For example, 1080x1920
        // gives 1.44 and about 1.69, so 1.44 is used.
        if(fWidthScale < fHeightScale){
        // scale
    	}else{
    		fWidthScale = fHeightScale;
    	}
        
        RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams)RelativeLayoutPart.getLayoutParams();

    	// With a factor of 1.44, the panel becomes 864 wide and 660 high with a 293 top margin;
    	// casts truncate, so 660.96 becomes 660.
    	laParams.width = (int)(600 * fWidthScale);
    	laParams.height = (int)(459 * fWidthScale);
    	laParams.topMargin = (int)(204 * fWidthScale);
    	
    	RelativeLayoutPart.setLayoutParams(laParams); 
    	
		// A network type of 0 is treated as offline, and the sign-in and download flow starts only
		// after the user picks retry.
		if(NetworkUtils.getNetworkType(StartActivity.this) == 0){
			ShowNoNetworkDialog();
		}else{
			ReadPassWordAndLogin();
		}
		
	}
	
	public void GetAppVersionFromNetWork(){
		String urlString = globalApp.getBaseUrl();
        // Queries the upgrade endpoint for the Android binary; the response is parsed into
        // SystemJson.
        urlString += "main/system/upgrade/?bintype=ANDROID&devicetype=200";
        HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
        	@Override
        	
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        		//if fail, return null
        		systemJson = null;
        	}
        	@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        		try {
        			// The body is decoded as UTF-8 before the JSON is mapped, and a decode failure
        			// is treated like a failed request.
        			systemJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), SystemJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					systemJson = null;
				}
        	}
        	
        	@Override
        	public void onFinish() {
        		// onFinish runs after either onSuccess or onFailure, so all decisions are made
        		// here from systemJson.
        		if(bExit){
        			// destroyed: nothing to show
        		}else if(systemJson == null){
        			ShowNoVersionDialog();
        		}else{
        			boolean bNeedUpgrade = false;
        			// An index of 0 means the server has no version entry, which skips the
        			// comparison and goes straight to loading scenes.
        			if(systemJson.index == 0){
        				//tell no version
        			}else{
        				int iVersionCode = getVersionCode(StartActivity.this);
        				Log.e("versionCode", iVersionCode + "");
                        Log.e("systemCode", systemJson.binVersion);
        				String strLocalVersion = getLocalVersion(StartActivity.this);
        				
        				// Both sides become int arrays for a part-by-part comparison; the local
        				// string is built by getLocalVersion.
        				int[] localVersion = switchVersionToIntArray(strLocalVersion);
        				int[] remoteVersion = switchVersionToIntArray(systemJson.binVersion);
        				// When an upgrade is offered, forced or optional, the update dialog takes
        				// over and scene loading is not started here.
        				if (checkVersion(localVersion, remoteVersion)) {
        					UpdateApkManager updateManager = new UpdateApkManager(StartActivity.this);
        					updateManager.updateUrl = globalApp.getBaseUrlDownLoad() + systemJson.upgradeURL;
							if(systemJson.force){
								//Mandatory Updates
								updateManager.bForceUpgrade = true;
								updateManager.updateMessage = getString(R.string.layout_title_update);
								updateManager.showNoticeDialog();
								bNeedUpgrade = true;
							}else{
								//selectable
								updateManager.bForceUpgrade = false;
								updateManager.updateMessage = getString(R.string.layout_title_force_update);
								updateManager.showNoticeDialog();
								bNeedUpgrade = true;
							}
						}else {
        					//do not update
						}
        			}
        			// Scene loading continues only when no upgrade dialog was shown.
        			if(!bNeedUpgrade){
        				GetMainSceneFromNetWork();
        			}
        		}
        		super.onFinish();
        	}
        });
		
	}
	
	//get version code
	public int getVersionCode(Context ctx){
		// Returns the installed versionCode, or 0 if the package lookup fails; here the result is
		// only logged.
		int versionCode = 0;
		try {  
			PackageManager packageManager = ctx.getPackageManager();//getPackageManager()  
			PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);  
			versionCode = packInfo.versionCode;  
		} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();  
		}  
		return versionCode;
	}
 
 
	/**
	 * Joins versionCode and versionName with a dot, so code 5 and name "1.2" give "5.1.2". The
	 * result is an empty string if the lookup fails.
	 */
	public String getLocalVersion(Context ctx) {   
		String localVersion = "";
		try {  
			PackageInfo packInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);   
			int versionCode = packInfo.versionCode;
			String versionName = packInfo.versionName;
			localVersion = versionCode + "." + versionName;
            
		} catch (PackageManager.NameNotFoundException e) {   
			e.printStackTrace();   
		}   
		return localVersion;  
	} 
	
	/**
	 * Splits on dots and parses each part as an int, so "5.1.2" gives [5,1,2]. An empty string
	 * returns null, which checkVersion treats as no update.
	 */
	private int[] switchVersionToIntArray(String newVersion) {      
		int[] versionNumbers = null;       
		if(newVersion.length() > 0){       
			String[] s = newVersion.split("\\.");        
			int size = s.length;       
			versionNumbers = new int[size];           
			for(int i = 0; i < size; i++){          
				versionNumbers[i] = Integer.parseInt(s[i]);   
			}      
		}       
		return versionNumbers;  
	}
	
	/**
	 * Compares parts from the left and stops at the first difference. For example, local [5,1,2]
	 * against remote [5,2] needs an update at index 1.
	 */
	private boolean checkVersion(int[] local, int[] remote) {      
		boolean isNeedUpdate = false;       
		if(local != null && remote != null){           
			// Only the shared prefix is compared, so [5,1] against [5,1,3] counts as equal and
			// returns false.
			int size = Math.min(local.length, remote.length);     
			for(int i = 0; i < size; i++){             
				int a = local[i];             
				int b = remote[i];
				Log.e("local", " " + a);
				Log.e("remote", " " + b);
				if(a < b){    
					isNeedUpdate = true;                
					break;             
				} else if(a > b) {                
					isNeedUpdate = false; 
					break;             
				}          
			}       
		}      
		return isNeedUpdate;  
	}

	/**
	 * A dialog that cannot be cancelled offers two choices: exit, or retry the whole sign-in and
	 * download flow.
	 */
	void ShowNoNetworkDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
        builder.setMessage(getString(R.string.layout_dialog_msg_no_Net));
        builder.setTitle(getString(R.string.layout_dialog_title));

        builder.setPositiveButton(getString(R.string.layout_dialog_btn_exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
                finish();
            }
        });
        // Retry does not test the network again; it goes straight into the normal flow.
        builder.setNegativeButton(getString(R.string.layout_dialog_btn_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	// start the normal flow, which also starts the splash timer
            	ReadPassWordAndLogin();
            }
        });
        builder.create().show();
	}
	
	/**
	 * Shown when the version check failed. Retry repeats only the version request, and the timer
	 * thread already running is not restarted.
	 */
	void ShowNoVersionDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
        builder.setMessage(getString(R.string.layout_dialog_msg_no_version));
        builder.setTitle(getString(R.string.layout_dialog_title));

        builder.setPositiveButton(getString(R.string.layout_dialog_btn_exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.layout_dialog_btn_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	GetAppVersionFromNetWork();
            }
        });
        builder.create().show();
	}
	
	
	/**
	 * iType 1 means the scene list could not be used, so retry refetches scenes. Any other value
	 * retries the version check.
	 */
	public void ShowDownSceneJsonInfoErrorDialog(final int iType){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		if(iType == 1)
			builder.setMessage(getString(R.string.layout_dialog_msg_cannot_open_app));
		else
			builder.setMessage(getString(R.string.layout_dialog_msg_update_fail));
        builder.setTitle(getString(R.string.layout_dialog_title));

        builder.setPositiveButton(getString(R.string.layout_dialog_btn_exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.layout_dialog_btn_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	if(iType == 1){
            		GetMainSceneFromNetWork();
            	}else{
            		GetAppVersionFromNetWork();
            	}
            }
        });
        builder.create().show();
	}
	
	/**
	 * Called after every image result. It acts only once every image in the round has reported and
	 * at least one has failed.
	 */
	void ShowDownLoadImageErrorDialog(){
		if(ErrorNumberOfDowaLoadImage > 0){
			// For example, with 10 images, 8 OK and 2 failed, the sum reaches 10 and a retry round
			// starts.
			if(OKNumberOfDowaLoadImage + ErrorNumberOfDowaLoadImage >= TotalNumberOfDowaLoadImage){
				// The first three finished rounds with failures retry on their own, and later ones
				// ask the user. A manual retry does not raise the counter, so each later failed
				// round shows the dialog again.
				if(iRetryCounts < 3){
					DownLoadErrorImagesAgain();
					++iRetryCounts;
				}
				else{
					CustomDialog.Builder builder = new CustomDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.layout_dialog_msg_cannot_open_app));
			        builder.setTitle(getString(R.string.layout_dialog_title));
			        builder.setPositiveButton(getString(R.string.layout_dialog_btn_exit), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			                finish();
			            }
			        });
			        builder.setNegativeButton(getString(R.string.layout_dialog_btn_retry), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            	DownLoadErrorImagesAgain();
			            }
			        });
			        builder.create().show();
				}
			}
		}
	}
	
	/**
	 * The timer and the version check run in parallel; navigation waits for both the timer and the
	 * image prefetch.
	 */
	void DownLoadScene(){
		TimeThread timeThread = new TimeThread();  
		timeThread.start();  
		GetAppVersionFromNetWork();
	}
	
	/**
	 * Background thread that enforces a minimum splash time before MyHandler may move on.
	 */
	class TimeThread extends Thread {  
	  
	    int no = 0;  
	  
	    @Override  
	    public void run() {  
	  
	        // The counter moves through 1, 2 and 3, so the loop sleeps three times, about three
	        // seconds. An interrupted sleep still counts.
	        do {  
	            try {  
	                Thread.sleep(1000);  
	            } catch (InterruptedException e) {  
	                e.printStackTrace();  
	            } finally {
	            	no++;
	            }  
	        } while (no <= 2);  
	        {  
	        	// The flag is set before the message is sent, so FinishAndGoToMainScene sees it
	        	// when handling TYPE_Time.
	        	bTimerOver = true;
				Message msg = new Message();
				msg.what = TYPE_Time;
				myHandler.sendMessage(msg);
	        }  
	    }  
	};
	
	/**
	 * Reads saved credentials from the "share" preferences. Missing keys default to empty strings.
	 */
	void ReadPassWordAndLogin(){
		SharedPreferences sharedPreferences = getSharedPreferences("share", Context.MODE_PRIVATE); 
        String userName = sharedPreferences.getString("userName", "");
        String password = sharedPreferences.getString("password", "");
        // The sound-tip setting is loaded here, defaulting to on when it was never saved.
        AppApplication.bTurnOnSoundTip = sharedPreferences.getBoolean("sound", true);
        
        // Both fields must be non-empty to attempt sign-in. Otherwise the flow continues without a
        // user, and Login continues the same way after it finishes.
        if(userName.length() > 0 && password.length() > 0){
        	Login(userName,password);
        }else{
        	DownLoadScene();
        }
       
	}
	
	public void ForceExit(){
		this.finish();
	}
	
	/**
	 * Fetches the main scene list, using the per-user endpoint with the user id when a login
	 * succeeded.
	 */
	public void GetMainSceneFromNetWork(){
		String urlString = globalApp.getBaseUrl();
        urlString += "main/scene/";
        if(globalApp.getUserJson() != null){
        	urlString = globalApp.getBaseUrl();
            urlString += "main/scene/";
            urlString += "user/?user_id=" + globalApp.getUserJson().id;
        	Log.d("hibot", urlString);
        }
        HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
        	@Override
        	
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        	}
        	@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        		try {
        			globalApp.MainSceneList = FastJsonTools.createJsonToListBean(new String(responseBody, "UTF-8"), MainSceneJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					globalApp.MainSceneList = null;
				}
        	}
        	
        	@Override
        	public void onFinish() {
        		// Scenes with no sub-scenes are dropped, and the image URL list is rebuilt from
        		// scratch.
        		if(!bExit){
        			if(globalApp.MainSceneList != null){
        				ImageDownLoadURLList.clear();
        				// remove 0 subScenes
        				int size = globalApp.MainSceneList.size();
        				if(size > 0){
        					// The decrement after removal re-checks the index that now holds the
        					// next scene.
        					for (int i = 0; i < globalApp.MainSceneList.size(); i++) {
        						if (globalApp.MainSceneList.get(i).scenes.size() == 0) {
        							globalApp.MainSceneList.remove(i);
									i--;
								}
							}
        					size = globalApp.MainSceneList.size();
        					// The teacher flag is recomputed on each fetch and becomes true if any
        					// remaining scene links to "USER".
        					globalApp.bIsTeacher = false;
        					for(int i =0;i < size;i++){
        						if(globalApp.MainSceneList.get(i).linkType.equals("USER")){
        							globalApp.bIsTeacher = true;
        							Log.d("hibot", "\u9470\u4f78\u7b00\u9427\u8bf2\u7d8d");
        						}
        						// Each main scene adds its background, then one icon per
        						// sub-scene. Two scenes with 3 and 0 sub-scenes yield 1+3 = 4
        						// URLs, since the empty one was removed.
        						DownLoadImageInfo downLoadImageInfo1 = new DownLoadImageInfo();
            					downLoadImageInfo1.strImageURL = globalApp.getBaseUrl() + globalApp.MainSceneList.get(i).backGroundFilePath;
            					downLoadImageInfo1.bLoadOK = false;
            					ImageDownLoadURLList.add(downLoadImageInfo1);
        						int subsize = globalApp.MainSceneList.get(i).scenes.size();
        						for(int j = 0; j < subsize; j++){
        							DownLoadImageInfo downLoadImageInfo2 = new DownLoadImageInfo();
        							downLoadImageInfo2.strImageURL = globalApp.getBaseUrl() + globalApp.MainSceneList.get(i).scenes.get(j).iconFilePath ;
        							downLoadImageInfo2.bLoadOK = false;
        							ImageDownLoadURLList.add(downLoadImageInfo2);
        						}
        					}
        					// If every scene was removed for having no sub-scenes, the same error
        					// dialog as an empty list is shown.
        					if(size > 0){
        						DownLoadImages();
        					}else{
        						// every scene had 0 subScenes
        						ShowDownSceneJsonInfoErrorDialog(1);
        					}
        				}else{
        					ShowDownSceneJsonInfoErrorDialog(1);
        				}
        			}else{
        				ShowDownSceneJsonInfoErrorDialog(1);
        			}
        		}
        		super.onFinish();
        	}
        });
	}
	
	/**
	 * Starts a new round: the total is fixed to the list size and both result counters are reset.
	 * Each image then reports exactly one OK or error message.
	 */
	void DownLoadImages(){
		TotalNumberOfDowaLoadImage = ImageDownLoadURLList.size();
		OKNumberOfDowaLoadImage = 0;
		ErrorNumberOfDowaLoadImage = 0;
		for(int i = 0; i < TotalNumberOfDowaLoadImage; i++){
			final int item = i;
			// Each listener keeps its own index in the final variable item, so it can mark its
			// entry once its callback arrives.
			ImageLoadingListener imageLoadingListener = new ImageLoadingListener(){

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// A load counts as OK only if the application also finds the file for that
					// URL; otherwise it is reported as an error.
					if(globalApp.fileIsExists(ImageDownLoadURLList.get(item).strImageURL)){
						ImageDownLoadURLList.get(item).bLoadOK = true;
						Message msg = new Message();
						msg.what = TYPE_DownLoadImageOK;
						myHandler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = TYPE_DownLoadImageError;
						myHandler.sendMessage(msg);
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					Message msg = new Message();
					msg.what = TYPE_DownLoadImageError;
					myHandler.sendMessage(msg);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
			};
			imageLoader.loadImage(ImageDownLoadURLList.get(i).strImageURL, optionsForDownLoadImage, imageLoadingListener);
		}

	}
	
	/**
	 * Retries only entries not yet marked loaded. Only the error counter is reset, so earlier OK
	 * results still count toward the total.
	 */
	void DownLoadErrorImagesAgain(){
		ErrorNumberOfDowaLoadImage = 0;
		for(int i = 0; i < TotalNumberOfDowaLoadImage; i++){
			final int item = i;
			if(!ImageDownLoadURLList.get(i).bLoadOK){
				ImageLoadingListener imageLoadingListener = new ImageLoadingListener(){

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if(globalApp.fileIsExists(ImageDownLoadURLList.get(item).strImageURL)){
							ImageDownLoadURLList.get(item).bLoadOK = true;
							Message msg = new Message();
							msg.what = TYPE_DownLoadImageOK;
							myHandler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.what = TYPE_DownLoadImageError;
							myHandler.sendMessage(msg);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Message msg = new Message();
						msg.what = TYPE_DownLoadImageError;
						myHandler.sendMessage(msg);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
				};
				imageLoader.loadImage(ImageDownLoadURLList.get(i).strImageURL, optionsForDownLoadImage, imageLoadingListener);
			}
		}
	}
	
	/**
	 * Progress is the OK count as a percentage of the total; for example, 3 of 12 gives 25.
	 */
	void SetDownLoadProgress(){
		OKNumberOfDowaLoadImage++;
		int progress = (int) ((OKNumberOfDowaLoadImage / (float)TotalNumberOfDowaLoadImage) * 100);  
		DownloadImageProgress.setProgress(progress);
		if(OKNumberOfDowaLoadImage >= TotalNumberOfDowaLoadImage){
			bDownLoadAllImage = true;
		}
	}
	
	/**
	 * Called from both the timer path and the image path, so whichever finishes last opens the
	 * main scene.
	 */
	void FinishAndGoToMainScene(){
		if(!bExit && bTimerOver && bDownLoadAllImage){

			Intent intent = new Intent();
			intent.setClass(StartActivity.this, MainSceneActivity.class);
			StartActivity.this.startActivity(intent);
			StartActivity.this.finish();
		}
	}
	
	/**
	 * Posts the stored credentials. An errorCode of 0 stores the user globally; any other code, a
	 * failed request or a missing response clears it.
	 */
	void Login(String userName, String password){
		
		String urlString = globalApp.getBaseUrl();
        urlString += "user/login/";   
        RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", password);
		params.put("device", "Android");
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
        	@Override
        	
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        	}
        	@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        		try {
					userJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), UserJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
        	}
        	
        	@Override
        	public void onFinish() {
        		// Scene loading starts after every login outcome that reaches onFinish before the
        		// activity is destroyed.
        		if(!bExit){
        			if(userJson != null){
                		if(userJson.errorCode == 0){
                			globalApp.setUserJson(userJson);
                		}else{
                			globalApp.setUserJson(null);
                		}
                	}else{
                		globalApp.setUserJson(null);
                	}
                	DownLoadScene();
        		}
        		super.onFinish();
        	}
        });
	}
	
	/**
	 * Marks the activity as exiting, cancels pending HTTP requests, stops the image loader, and
	 * frees the background bitmap.
	 */
	@Override
	protected void onDestroy() {
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);
		imageLoader.stop();
		ImageLoader.getInstance().clearMemoryCache();

		if(ImageDownLoadURLList != null)
			ImageDownLoadURLList.clear();
		if (Bmp_Bg != null && !Bmp_Bg.isRecycled()) {
			Bmp_Bg.recycle();
			System.gc();
		}
		super.onDestroy();
	}
	
	/**
	 * Static with a weak reference, so queued messages do not keep the activity alive.
	 */
	static class  MyHandler extends Handler { 
	 
	    WeakReference<StartActivity> mActivity; 
	 
	    MyHandler(StartActivity activity) { 
	        mActivity = new WeakReference<StartActivity>(activity); 
	    }  
	    @Override  
	    public void handleMessage(Message msg) { 
	    	StartActivity theActivity = mActivity.get();  
	    	switch(msg.what){
	    	case TYPE_Time:
	    		theActivity.FinishAndGoToMainScene();
	    		break;
	    	// The progress is updated first, so SetDownLoadProgress can set bDownLoadAllImage
	    	// before navigation is checked. The error check runs here as well, because the last
	    	// result of a round may be an OK that follows earlier failures.
	    	case TYPE_DownLoadImageOK:
	    		theActivity.SetDownLoadProgress();
	    		theActivity.ShowDownLoadImageErrorDialog();
	    		theActivity.FinishAndGoToMainScene();
	    		break;
	    	// A failure only raises the error count, and the round-completion check then decides
	    	// whether to retry.
	    	case TYPE_DownLoadImageError:
	    		theActivity.ErrorNumberOfDowaLoadImage++;
	    		theActivity.ShowDownLoadImageErrorDialog();
	    		break;
	    	}
	    	super.handleMessage(msg); 
	    } 
	} 

}
