/*
 * Shows the main scene screen: a horizontal list of scene backgrounds with positioned buttons
 * built from globalApp.MainSceneList, a corner arc menu that opens other screens, and looping
 * background music with per-scene sound cues. A scene button press goes through GetOneSubInfo,
 * which fetches that sub-scene's JSON, queues its background and model icon images for download
 * and counts each result through MyHandler on the main thread. SetDownLoadProgress opens
 * SubSceneActivity once every image has succeeded, while ShowDownLoadImageErrorDialog retries
 * failed images automatically three times before asking the user. Broadcast receivers refresh the
 * face, reload scenes and resume music; the home key and screen-off pause it, and onDestroy tears
 * the screen down and ends the process.
 */
package com.melmerix.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.capricorn.ArcMenu;
import com.melmerix.Json.SubSenceJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.Utils.ScreenListener;
import com.melmerix.adapter.MainScenelistAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.DownLoadImageInfo;
import com.melmerix.bean.SceneBntsInfo;
import com.melmerix.hibot.R;
import com.melmerix.imageOptions.LoadOptionsForDownLoadImage;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.userinfo.UserInfoActivity;
import com.melmerix.usermodel.PersonalActivity;
import com.melmerix.usermodel.UserModelListActivity;
import com.melmerix.widget.CustomDialog;
import com.melmerix.widget.HorizontalListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Holds the screen state in fields shared by the lifecycle methods, the download callbacks and the
 * receivers; the download counters are advanced only inside MyHandler, so image loader callbacks
 * reach them through messages.
 */
public class MainSceneActivity extends Activity 
{
	/**
	 * Message codes posted to MyHandler, one per finished image: success or failure.
	 */
	private static final int TYPE_DownLoadImageError = 2;
	private static final int TYPE_DownLoadImageOK = 1;
	
	/**
	 * Arc menu icons in item order; each drawable's index is the position that initArcMenu's click
	 * listener switches on.
	 */
	private static final int[]	ITEM_DRAWABLES	= { R.drawable.make, R.drawable.favorite,
		R.drawable.mymodel,R.drawable.printer, R.drawable.personal };

	
	private AppApplication globalApp =null;
	HorizontalListView MainSceneListView=null;
	private MainScenelistAdapter sencelistAdapter = null;
	/**
	 * Sub-scene list parsed from the last network reply; set to null when the request fails and
	 * handed to SubSceneActivity once all its images are present.
	 */
	List<SubSenceJson> OneSubSceneList=null;
	
	/**
	 * Both lists are filled in step by AddBitmapToList, one entry per scene, and are the same
	 * objects given to the adapter, so index i in each refers to scene i of
	 * globalApp.MainSceneList.
	 */
	ArrayList<String> SceneImageURLList=new ArrayList<String>();
	ArrayList<ArrayList<SceneBntsInfo>> BntsInfoListOfAllScene=new ArrayList<ArrayList<SceneBntsInfo>>();
	
	/**
	 * Portrait defaults, replaced in onCreate only when MainSceneList has scenes.
	 */
	int mScreenHeight=1280;
	int mScreenWidth=720;
	int BarH=50;
	/**
	 * Ratio of the displayed background height to the height encoded in the first scene's file
	 * name; every button is scaled by it too.
	 */
	float scale=1.0f;
	int BackImageH=1280;
	int BackImageW=720;
	/**
	 * Widens a button by 0.5% when checking whether it passes the visible width.
	 */
	float ExtendScale=1.005f;
	ImageLoader imageLoader =ImageLoader.getInstance();
	DisplayImageOptions optionsForDownLoadImage;
	
	/**
	 * One entry per image of the chosen sub-scene; bLoadOK marks the ones a retry round skips.
	 */
	List<DownLoadImageInfo> ImageDownLoadURLList=new ArrayList<DownLoadImageInfo>();
	/**
	 * Counters for the current download: the OK count keeps growing across retries, while the
	 * error count restarts at each retry round.
	 */
	int TotalNumberOfDowaLoadImage=0;
	int OKNumberOfDowaLoadImage=0;
	int ErrorNumberOfDowaLoadImage=0;
	boolean bDownLoadAllImage=false;
	/**
	 * Set in onDestroy so a network reply arriving afterwards does nothing.
	 */
	boolean bExit=false;
	
	//tip dialog
	Dialog TipDialog=null;
	TextView TextDescription;
	ProgressBar DownloadImageProgress;
	MyHandler myHandler=null;
	
	/**
	 * Index of the chosen sub-scene, kept so the retry button can fetch it again.
	 */
	int SelectSceneID=0;
	/**
	 * Automatic retry rounds already run for the current download; capped at three.
	 */
	int iRetryCounts=0;
	/**
	 * Time of the last accepted click; it is shared by the arc menu and GetOneSubInfo, so an
	 * accepted click blocks arc menu clicks and same-scene clicks for MaxTime milliseconds.
	 */
	long lastClick;
	long MaxTime=1000;
	/**
	 * Scene index of the last accepted GetOneSubInfo call; a click on a different scene bypasses
	 * the time gap.
	 */
	int lastID=-1;
	
