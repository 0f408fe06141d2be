/*
 * Shows a set of sub-scenes as a horizontal list of background images, each with tappable model
 * buttons placed at percentage positions, plus an arc menu for account pages and a back button.
 * onCreate reads the sub-scene list from the launching intent, derives one scale from the screen
 * height and the first background's encoded size, and builds parallel per-scene lists of image
 * paths and button layouts for the list adapter. A model tap goes through GetModelInfo, which
 * debounces, shows a progress dialog and fetches the model over HTTP; onFinish then opens the
 * model page or offers a retry dialog. The arc menu's face icon follows the user state on resume
 * and on a "com.melmerix.changeface" broadcast.
 */
package com.melmerix.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.capricorn.ArcMenu;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Json.SubSenceJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.SubScenelistAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.SceneBntsInfo;
import com.melmerix.hibot.R;
import com.melmerix.model.ModelInfoActivity;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.userinfo.UserInfoActivity;
import com.melmerix.usermodel.PersonalActivity;
import com.melmerix.usermodel.UserModelListActivity;
import com.melmerix.widget.CustomDialog;
import com.melmerix.widget.HorizontalListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SubSceneActivity extends Activity {

	/**
	 * Menu positions follow this order: 0 make, 1 favorite, 2 my model, 3 printer, 4 personal;
	 * initArcMenu's click branches depend on these indices.
	 */
	private static final int[] ITEM_DRAWABLES = { R.drawable.make, R.drawable.favorite,
			R.drawable.mymodel, R.drawable.printer, R.drawable.personal };

	/**
	 * Filled from the intent extra "OneSubSceneListobj"; null or empty leaves the scene list and
	 * back button uninitialised.
	 */
	List<SubSenceJson> OneSubSceneList = null;

	HorizontalListView SubSceneListView = null;
	private SubScenelistAdapter subsencelistAdapter = null;
	/**
	 * Largest modelInfos count over all scenes, invisible models included, handed to the adapter.
	 */
	int MaxModleNumber = 0;
	/**
	 * Local file paths of each scene's background, index-aligned with BntsInfoListOfAllSubScene
	 * because AddBitmapToList appends to both once per scene.
	 */
	ArrayList<String> SubSceneImageURLList = new ArrayList<String>();
	ArrayList<ArrayList<SceneBntsInfo>> BntsInfoListOfAllSubScene = new  ArrayList<ArrayList<SceneBntsInfo>>();//第一层的列表是对应第几个场景的标识
	int mScreenHeight = 1280;
	int mScreenWidth = 720;
	int BarH = 50; // 顶部状态栏的高度

	/**
	 * Screen-fit factor from the first background, applied to every scene's button sizes.
	 */
	float scale = 1;

	int BackImageH = 1280; // 用于存息放大缩小后的值
	int BackImageW = 720;

	/**
	 * Widens a button slightly in the right-edge clamp so it stays fully on screen.
	 */
	float ExtendScale = 1.005f;
	
	ModelInfosJson modelInfosJson = null;

	boolean bExit = false;
	int modelIndex = 0;
	Button btnBack = null;
	TextView progressDialogMsg = null;
    /**
     * Debounce window in milliseconds shared by menu clicks and model taps through lastClick.
     */
    long MaxTime = 1000;
    int lastModelID = -1;
    int lastPos = -1;
    long lastClick;
	private MsgReceiver msgReceiver;

	ArcMenu arcMenu;
    private Dialog progressDialog;
    FrameLayout controlLayout;
    
    int arcWidth, arcHeight, controlLayoutWidth, controlLayoutHeight;
    private AppApplication globalApp;
    boolean isArcMeasureReady, isControlLayoutMeasureReady;
    
    /**
     * Sent on every onResume.
     */
    Intent intentForSound = new Intent("com.melmerix.sound");
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_scene);
		
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);
		
		arcMenu = (ArcMenu) findViewById(R.id.arc_menu);
	    initArcMenu(arcMenu, ITEM_DRAWABLES);
	    
	    isControlLayoutMeasureReady = false;
	    isArcMeasureReady = false;
	    controlLayout = (FrameLayout) findViewById(R.id.control_layout);
	    
	    SetArcMenu();
        
        SetFaceOnRightTop();
		
        CreatProgressDialog();
        
		// Unchecked cast; the sender must put a serializable ArrayList of SubSenceJson.
		OneSubSceneList = (ArrayList<SubSenceJson>)getIntent().getSerializableExtra("OneSubSceneListobj");
		
        if (OneSubSceneList != null && OneSubSceneList.size()>0)
        {
    		DisplayMetrics dm = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		mScreenWidth = dm.widthPixels;
    		mScreenHeight = dm.heightPixels;
    		
    		// Background height is the screen height minus the status bar, so the image fills the
    		// space below it.
    		BarH = globalApp.getStatusHeight(this);
    		
    		int[] ImageSize = new int[2];	
    		// Only the first scene's background sets the scale; later scenes are assumed to share
    		// its size.
    		GetImageSizeByName(OneSubSceneList.get(0).backGroundFilePath, ImageSize, 0);

    		BackImageH = mScreenHeight - BarH;
    		// Example: screen 1280 high, bar 50, file size 720x1280 gives BackImageH 1230, scale
    		// 1230/1280 = 0.961 and BackImageW (int)(720*0.961) = 691.
    		scale = (float)BackImageH/ImageSize[1];
    		BackImageW = (int)(ImageSize[0]*scale);
        	
    		// LoadScene must run before InitControl, since the adapter receives the lists and
    		// MaxModleNumber as filled here.
    		LoadScene();
    		InitControl();
        }
        
        // Example: 720x1280 gives 0.5625 and no change; 1200x1600 gives 0.75, so the back button
        // is scaled by fScale and made square.
        float ratio = (float) mScreenWidth / mScreenHeight;
        // btnBack is only set up by InitControl when the scene list is not empty
        if (ratio > 0.7 && btnBack != null) {
        	RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) btnBack.getLayoutParams();
            laParams.width *= globalApp.fScale;
            laParams.height = laParams.width;
            
            btnBack.setLayoutParams(laParams);
        }
        
        //注册广播  

        msgReceiver = new MsgReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.melmerix.changeface");



        // Unregistered in onDestroy; the receiver reacts to face-change broadcasts while this
        // activity lives.
        registerReceiver(msgReceiver, intentFilter);
	}
	
	/**
	 * Posted by both layout listeners; it only acts once both have fired, so the first post is a
	 * no-op.
	 */
	Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isArcMeasureReady && isControlLayoutMeasureReady) {
            	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arcMenu.getLayoutParams();
                
            	// Negative margins push the menu partly past the top-right corner. Example:
            	// arcWidth 300 gives (300-100)*10/18 = 111 by integer division, so rightMargin is
            	// -111.
            	int rightMargin = -((arcWidth - arcWidth / 3) * 10 / 18);
            	int topMargin = -((arcHeight - arcHeight / 3) * 10 / 18);
            			
            	params.setMargins(0, topMargin, rightMargin, 0);
            	arcMenu.setLayoutParams(params);
            }
        }
    };
	
	/**
	 * Measures the control layout and the arc menu after their first layout pass, since getWidth
	 * and getHeight read 0 before that.
	 */
	void SetArcMenu() {
		ViewTreeObserver viewTreeObserverControlLayout = controlLayout.getViewTreeObserver();
        
        if(viewTreeObserverControlLayout.isAlive()){
        	viewTreeObserverControlLayout.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
        		@Override
                public void onGlobalLayout() {
        			// Removing the listener first makes each measurement happen once, not on every
        			// later layout.
        			controlLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        			controlLayoutWidth = controlLayout.getWidth();
        			controlLayoutHeight = controlLayout.getHeight();
        			
        			isControlLayoutMeasureReady = true;
        			runOnUiThread(runnable);
        		}
        	});
    	}
        
		ViewTreeObserver viewTreeObserver = arcMenu.getViewTreeObserver();
        
        if(viewTreeObserver.isAlive()){
        	viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
        		@Override
                public void onGlobalLayout() {
        			arcMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        			arcWidth = arcMenu.getWidth();
        			arcHeight = arcMenu.getHeight();
        			
        			isArcMeasureReady = true;
        			runOnUiThread(runnable);
        		}
        	});
    	}
	}
	
	/**
	 * Each item gets its own click handler capturing its index in position.
	 */
	private void initArcMenu(ArcMenu menu, int[] itemDrawables) {
	        final int itemCount = itemDrawables.length;
	       
	        for (int i = 0; i < itemCount; i++) {
	            ImageView item = new ImageView(this);
	            item.setImageResource(itemDrawables[i]);
	            
	            final int position = i; 
	            
	            menu.addItem(item, new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// A repeat tap on the same item within MaxTime is dropped, while a
	                	// different item passes at once. Example: tapping item 3 then item 3 again
	                	// 400 ms later is ignored; item 4 at 400 ms goes through.
	                	if (System.currentTimeMillis() - lastClick > MaxTime || lastPos!=position) {
	                		lastClick = System.currentTimeMillis();
	                		lastPos = position;
	                		AppApplication.PlayButtonSound();
	                		
	                		// With no logged-in user only the login tip shows, though the sound
	                		// and the debounce time are still recorded.
	                		if (globalApp.getUserJson()==null) {
	                			globalApp.LogInTip(SubSceneActivity.this);
	                		} else {
	                			if (position == 1 || position == 2) {
		    		 	    		Intent intent = new Intent();
		    		 	    		intent.setClass(SubSceneActivity.this, UserModelListActivity.class);
		    		 	    		// Position 1 sends 0 and position 2 sends 1 as iTypeInfo.
		    		 	    		intent.putExtra("iTypeInfo", position - 1);
		    		 	    		startActivity(intent);
	        		    	    } else if (position == 3) {
								Intent intent = new Intent();
								intent.putExtra("showType", 0);
								intent.setClass(SubSceneActivity.this, PinterListActivity.class);
								startActivity(intent);
							} else if (position == 4) {
								Intent intent = new Intent();
								intent.setClass(SubSceneActivity.this, UserInfoActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent();
								intent.setClass(SubSceneActivity.this, PersonalActivity.class);
								startActivity(intent);
							}
	                		}
	                	}
	                }
	            });
	        }
	    }
	
	void InitControl()
	{
		SubSceneListView = (HorizontalListView)findViewById(R.id.SubSceneListView);
		
	    subsencelistAdapter = new SubScenelistAdapter (this,SubSceneImageURLList,BntsInfoListOfAllSubScene,MaxModleNumber,BackImageW,BackImageH);
	    SubSceneListView.setAdapter(subsencelistAdapter);
	    
	    btnBack = (Button)findViewById(R.id.back);
	    // NoDoubleClickListener filters repeated taps so finish is not re-entered.
	    btnBack.setOnClickListener(new NoDoubleClickListener() {
	        @Override
	        public void onNoDoubleClick(View v) {
	        	finish();
	        }
	    });
	}
	
	/**
	 * Builds the per-scene data in scene order so list indices match OneSubSceneList indices.
	 */
	void LoadScene()
	{
        int size = OneSubSceneList.size();
        for (int i = 0; i < size; i++)
        {
        	String ImageURL = globalApp.getBaseUrlDownLoad()+OneSubSceneList.get(i).backGroundFilePath;
        	AddBitmapToList(ImageURL, i);
        }
	}

	/**
	 * ID is the scene index in OneSubSceneList; the ImageURL is reduced to a file name under
	 * AppApplication.strFilePath, so images are read from local storage.
	 */
	void AddBitmapToList(String ImageURL,int ID) {

		String BackImagepathName;
		
		BackImagepathName = AppApplication.strFilePath + "/"+globalApp.GetImageNameByURL(ImageURL);
		SubSceneImageURLList.add(BackImagepathName);

		ArrayList<SceneBntsInfo> BntsInfoListOfOneSubScene = new ArrayList<SceneBntsInfo>();
		int subSize = OneSubSceneList.get(ID).modelInfos.size();
		if (MaxModleNumber<subSize) {
			MaxModleNumber = subSize;
		}
		for (int j = 0; j < subSize; j++) {
			String BtnpathName;
			
			SceneBntsInfo bntInfoOfOneSubScene = new SceneBntsInfo();
			String BtnURL = globalApp.getBaseUrlDownLoad()+OneSubSceneList.get(ID).modelInfos.get(j).modelIconPath;
			BtnpathName = AppApplication.strFilePath + "/" +globalApp.GetImageNameByURL(BtnURL);

			bntInfoOfOneSubScene.ImageFilePath = BtnpathName;

			int[] bntWH = new int[2];
			// The icon's encoded size comes from its relative path; iType 1 selects the 200x200
			// fallback.
			GetImageSizeByName(OneSubSceneList.get(ID).modelInfos.get(j).modelIconPath, bntWH,1);

			bntWH[0] = (int) (bntWH[0] * scale);
			bntWH[1] = (int) (bntWH[1] * scale);

			RelativeLayout.LayoutParams btParams = new RelativeLayout.LayoutParams(
					bntWH[0], bntWH[1]);
			// modelPosX and modelPosY are percentages of the scaled background. Example: modelPosX
			// 90 with BackImageW 691 gives leftMargin 621.
			btParams.leftMargin = (int) (OneSubSceneList.get(ID).modelInfos.get(j).modelPosX * BackImageW / 100);
			btParams.topMargin = (int) (OneSubSceneList.get(ID).modelInfos.get(j).modelPosY * BackImageH / 100);
			
			bntInfoOfOneSubScene.W=bntWH[0];
			bntInfoOfOneSubScene.H=bntWH[1];
			bntInfoOfOneSubScene.left = btParams.leftMargin;
			
			// The visible width is the narrower of the screen and the background.
			int visibleWidth;
			if (mScreenWidth < BackImageW)
			{
				visibleWidth = mScreenWidth;
			}
			else
			{
				visibleWidth = BackImageW;
			}

			// Clamp so the button does not run past the visible right edge. Example: left 621, W
			// 96, visible width 691: 621 + (int)(96*1.005) = 717 > 691, so left becomes 691 - 96 =
			// 595.
			if (bntInfoOfOneSubScene.left + (int)(bntInfoOfOneSubScene.W * ExtendScale)>visibleWidth)
			{
				bntInfoOfOneSubScene.left = visibleWidth - (int)(bntInfoOfOneSubScene.W * ExtendScale);
			}
			bntInfoOfOneSubScene.top = btParams.topMargin;

			bntInfoOfOneSubScene.iModelID = OneSubSceneList.get(ID).modelInfos.get(j).index;
			
			bntInfoOfOneSubScene.bEnable = OneSubSceneList.get(ID).modelInfos.get(j).enable;
			
			// Hidden models get no button but still counted toward MaxModleNumber above.
			if (OneSubSceneList.get(ID).modelInfos.get(j).visible) {
				BntsInfoListOfOneSubScene.add(bntInfoOfOneSubScene);
			}

		}
		// Added even when empty, keeping one entry per scene.
		BntsInfoListOfAllSubScene.add(BntsInfoListOfOneSubScene);
		
	}
	
	/**
	 * Reads width and height from the file name after the last "/" split on "_":
	 * "img/bg_720_1280_a.jpg" gives 720 and 1280. With no "/" the array is left as passed in.
	 */
	void GetImageSizeByName(String strFileName, int[] ImageSize,int iType)
	{
		try {
			int pos = strFileName.lastIndexOf("/");
			if (pos != -1) {
				String[] nameParts = strFileName.substring(pos + 1,
						strFileName.length()).split("_");
				ImageSize[0] = Integer.parseInt(nameParts[1]);
				ImageSize[1] = Integer.parseInt(nameParts[2]);
			}
		} catch (Exception e) {
			if (iType==0) { //background size
				ImageSize[0] = 720;
				ImageSize[1] = 1280;				
			}else{
				ImageSize[0] = 200;
				ImageSize[1] = 200;
			}
			e.printStackTrace();
		}
	}

	/**
	 * Public entry for a model tap; bEnable false only shows a toast, with course wording when
	 * globalApp.bIsCousre is set.
	 */
	public void GetModelInfo(int ModelID,boolean bEnable) {
		// Same model within MaxTime is ignored; a different model passes at once and resets the
		// timer.
		if (System.currentTimeMillis() - lastClick <=MaxTime && lastModelID==ModelID) {
			return;
		}
		lastClick = System.currentTimeMillis();
		lastModelID = ModelID;
		
		if (bEnable) {
			if (globalApp.bIsCousre)
				progressDialogMsg.setText(getString(R.string.layout_progress_get_course));
			else
				progressDialogMsg.setText(R.string.layout_progress_get_model);

            // The dialog cannot be cancelled, so it stays up until onFinish dismisses it.
            progressDialog.show();
            GetOneModelByID(ModelID);
		}
		else {
			if (globalApp.bIsCousre)
				Toast.makeText(this, R.string.layout_toast_course_get_fail, Toast.LENGTH_SHORT).show();
			else
			    Toast.makeText(this, R.string.layout_toast_model_get_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void GetOneModelByID(int ModelID)
	{  
		// Example: ModelID 42 requests base URL + "main/model/42/".
		String urlString = globalApp.getBaseUrl()+"main/model/"+ModelID+"/";
		Log.d("hibot",urlString);
		// drop the result of any earlier request so a failure is not shown as success
		modelInfosJson = null;
		// The success and failure handlers only set or leave modelInfosJson; onFinish makes the
		// decision afterwards.
		HttpUtil.get(urlString,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// A parse that yields null, or an encoding error, leaves modelInfosJson null
					// and leads to the error dialog.
					modelInfosJson = FastJsonTools.createJsonBean(
							new String(responseBody, "UTF-8"),
							ModelInfosJson.class);
					
                   
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				
			}
			
			@Override
			public void onFinish() {
				// bExit is set in onDestroy, so a response arriving after the activity closes
				// opens no page or dialog.
				if (!bExit) {
					
					if (modelInfosJson!=null) {
						Intent intent = new Intent();
						intent.putExtra("modelInfosJson", modelInfosJson);
						intent.setClass(SubSceneActivity.this, ModelInfoActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.default_anim_in,R.anim.default_anim_out);
					}
					else{
						ShowDownModelJsonInfoErrorDialog();
					}
				}
				// Dismissed on every outcome, including after exit, so the dialog never stays
				// shown.
				progressDialog.dismiss();
				super.onFinish();
			}
		});
	}
	
	/**
	 * Close just dismisses; Retry re-requests lastModelID directly, skipping GetModelInfo's
	 * debounce.
	 */
	void ShowDownModelJsonInfoErrorDialog()
	{
		 CustomDialog.Builder builder = new CustomDialog.Builder(this);
		 builder.setCancelable(false);
		 builder.setMessage(getString(R.string.layout_dialog_msg_get_data_fail));
		 builder.setTitle(getString(R.string.layout_dialog_title));
	     builder.setPositiveButton(getString(R.string.layout_dialog_btn_close),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	      });
	      builder.setNegativeButton(getString(R.string.layout_dialog_btn_retry),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                	if (globalApp.bIsCousre)
				           progressDialogMsg.setText(getString(R.string.layout_progress_get_course));
	                	else
						   progressDialogMsg.setText(getString(R.string.layout_progress_get_model));

	                	progressDialog.show();
	                	GetOneModelByID(lastModelID);
	                }
	      });
	      builder.create().show();  
	}
	
	/**
	 * Must run before GetModelInfo or the retry dialog is used, because it sets progressDialogMsg
	 * and progressDialog.
	 */
	void CreatProgressDialog()
	{
        progressDialog = new Dialog(this,R.style.progress_dialog);
        progressDialog.setContentView(R.layout.progressdialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        if (AppApplication.Fonttype != null)
        	progressDialogMsg.setTypeface(AppApplication.Fonttype);

	}
	
	public void CloseArcMenu(boolean showAnimation) {
		arcMenu.CloseMenuOutSide(showAnimation);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by child views close the open arc menu without animation.
		CloseArcMenu(false);
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		// Set before stopping requests so any onFinish still delivered skips navigation.
		bExit = true;
		HttpUtil.stop(getApplicationContext(),true);
		
		ImageLoader.getInstance().clearMemoryCache();
		
		if (OneSubSceneList != null)
		{
			// Empties the list deserialised from the intent.
			OneSubSceneList.clear();
		}
		
		if (msgReceiver!=null) {
			unregisterReceiver(msgReceiver);
		}
		
		globalApp.removeActivity(this);
		
		super.onDestroy();
	}
	
	/**
	 * Mirrors SetFaceOnRightTop, except that a logged-out user during a course closes this
	 * activity and clears bIsCousre.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (globalApp != null) {
		        if (globalApp.getUserJson()!=null) {
		        	// headIndex 1 maps to face 1 and 0 to face 2; any other value leaves the face
		        	// unchanged.
		        	if (globalApp.getUserJson().headIndex == 1) {
						arcMenu.SetFace(1);
					} else if (globalApp.getUserJson().headIndex == 0) {
						arcMenu.SetFace(2);
					}
		        } else {
					if (globalApp.bIsCousre) {
	        			finish();
	        			globalApp.bIsCousre = false;
	        		} else
	        			arcMenu.SetFace(0);
				}
			}
		}
	}
	
/**
 * Face 0 means no user; called from onCreate and on every onResume so a login change elsewhere
 * shows up on return.
 */
void SetFaceOnRightTop() {
		if (globalApp != null) {
	        if (globalApp.getUserJson()!=null) {
	        	if (globalApp.getUserJson().headIndex == 1) {
					arcMenu.SetFace(1);
				} else if (globalApp.getUserJson().headIndex == 0) {
					arcMenu.SetFace(2);
				}
	        } else {
	        	arcMenu.SetFace(0);
			}
		}
	}
	
	@Override
	protected void onResume() {
		SetFaceOnRightTop();
		
		sendBroadcast(intentForSound);
		
		super.onResume();
	}
}