	private MsgReceiver msgReceiver;
	private LoginReceiver loginReceiver;
	private SoundControlReceiver soundControlReceiver;
	//声音
	private MediaPlayer mediaPlayer;
	Button btnSound=null;
	ScreenListener screenListener=null;
	/**
	 * Whether music should resume: set by the sound button, and by screen-off and home-key
	 * handling to remember that music was playing before they paused it.
	 */
	boolean bSoundOn=false;
	
	//add for sound ID
	SoundPool  sp;
	/**
	 * Six sound cues loaded into the SoundPool in this order in onCreate.
	 */
	int[] resId = { 
			R.raw.cartoon,R.raw.zoo,
			R.raw.city,R.raw.culture,
			R.raw.science,R.raw.military
			};
	/**
	 * selectSoundID is the chosen scene's version value, used directly as a SoundPool sound ID;
	 * currentSoundID is the stream from the last play, stopped before the next one starts.
	 */
	int selectSoundID=0;
	int currentSoundID=0;
	
	//arcmenu
	ArcMenu	arcMenu;
	FrameLayout controlLayout;
	/**
	 * Filled by the layout listeners in SetArcMenu; the ready flags tell runnable when both sizes
	 * are known.
	 */
	int controlLayoutWidth;
	int controlLayoutHeight;
	int arcWidth;
	int arcHeight;

	boolean isControlLayoutMeasureReady;
	boolean isArcMeasureReady;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main_scene);
        
        globalApp=(AppApplication)getApplication();
        // Registers with the application's activity list; onDestroy removes it.
        globalApp.addActivity(this);
        
        arcMenu = (ArcMenu)findViewById(R.id.arc_menu);
        /* Arc Menu */
        initArcMenu(arcMenu, ITEM_DRAWABLES);
        // The flags are cleared before SetArcMenu adds its listeners, since each listener sets its
        // own flag.
        isControlLayoutMeasureReady=false;
        isArcMeasureReady=false;
        controlLayout=(FrameLayout)findViewById(R.id.control_layout);
        
        SetArcMenu();  
        
        SetFaceOnRightTop() ;
        
        // Created before any download can start, since image callbacks post to it.
        myHandler=new MyHandler(this);
        
        //初始化缓存图片载入选项
        optionsForDownLoadImage = LoadOptionsForDownLoadImage.getListOptions();
        
        // Sizes and scene lists are computed only when the app already holds scene data; otherwise
        // the defaults stay and the adapter starts empty.
        if(globalApp.MainSceneList!=null&&globalApp.MainSceneList.size()>0)
        {
	        DisplayMetrics dm = new DisplayMetrics();  
	        getWindowManager().getDefaultDisplay().getMetrics(dm);  
	        
	        mScreenWidth = dm.widthPixels;  
	        mScreenHeight = dm.heightPixels;
	        
	        //计算背景图实际大小
	        BarH=globalApp.getStatusHeight(this);
	        int[] ImageSize=new int[2];
	        // The size comes from the first scene's file name, so every scene is scaled as if its
	        // background matched it.
	        GetImageSizeByName(globalApp.MainSceneList.get(0).backGroundFilePath,ImageSize,0);
	        
	        BackImageH=mScreenHeight-BarH;
	        
	        // For example, a 1280 pixel screen with a 50 pixel bar gives BackImageH 1230; a name
	        // encoding 720 by 1280 gives scale 1230/1280, about 0.961, and BackImageW
	        // (int)(720*0.961) = 691.
	        scale=(float)BackImageH/(float)ImageSize[1];
	        BackImageW=(int) (ImageSize[0]*scale);
	        
	        	
	        // Runs before InitControl so the adapter is built with the computed BackImageW and
	        // BackImageH.
	        LoadScene();
        }
        // the controls exist even with no scenes, so the sound button and ReloadScene have them
        InitControl();
        // Three app broadcasts: a face change refreshes the corner face, a login reloads the
        // scenes and the sound action resumes music if it was on.
        msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melmerix.changeface");
		registerReceiver(msgReceiver, intentFilter);
		
		loginReceiver = new LoginReceiver();
		IntentFilter intentFilterLogin = new IntentFilter();
		intentFilterLogin.addAction("com.melmerix.login");
		registerReceiver(loginReceiver, intentFilterLogin);
		
		soundControlReceiver = new SoundControlReceiver();
		IntentFilter intentFilterControl = new IntentFilter();
		intentFilterControl.addAction("com.melmerix.sound");
		registerReceiver(soundControlReceiver, intentFilterControl);
		
		//deal the mp3 file        
        mediaPlayer = new MediaPlayer();  
        AssetFileDescriptor fileDescriptor;
		try {
			// The music is read from an asset as a file descriptor range, looped and started at
			// once; an IOException is only logged.
			fileDescriptor = getAssets().openFd("bgmusic.mp3");
			mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),  fileDescriptor.getLength());
			fileDescriptor.close();
			mediaPlayer.setLooping(true);
	        mediaPlayer.prepare();
	        if(!mediaPlayer.isPlaying()) mediaPlayer.start();
			
		} catch (IOException e) {
			e.printStackTrace();
		} 
       
        // For ACTION_CLOSE_SYSTEM_DIALOGS, mHomeKeyEventReceiver reads the reason extra and pauses
        // music for the home and recent-apps reasons.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));       
        //屏幕关闭时
        screenListener=new ScreenListener(this);
        // Screen off pauses music and remembers whether it was playing; unlocking resumes it only
        // in that case.
        screenListener.begin(new ScreenListener.ScreenStateListener(){

			@Override
			public void onUserPresent() {
				if(bSoundOn)
				{
					if(!mediaPlayer.isPlaying()) mediaPlayer.start();
					// sound_off is the button background while music plays, sound_on while it is
					// paused.
					btnSound.setBackgroundResource(R.drawable.sound_off);
				}
			}

			@Override
			public void onScreenOn() {
				
			}

			@Override
			public void onScreenOff() {
				if(mediaPlayer.isPlaying()) 
				{
					mediaPlayer.pause();
					btnSound.setBackgroundResource(R.drawable.sound_on);
					bSoundOn=true;
				}
				else bSoundOn=false;
			}}
        );
        //声音池
        sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
		// Each raw sound is loaded with priority 1; the returned sound IDs are not stored.
		int IDSize=resId.length;
		for(int i=0;i<IDSize;i++){
		sp.load(this, resId[i], 1);
		}
    }
    
    @Override
	protected void onRestart() {
		// Resumes music on return to this screen when bSoundOn says it was playing before the
		// pause.
		if(bSoundOn)
		{
			if(!mediaPlayer.isPlaying()) mediaPlayer.start();
			btnSound.setBackgroundResource(R.drawable.sound_off);
		}
		super.onRestart();
	}
    
    /**
	 * 要随宽高变化的尺寸最后设置，因为在外面都不能取得changeLayout的宽高值
	 */
	void SetArcMenu(){
		// Each layout listener fires once, removes itself, records its view's size, sets its flag
		// and runs runnable; the margins are applied only when the second of the two has run.
		ViewTreeObserver observer = controlLayout.getViewTreeObserver();
        if (observer.isAlive())
        {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout()
                        {
                                controlLayout.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                controlLayoutWidth = controlLayout.getWidth();
                                controlLayoutHeight = controlLayout.getHeight();
                                
                                isControlLayoutMeasureReady=true;
                                runOnUiThread(runnable);
                                
				
                        }
                });
        }
        
        observer=arcMenu.getViewTreeObserver();
        if (observer.isAlive())
        {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout()
                        {
                                arcMenu.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                arcWidth = arcMenu.getWidth();
                                arcHeight = arcMenu.getHeight();
                                
                                isArcMeasureReady=true;
                                runOnUiThread(runnable);
                        }
                });
        }	
	}
	private void initArcMenu(ArcMenu menu, int[] itemDrawables)
	{
		// Each item's listener captures its index; clicks within MaxTime of the last accepted
		// click are ignored, and a user without login data gets the login prompt instead of a
		// screen.
		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++)
		{
			ImageView item = new ImageView(this);
			item.setImageResource(itemDrawables[i]);

			final int position = i;
			menu.addItem(item, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					long click = System.currentTimeMillis();
					if(click-lastClick>MaxTime)
					{
						lastClick=click;
						AppApplication.PlayButtonSound();
						
						if(globalApp.getUserJson()==null)
						{
							globalApp.LogInTip(MainSceneActivity.this);
						}else
						{
							// Positions 1 and 2 open the same list screen with iTypeInfo 0 or 1,
							// position 3 the printer list, position 4 the user info screen and
							// position 0 the personal screen.
							if (position==1||position==2)
							{
								Intent intent2 = new Intent();
								intent2.setClass(MainSceneActivity.this, UserModelListActivity.class);
								intent2.putExtra("iTypeInfo", position-1);
								startActivity(intent2);
								
							}else if(position==3){
								
								Intent intent2 = new Intent();
								intent2.putExtra("showType", 0);
								intent2.setClass(MainSceneActivity.this, PinterListActivity.class);
								startActivity(intent2);
								
							}else if (position==4)
							{
								Intent intent2 = new Intent();
								intent2.setClass(MainSceneActivity.this, UserInfoActivity.class);
								startActivity(intent2);
							}else
							{
								Intent intent2 = new Intent();
								intent2.setClass(MainSceneActivity.this, PersonalActivity.class);
								startActivity(intent2);
							}
						}
					}	
				}
			});
		}
	}

	void InitControl()
	{
		// The adapter gets the same list objects that LoadScene fills and the background size
		// computed in onCreate.
		MainSceneListView=(HorizontalListView) findViewById(R.id.MainSceneListView);
		sencelistAdapter=new MainScenelistAdapter(this,SceneImageURLList,BntsInfoListOfAllScene,BackImageW,BackImageH);
		MainSceneListView.setAdapter(sencelistAdapter);
		
		// Full-screen progress dialog the user cannot dismiss; it stays up while a sub-scene and
		// its images download.
		TipDialog=new Dialog(this,R.style.Dialog_Fullscreen);
		TipDialog.setCancelable(false);
		TipDialog.setContentView(R.layout.tip);
		
		//声音控制
		btnSound=(Button) findViewById(R.id.Sound);
		// Toggles music and records the choice in bSoundOn so the lifecycle and receiver handlers
		// know whether to resume it.
		btnSound.setOnClickListener(new NoDoubleClickListener(){

			@Override
			public void onNoDoubleClick(View v) {
				
				if(mediaPlayer.isPlaying()) 
				{
					mediaPlayer.pause();
					btnSound.setBackgroundResource(R.drawable.sound_on);
					bSoundOn=false;
				}else
				{
					mediaPlayer.start();
					btnSound.setBackgroundResource(R.drawable.sound_off);
					bSoundOn=true;
				}
			}});
		
		//文本显示控制
		TextDescription=(TextView) TipDialog.findViewById(R.id.Description);
		if(AppApplication.Fonttype!=null)
		{
			TextDescription.setTypeface(AppApplication.Fonttype);
		}
		DownloadImageProgress=(ProgressBar) TipDialog.findViewById(R.id.Download_Image_Progress);
	}
	
	void LoadScene()
	{
		// Adds one background path and one button list per scene in MainSceneList order;
		// ReloadScene clears both lists before calling it again.
		int size=globalApp.MainSceneList.size();
		
		for(int i=0;i<size;i++)
		{
			String ImageURL=globalApp.getBaseUrlDownLoad()+globalApp.MainSceneList.get(i).backGroundFilePath;
			AddBitmapToList(ImageURL,i);
			
		}
	}
	void AddBitmapToList(String ImageURL,int ID)
	{
		// The list holds the local file path under AppApplication.strFilePath, named from the
		// download URL, not the URL itself.
		String BackImagepathName=AppApplication.strFilePath+"/"+globalApp.GetImageNameByURL(ImageURL);
		SceneImageURLList.add(BackImagepathName);
		
		ArrayList<SceneBntsInfo> BntsInfoListOfOneScene=new ArrayList<SceneBntsInfo>();
		int subSize=globalApp.MainSceneList.get(ID).scenes.size();
		for(int j=0;j<subSize;j++)
		{
			SceneBntsInfo bntInfoOfOneScene=new SceneBntsInfo();
			String BtnURL=globalApp.getBaseUrlDownLoad()+globalApp.MainSceneList.get(ID).scenes.get(j).iconFilePath;
			String BtnpathName=AppApplication.strFilePath+"/"+globalApp.GetImageNameByURL(BtnURL);
			
			bntInfoOfOneScene.ImageFilePath=BtnpathName;
			int[] bntWH=new int[2];
			// Button size comes from the icon's file name, falling back to 200 by 200, then is
			// scaled like the background.
			GetImageSizeByName(globalApp.MainSceneList.get(ID).scenes.get(j).iconFilePath,bntWH,1);
			bntWH[0]=(int) (bntWH[0]*scale);
			bntWH[1]=(int) (bntWH[1]*scale);
			
			RelativeLayout.LayoutParams btParams=new RelativeLayout.LayoutParams(bntWH[0],bntWH[1]);
			
			// posX is a percentage of screen width and posY of background height; for example posX
			// 50 on a 720 pixel screen gives 360, and posY 25 of 1230 gives 307.
			btParams.leftMargin=(int) (globalApp.MainSceneList.get(ID).scenes.get(j).posX*mScreenWidth/100.0f);
			btParams.topMargin=(int) (globalApp.MainSceneList.get(ID).scenes.get(j).posY*BackImageH/100.0f);
			
			bntInfoOfOneScene.W=bntWH[0];
			bntInfoOfOneScene.H=bntWH[1];
			bntInfoOfOneScene.left=btParams.leftMargin;
			
			int visibleWidth=0;
			// Buttons are kept inside the narrower of the screen and the scaled background.
			if(mScreenWidth<BackImageW)
			{
				visibleWidth=mScreenWidth;
			}else
			{
				visibleWidth=BackImageW;
			}
			
			// A button whose 0.5% wider box passes that width is pulled back to end at it: with
			// visibleWidth 691, W 192 and left 600, the sum 792 is past 691, so left becomes
			// 691-192 = 499.
			if(bntInfoOfOneScene.left+(int)(bntInfoOfOneScene.W*ExtendScale)>visibleWidth)
			{
				bntInfoOfOneScene.left=visibleWidth-(int)(bntInfoOfOneScene.W*ExtendScale);
			}
			
			bntInfoOfOneScene.top=btParams.topMargin;
			
			BntsInfoListOfOneScene.add(bntInfoOfOneScene);
		}
		
		BntsInfoListOfAllScene.add(BntsInfoListOfOneScene);
	}
	/**
	 * 从文件名（名称_宽_高）中取得图片的宽高，失败时使用默认值
	 * @param strFileName
	 * @param ImageSize
	 * @param iType
	 */
	void GetImageSizeByName(String strFileName,int[] ImageSize,int iType)
	{
		// Splits the last path segment on underscores into name, width and height, so
		// room_720_1280_a.png gives 720 and 1280; the height part must be all digits, and a name
		// like room_720_1280.png fails to parse.
		try {
			
			
			String[] nameParts;
			int pos=strFileName.lastIndexOf("/");
			
			// With no slash the array is left as passed in and no default is applied.
			if(pos!=-1)
			{
				nameParts = strFileName.substring(pos+1, strFileName.length()).split("_");
				
				ImageSize[0]=Integer.parseInt(nameParts[1]);
				ImageSize[1]=Integer.parseInt(nameParts[2]);
			}
			
			
			
			
		} catch (Exception e) 
		{
			// A missing part, a non-number or a null name lands here: type 0 takes the 720 by 1280
			// background default, any other type the 200 by 200 button default.
			if(iType==0)
			{
				ImageSize[0]=720;
				ImageSize[1]=1280;
				
			}else
			{
				ImageSize[0]=200;
				ImageSize[1]=200;
			}
			
			e.printStackTrace();
		}
		
	}
	/**
	 * Entry point for a press on button ItemJ of scene ID: throttles repeat clicks, shows the
	 * progress dialog, records the chosen sub-scene, sound and link type, and starts the fetch.
	 */
	public void GetOneSubInfo(int ID,int ItemJ)
	{
		long click = System.currentTimeMillis();
		if(click-lastClick>MaxTime||lastID!=ID)
		{
			lastClick=click;
			lastID=ID;
			
			TextDescription.setText("正在赶往"+globalApp.MainSceneList.get(ID).name+"的路上，稍等哦！");
			DownloadImageProgress.setProgress(0);
			
			TipDialog.show();
			
			// The sub-scene sent to the server is the button's index field, not ItemJ.
			SelectSceneID=globalApp.MainSceneList.get(ID).scenes.get(ItemJ).index;
			selectSoundID=globalApp.MainSceneList.get(ID).version;
			// bIsCousre on the application is true only for scenes whose linkType is USER.
			if(globalApp.MainSceneList.get(ID).linkType.equals("USER"))
			{
				globalApp.bIsCousre=true;
			}else
			{
				globalApp.bIsCousre=false;
			}
			GetOneSubSceneByIDFromNet(SelectSceneID);
		}
	}
	
	
	void GetOneSubSceneByIDFromNet(int SceneID)
	{
		// Requests main/scene/<id>/ on getBaseUrl; the success and failure callbacks only set
		// OneSubSceneList, and onFinish, which follows either one, decides what happens next.
		String urlString = globalApp.getBaseUrl()+"main/scene/"+SceneID+"/";
		 Log.d("hibot", urlString);
		 HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
			 
			 	@Override
			 	public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
			 		OneSubSceneList=null;
			 	}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// On an encoding error the list keeps the value it had before.
					OneSubSceneList=FastJsonTools.createJsonToListBean(new String(responseBody,"UTF-8"), SubSenceJson.class);
				} catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
					}
				}
			
			@Override
			public void onFinish() 
			{
				// Skipped once the activity is destroyed.
				if(!bExit)
				{
					if(OneSubSceneList!=null)
					{
						// Each sub-scene adds its background and then each model icon, all with
						// URLs on getBaseUrl; a reply with zero sub-scenes is treated as an error.
						ImageDownLoadURLList.clear();
						
						int size=OneSubSceneList.size();
						if(size>0)
						{	
							for(int i=0;i<size;i++)
							{
								DownLoadImageInfo downLoadImageInfo1=new DownLoadImageInfo();
								downLoadImageInfo1.strImageURL=globalApp.getBaseUrl()+OneSubSceneList.get(i).backGroundFilePath;
								downLoadImageInfo1.bLoadOK=false;
								
								ImageDownLoadURLList.add(downLoadImageInfo1);
								
								int subsize=OneSubSceneList.get(i).modelInfos.size();
								for(int j=0;j<subsize;j++)
								{
									DownLoadImageInfo downLoadImageInfo2=new DownLoadImageInfo();
									downLoadImageInfo2.strImageURL=globalApp.getBaseUrl()+OneSubSceneList.get(i).modelInfos.get(j).modelIconPath;
									downLoadImageInfo2.bLoadOK=false;
									ImageDownLoadURLList.add(downLoadImageInfo2);
								}
							}
							DownLoadImages();
						}
						else
						{
							ShowDownSubSceneJsonInfoErrorDialog();							
						}
					}else
					{
						ShowDownSubSceneJsonInfoErrorDialog();
					}
				}
			
				super.onFinish();
			}
			
		});
	}
	
	
	void DownLoadImages()
	{
		// Starts a fresh round: counters reset and every queued image is requested at once; each
		// completion or failure posts one message to MyHandler, which counts on the main thread.
		TotalNumberOfDowaLoadImage=ImageDownLoadURLList.size();
		OKNumberOfDowaLoadImage=0;
		ErrorNumberOfDowaLoadImage=0;
		iRetryCounts=0;
		
		if(TotalNumberOfDowaLoadImage>0)
		{
			for(int j=0;j<TotalNumberOfDowaLoadImage;j++)
			{
				final int item=j;
				imageLoader.loadImage(ImageDownLoadURLList.get(j).strImageURL, optionsForDownLoadImage, new ImageLoadingListener(){

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						// A load counts as OK only when globalApp.fileIsExists also returns true
						// for its URL; otherwise it is reported as an error.
						if(globalApp.fileIsExists(ImageDownLoadURLList.get(item).strImageURL))
						{
							ImageDownLoadURLList.get(item).bLoadOK=true;
							Message msg=new Message();
							msg.what=TYPE_DownLoadImageOK;
							myHandler.sendMessage(msg);
						}else
						{
							Message msg=new Message();
							msg.what=TYPE_DownLoadImageError;
							myHandler.sendMessage(msg);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						Message msg=new Message();
						msg.what=TYPE_DownLoadImageError;
						myHandler.sendMessage(msg);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}});
				
			}
		}
	}
	void DownLoadErrorImagesAgain()
	{
		// Only entries without bLoadOK are requested again; the error count restarts at zero while
		// the OK count carries over, so the round ends when the sum reaches the total again.
		ErrorNumberOfDowaLoadImage=0;
		for(int j=0;j<TotalNumberOfDowaLoadImage;j++)
		{
			final int item=j;
			if(ImageDownLoadURLList.get(j).bLoadOK==false)
			{
				imageLoader.loadImage(ImageDownLoadURLList.get(j).strImageURL, optionsForDownLoadImage, new ImageLoadingListener(){

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						if(globalApp.fileIsExists(ImageDownLoadURLList.get(item).strImageURL))
						{
							ImageDownLoadURLList.get(item).bLoadOK=true;
							Message msg=new Message();
							msg.what=TYPE_DownLoadImageOK;
							myHandler.sendMessage(msg);
						}else
						{
							Message msg=new Message();
							msg.what=TYPE_DownLoadImageError;
							myHandler.sendMessage(msg);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						Message msg=new Message();
						msg.what=TYPE_DownLoadImageError;
						myHandler.sendMessage(msg);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}});
			}
		}
	}
	
	
	void SetDownLoadProgress()
	{
		// Called once per successful image; for example 3 of 8 gives (int)37.5 = 37 percent.
		OKNumberOfDowaLoadImage=OKNumberOfDowaLoadImage+1;
		int progress=(int) (((float)OKNumberOfDowaLoadImage/(float)TotalNumberOfDowaLoadImage)*100);
		DownloadImageProgress.setProgress(progress);
		
		//下载完毕
		if(OKNumberOfDowaLoadImage>=TotalNumberOfDowaLoadImage)
		{
			// Once every image is OK, the list goes to SubSceneActivity as a Serializable extra,
			// which needs its runtime list type to be serializable.
			bDownLoadAllImage=true;
			
			Intent intent = new Intent();
			
			intent.putExtra("OneSubSceneListobj", (Serializable)OneSubSceneList);
			intent.setClass(this, SubSceneActivity.class);
			
			startActivity(intent);
			TipDialog.dismiss();
			// The scene cue plays only when the app's sound tip switch is on and the version value
			// is at most six.
			if(AppApplication.bTurnOnSoundTip)
			{	
				if(selectSoundID<=resId.length)
				{				
					sp.stop(currentSoundID);
					currentSoundID=sp.play(selectSoundID, 1,1, 0, 0, 1.0f);
				}
			}
		}
	}
	
	void ShowDownSubSceneJsonInfoErrorDialog()
	{
		// Swaps the progress dialog for a choice to close or retry; retry refetches SelectSceneID
		// from the start.
		TipDialog.dismiss();
		
		CustomDialog.Builder builder = new CustomDialog.Builder(this); 
		builder.setCancelable(false);
		builder.setMessage(this.getString(R.string.layout_dialog_msg_getdata_error));
		builder.setTitle(this.getString(R.string.layout_dialog_title));
		builder.setPositiveButton(this.getString(R.string.layout_dialog_btn_close), 
		new android.content.DialogInterface.OnClickListener() 
		{ 
		public void onClick(DialogInterface dialog, int which) { 
		dialog.dismiss(); 
		}
		});
		builder.setNegativeButton(this.getString(R.string.layout_dialog_btn_retry),
		new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();
			DownloadImageProgress.setProgress(0);
			TipDialog.show();
			GetOneSubSceneByIDFromNet(SelectSceneID);
		}
		});
		
		builder.create().show();
	}
	
	void ShowDownLoadImageErrorDialog()
	{
		// Acts only after the round has an error and every image has reported: with 8 images, 6 OK
		// and 2 errors the sum reaches 8; rounds with iRetryCounts 0, 1 and 2 retry automatically,
		// and a fourth failing round shows this dialog.
		if(ErrorNumberOfDowaLoadImage>0)
		{
			if((OKNumberOfDowaLoadImage+ErrorNumberOfDowaLoadImage)>=TotalNumberOfDowaLoadImage)
			{
				if(iRetryCounts<3)
				{
					DownLoadErrorImagesAgain();
					iRetryCounts++;
				}
				else
				{
					TipDialog.dismiss();
					
					CustomDialog.Builder builder = new CustomDialog.Builder(this); 
					builder.setCancelable(false);
					builder.setMessage(this.getString(R.string.layout_dialog_msg_busy));
					builder.setTitle(this.getString(R.string.layout_dialog_title));
					builder.setPositiveButton(this.getString(R.string.layout_dialog_btn_exit), 
					new android.content.DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss(); 
					}
					});
					builder.setNegativeButton(this.getString(R.string.layout_dialog_btn_retry), 
					new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retry here leaves iRetryCounts as it is, so if this round also fails the
						// dialog appears again at once.
						TipDialog.show(); 
						DownLoadErrorImagesAgain();
					}
					});
					
					builder.create().show();
				}
			}
		}
	}
	
	/**
	 * Handles download messages on the looper of the thread that created it, the main thread in
	 * onCreate, holding the activity only through a weak reference.
	 */
	static class MyHandler extends Handler 
	{
		WeakReference<MainSceneActivity> mActivity;

		MyHandler(MainSceneActivity activity) 
		{
			mActivity = new WeakReference<MainSceneActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			MainSceneActivity theActivity = mActivity.get();
			switch (msg.what) 
			{
				case TYPE_DownLoadImageOK:
				{
					theActivity.SetDownLoadProgress();
					// The error check also runs after a success, since the last image to report
					// may succeed after earlier failures.
					theActivity.ShowDownLoadImageErrorDialog();
					break;
				}
				case TYPE_DownLoadImageError:
				{
					theActivity.ErrorNumberOfDowaLoadImage++;
					theActivity.ShowDownLoadImageErrorDialog();
					break;
				}
				default:
					break;
			}
			super.handleMessage(msg);
		}

	}
	
	
	public void CloseArcMenu(boolean showAnimation)
	{
		arcMenu.CloseMenuOutSide(showAnimation);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity itself closes the arc menu without animation.
		CloseArcMenu(false);
		return super.onTouchEvent(event);
	}
	
	//设置ArcMenu右上角的人脸
	void SetFaceOnRightTop()
	{
		// headIndex 1 shows face 1, headIndex 0 face 2, and no user face 0; any other headIndex
		// leaves the face as it is.
		if(globalApp!=null)
		{
			if(globalApp.getUserJson()!=null)
			{
				if(globalApp.getUserJson().headIndex==1)
				{
					arcMenu.SetFace(1);
				}else if(globalApp.getUserJson().headIndex==0)
				{
					arcMenu.SetFace(2);
				}
			}else
			{
				arcMenu.SetFace(0);
			}
		}	
	}
	
	 void ReloadScene()
	{
		// The adapter holds these same list objects, so clearing them, refilling them and
		// notifying updates the view.
		SceneImageURLList.clear();
        BntsInfoListOfAllScene.clear();
		
		LoadScene();
		sencelistAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		// Set first so the fetch's onFinish stops acting on this activity.
		bExit=true;
		
		HttpUtil.stop(getApplicationContext(), true);
		imageLoader.stop();
		ImageLoader.getInstance().clearMemoryCache();
		
		if(OneSubSceneList!=null)
		{
			OneSubSceneList.clear();
		}
		if(globalApp.MainSceneList!=null)
		{
			// This empties the application's shared MainSceneList as well, so scene data must be
			// loaded again before a new instance shows any scenes.
			globalApp.MainSceneList.clear();
		}
		if(BntsInfoListOfAllScene!=null)
		{
			BntsInfoListOfAllScene.clear();
		}
		if(SceneImageURLList!=null)
		{
			SceneImageURLList.clear();
		}
		if(msgReceiver!=null)
		{
			unregisterReceiver(msgReceiver);
		}
		if(mHomeKeyEventReceiver!=null)
		{
			unregisterReceiver(mHomeKeyEventReceiver);
		}
		if(screenListener!=null)
		{
			 screenListener.unregisterListener();
		}
		
		sp.release();
		globalApp.removeActivity(this);
		
		// Ends the whole process; System.exit does not return, so the call after it is not
		// reached.
		System.exit(0);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Refreshes the face on every return, picking up a login made on another screen.
		SetFaceOnRightTop();
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        // Back opens an exit confirmation instead of closing; confirming finishes and kills the
        // process, cancelling only closes the dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN) 
        {  
            switch (keyCode) 
            {  
                case KeyEvent.KEYCODE_BACK:
                    CustomDialog.Builder builder = new CustomDialog.Builder(this);
    				builder.setMessage(this.getString(R.string.layout_dialog_msg_exit));
    				builder.setTitle(this.getString(R.string.layout_dialog_title));
    				builder.setPositiveButton(this.getString(R.string.layout_dialog_btn_exit_),
    						new android.content.DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.dismiss();
    								MainSceneActivity.this.finish();
    								android.os.Process.killProcess(android.os.Process.myPid());
    								
    							}
    						});
    				builder.setNegativeButton(this.getString(R.string.layout_dialog_btn_cancel_1),
    						new android.content.DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.dismiss();
    							}
    						});

    						builder.create().show();
                    // handled here: the default would finish the activity at once
                    return true;  
                default:  
                    break;  
            }  
        }  
  
        return super.onKeyDown(keyCode, event);  
    }  
	
    public class MsgReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SetFaceOnRightTop();
		}
	}
    /**
     * Rebuilds the scene lists in place after a login broadcast.
     */
    public class LoginReceiver extends	BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("hibot", "LoginReceiver");
			ReloadScene();
		}
    }
    
    /**
     * Resumes only when bSoundOn records that music was on.
     */
    public class SoundControlReceiver extends	BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(bSoundOn)
			{
				if(!mediaPlayer.isPlaying()) mediaPlayer.start();
				btnSound.setBackgroundResource(R.drawable.sound_off);
			}
		}
    }
    
    
	/**
	 * Applies negative top and right margins from the measured arc menu size, doing nothing until
	 * both measurements are in.
	 */
	Runnable	runnable	= new Runnable()
	{
		@Override
		public void run()
		{
			if(isArcMeasureReady&&isControlLayoutMeasureReady)
			{
				RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) arcMenu.getLayoutParams();
				// Pulls the menu partly past the top-right corner by 10/18 of its size minus a
				// third of it. For example, arcWidth 300 and arcHeight 300 give
				// (300-100)*10/18 = 111, so both margins are -111.
				int rightMargin=-((arcWidth-arcWidth/3)*10/18);
				int topMargin=-((arcHeight-arcHeight/3)*10/18);
				layoutParams.setMargins(0, topMargin, rightMargin, 0);
				arcMenu.setLayoutParams(layoutParams);
			}
		}
	};
	 /**
	  * Pauses music on a home or recent-apps press, storing in bSoundOn whether it had been
	  * playing so the resume paths restart it only then.
	  */
	 private BroadcastReceiver	mHomeKeyEventReceiver	= new BroadcastReceiver()
	    {
	        
	        String	SYSTEM_REASON	= "reason";
	        String	SYSTEM_HOME_KEY	= "homekey";				// home key
	        String	SYSTEM_HOME_KEY_LONG	= "recentapps";	// long press home key
	        
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
	            {
	                String reason = intent.getStringExtra(SYSTEM_REASON);
	                if (TextUtils.equals(reason, SYSTEM_HOME_KEY))
	                {
	                    //home key处理点
	                	if(mediaPlayer.isPlaying()) 
	        			{
	        				mediaPlayer.pause();
	        				btnSound.setBackgroundResource(R.drawable.sound_on);
	        				bSoundOn=true;
	        			}
	        			else bSoundOn=false;
	                }
	                else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG))
	                {
	                    // long press home key或者activity切换
	                	if(mediaPlayer.isPlaying()) 
	        			{
	        				mediaPlayer.pause(); 
	        				btnSound.setBackgroundResource(R.drawable.sound_on);
	        				bSoundOn=true;
	        			}
	        			else bSoundOn=false;
	                }
	            }
	        }
	    };
	   
	   
	    
}
