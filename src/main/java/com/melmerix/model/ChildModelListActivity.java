/*
 * Shows the child parts of one model as a list inside a window sized from the screen. onCreate
 * reads a ModelInfosJson from the intent, InitData turns each of its groupParts into a
 * LinkModelsBean row, and InitControl and SetItemSizeAndPos look up the views and scale them
 * against ratios held by AppApplication. A row tap opens ModelInfoActivity for a part that has its
 * own parts. Otherwise, after login, teacher-mode and printer checks, it opens PinterListActivity
 * for that part. The activity registers with the application on create, and on destroy it
 * unregisters, clears its lists and recycles its bitmaps.
 */
package com.melmerix.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.LinkmodeJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.ModelListAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.LinkModelsBean;
import com.melmerix.hibot.R;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.widget.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型列表子页面
 *
 */
public class ChildModelListActivity extends Activity{
	Button btnClose = null;
	//子模型信息表
	List< LinkModelsBean> LinkModelList = new ArrayList< LinkModelsBean>();
	//适配器
	public ModelListAdapter mInfolistAdapter = null;
	private ListView mModelListView  = null;
	//显示type = 2
	int iType = 2;
	// LinkModelList_temp 返回接收到的JSON
	List<LinkmodeJson> LinkModelList_temp = null;
	//是否退出页面
	boolean bExit = false;
	//模型信息json
	ModelInfosJson modelInfosJson = null;
	//选择的模型ID
	int iSelectModelID = -1;
	//等待条文字
	TextView progressDialogMsg = null;
	RelativeLayout RelativeLayoutPart = null;
	// 背景
	ImageView BgImageView = null;
	/**
	 * Kept in a field so onDestroy can recycle the background bitmap.
	 */
	Bitmap bgBitmap = null;
	//左上角背景
	ImageView BgLeftImage = null;
	/**
	 * Holds the title bitmap chosen by course mode in InitControl, and onDestroy recycles it.
	 */
	Bitmap bgleftBitmap = null;
	
	TextView textViewModleName = null;
	
	Intent intentForSound = new Intent("com.melmerix.sound");
	//两次点击时间间隔，单位毫秒
	long MaxTime = 2000;
	/**
	 * Row position of the last accepted tap, -1 before any tap, used with lastClick to drop a
	 * repeat tap on the same row.
	 */
	int  lastID  = -1;
	/**
	 * Time in milliseconds of the last accepted tap; it starts at 0, so the first tap is always
	 * accepted.
	 */
	long lastClick;
	private AppApplication globalApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_model_list);
		globalApp = (AppApplication)this.getApplication();
		globalApp.addActivity(ChildModelListActivity.this);
		// Null when the launching intent has no modelInfosJson extra; the list then stays empty
		// and the title keeps its layout text.
		modelInfosJson =(ModelInfosJson)this.getIntent().getSerializableExtra("modelInfosJson");
		
		if(modelInfosJson != null)
		{
			InitData();
		}
		CreatProgressDialog();
		// InitControl must run before SetItemSizeAndPos, because SetItemSizeAndPos reads
		// RelativeLayoutPart and BgLeftImage, which InitControl looks up.
		InitControl();
		// InitControl already ends with a layout pass, so this call recomputes the same sizes and
		// builds a new adapter over the same LinkModelList.
		SetItemSizeAndPos();
	}
	
	
	/**
	 * Copies the group parts in order, so list row i always matches groupParts.get(i); groupParts
	 * must be non-null.
	 */
	void InitData()
	{
		int  ModelChildSize = modelInfosJson.groupParts.size();
		Log.d("hibot", "ModelChildSize="+ModelChildSize);
		if(ModelChildSize > 0)
		{
				for(int i=0;i<ModelChildSize;i++)
				{
					  LinkModelsBean linkModelsBean= new LinkModelsBean();
					  // Only the first image becomes the icon; a part with no images leaves the
					  // icon path unset here.
					  if(modelInfosJson.groupParts.get(i).modelItem.images.size() > 0)
					  {
							  linkModelsBean.setIconPath(modelInfosJson.groupParts.get(i).modelItem.images.get(0).imagePath);
					  }
					  linkModelsBean.setName(modelInfosJson.groupParts.get(i).modelItem.name);
					  linkModelsBean.setIndex(modelInfosJson.groupParts.get(i).modelItem.index);
					  linkModelsBean.setCount(modelInfosJson.groupParts.get(i).needCount);
					  LinkModelList.add(linkModelsBean);
				}				
		}
	}
	
	void InitControl()
	{
		
		    // 关闭页面
			btnClose = (Button)findViewById(R.id.Close);		
			btnClose.setOnClickListener(new NoDoubleClickListener() {
				
				@Override
				public void onNoDoubleClick(View v) {
				    finish();
				}
			});		
			
		    textViewModleName = (TextView)findViewById(R.id.ModleName);
		    //系统默认字体
			if(AppApplication.Fonttype != null)
			{
				// Fonttype is a shared static typeface; when it is null the layout's default font
				// stays.
				textViewModleName.setTypeface(AppApplication.Fonttype);
			}
			
			// 模型名称
			if(modelInfosJson != null)
			{
				textViewModleName.setText(modelInfosJson.name);
			}
			
			RelativeLayoutPart= (RelativeLayout)findViewById(R.id.RelativeLayoutPart);
			//背景
			BgImageView = (ImageView)findViewById(R.id.BgImage);
			bgBitmap = globalApp.readBitMap(ChildModelListActivity.this,R.drawable.other_window_bg);
			BgImageView.setImageBitmap(bgBitmap);
		
			// 左上角背景
			BgLeftImage = (ImageView)findViewById(R.id.BgLeftImage);
			//课程模式与普通模式使用不同标题图
			if(globalApp.bIsCousre)
			{
				// Course mode is read once here, so changing bIsCousre later does not update a
				// screen that is already open.
				bgleftBitmap = globalApp.readBitMap(ChildModelListActivity.this,R.drawable.model_content_title);
			}
			else
			{
				bgleftBitmap = globalApp.readBitMap(ChildModelListActivity.this,R.drawable.child_model_title);
			}
			
			BgLeftImage.setImageBitmap(bgleftBitmap);
				
			SetItemSizeAndPos();
	}
	
	//进度
	private Dialog progressDialog;
	
	//创建等待条
	void CreatProgressDialog()
	{
		   // The dialog can be cancelled with the back key but not by touches outside it, and the
		   // transparent window background leaves only the custom layout visible.
		   progressDialog = new Dialog(this, R.style.progress_dialog);   
			progressDialog.setContentView(R.layout.progressdialog); 
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);	 		
			progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);		 		
			progressDialogMsg = (TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg);
			 //系统默认字体
			if(AppApplication.Fonttype != null)
			{
				progressDialogMsg.setTypeface(AppApplication.Fonttype);
			}
	}
    
    /**
     * Sizes the panel, close button, corner image and list from the screen width and
     * AppApplication ratios, then builds and attaches the list adapter.
     */
    void SetItemSizeAndPos()
    {
    	 //动态设置位置
			DisplayMetrics dm = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(dm); 
			int  mScreenWidth = dm.widthPixels;		
			int  mScreenHeight = dm.heightPixels;		
		 
			float fRatioWindowBgW2ScreenBgW = 0.98f;
			float  ratio = (float)mScreenWidth/mScreenHeight;
			// Narrow screens with a width/height ratio of 0.7 or less get a panel 98% of the
			// screen width, and wider screens get 75%. For example, 1080x1920 gives 0.5625 and a
			// 1058 px panel, while 1920x1200 gives 1.6 and a 1440 px panel.
			if(ratio > 0.7)
			{
				fRatioWindowBgW2ScreenBgW = 0.75f;
			}	
			
		    RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams)RelativeLayoutPart.getLayoutParams();		   
		    laParams.width = (int)(mScreenWidth*fRatioWindowBgW2ScreenBgW);		
		    // Height follows the dialog background's height-to-width ratio, and adding 0.5 before
		    // the int cast rounds to the nearest pixel instead of truncating.
		    laParams.height = (int)(laParams.width*globalApp.fDlgBgH2W+0.5);
            RelativeLayoutPart.setLayoutParams(laParams);
            
          
            // 关闭
            btnClose = (Button)findViewById(R.id.Close);
            RelativeLayout.LayoutParams btParams_close = 
    		       (RelativeLayout.LayoutParams)btnClose.getLayoutParams();     
            // The close button and corner image divide the panel size by their ratios, so a ratio
            // of 10 gives one tenth of the panel. Zero margins pin each one to its corner.
            btParams_close.width = (int)(laParams.width/globalApp.fCloseImageW2DlgBgImage);		
            btParams_close.height = (int)(laParams.height/globalApp.fCloseImageH2DlgBgImage);		
            btParams_close.rightMargin = 0;
            btParams_close.topMargin = 0;
            btnClose.setLayoutParams(btParams_close);
            
            
        // 左上角图标
    		 RelativeLayout.LayoutParams btParams_left = 
    		       (RelativeLayout.LayoutParams)BgLeftImage.getLayoutParams();     
    		 btParams_left.width = (int)(laParams.width/globalApp.fLeftTopImageW2DlgBgImage);		
    		 btParams_left.height = (int)(laParams.height/globalApp.fLeftTopImageH2DlgBgImage);		
    		 btParams_left.leftMargin = 0;
    		 btParams_left.topMargin = 0;
    		 BgLeftImage.setLayoutParams(btParams_left);          
            
            
            // 模型列表View                      
            mModelListView = (ListView)findViewById(R.id.UserModelList);
    		RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams)mModelListView.getLayoutParams();		      
    		laParams_ListView.width = (int)(laParams.width/globalApp.fCenterPartW2DlgBgImage);
    		laParams_ListView.bottomMargin= (int)(laParams.height/globalApp.fCenterPartbottom);
    		mModelListView.setLayoutParams(laParams_ListView);	
    		
    		// itemH is a third of the list width, so a 900 px list passes 300 to the adapter.
    		int itemH = laParams_ListView.width/3;
            mInfolistAdapter = new ModelListAdapter(ChildModelListActivity.this,LinkModelList,itemH); 
    	    
        	mModelListView .setAdapter(mInfolistAdapter);   
        	 
        	mInfolistAdapter.iType = iType;
        	mModelListView.setVerticalScrollBarEnabled(true);
        	mModelListView.setOnItemClickListener(new MyOnItemClickListener());
    }
    
    
    
	@Override
	protected void onDestroy() {
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);
		// This clears the image loader's whole memory cache, not just the images from this screen.
		ImageLoader.getInstance().clearMemoryCache();
		if(LinkModelList != null)
		{
			LinkModelList.clear();
		}
		if(LinkModelList_temp != null)
		{
			LinkModelList_temp.clear();
		}
		
		//回收图片
        if (bgBitmap != null && !bgBitmap.isRecycled())
        {
        	// recycle releases the pixel memory now; System.gc only requests a collection.
        	bgBitmap.recycle();       
        	System.gc();
        }
        //回收图片
        if (bgleftBitmap != null && !bgleftBitmap.isRecycled())
        {
        	bgleftBitmap.recycle();       
        	System.gc();
        }
		globalApp.removeActivity(ChildModelListActivity.this);
		super.onDestroy();
	}
	
	/**
	 * Builds a dialog that cannot be cancelled: the positive button carries the cancel label and
	 * only dismisses, and the negative button opens the printer list.
	 */
	void ShowNoPrinterDialog()
	{
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.layout_dialog_msg_no_printer));
		builder.setTitle(getString(R.string.layout_dialog_title));
		builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_1), 
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.layout_dialog_btn_add),
			new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();	
				        // The intent carries only showType 2 and no modelInfosJson, unlike the
				        // row-tap launch, which sends showType 1 with the part.
				        intent.putExtra("showType",2);			      
						intent.setClass(ChildModelListActivity.this, PinterListActivity.class);
						startActivity(intent);
					}
				});

		builder.create().show();
	}

    /**
     * Handles row taps: drops quick repeats, asks for login, then routes by whether the tapped
     * part has its own parts.
     */
    class MyOnItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		/**
		 * @param parent 父适配器
		 * @param view 子View
		 * @param position 选中第几个
		 * @param id 行id
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
		    // 处理双击
            if((System.currentTimeMillis()-lastClick <= MaxTime)&&(lastID == position)){		
    		}
    		else
    		{
    			// This runs only for a tap on a different row, or more than MaxTime ms after the
    			// last accepted tap; a repeat within 2000 ms falls into the empty branch. For
    			// example, taps on one row at 0 and 1500 ms trigger once, while taps at 0 and 2500
    			// ms trigger twice.
    			lastClick=System.currentTimeMillis();
    		    lastID = position;
    		    
    		    // The tap is recorded before this check, so a retap on the same row within MaxTime
    		    // after the login prompt is ignored.
    		    if(globalApp.getUserJson() == null)  // 弹出登陆窗口
				{
					 globalApp.LogInTip(ChildModelListActivity.this);
				}
    		    else
    		    {
		   			 //有子部件时跳转到模型信息页面，否则跳转到打印机列表
    		    	if(modelInfosJson != null)
    		    	{  		    		     
    		    		// position indexes groupParts directly, which is valid because InitData built
    		    		// the rows one-to-one.
    		    		if(modelInfosJson.groupParts.get(position).modelItem.hasGroupParts)
    		    		{
    		    			// A part with its own group parts opens ModelInfoActivity for that
    		    			// sub-model, so nesting goes as deep as the data.
    		    			Intent intent = new Intent();
    		    			ModelInfosJson   ChildmodelInfosJson = modelInfosJson.groupParts.get(position).modelItem;
    						intent.putExtra("modelInfosJson", ChildmodelInfosJson );
    						intent.setClass(ChildModelListActivity.this, ModelInfoActivity.class);
    						startActivity(intent);
    		    		}
    		    		else
    		    		{
    		    			//开放模型视图Toast提醒
    		    			if(globalApp.bIsTeacher && (!globalApp.bIsCousre))
    		    			{
    		    				// A teacher outside course mode gets only a toast; the tap still
    		    				// counts toward repeat suppression because lastClick is already
    		    				// set.
    		    				Toast.makeText(getApplicationContext(), 
    								R.string.layout_toast_not_course, Toast.LENGTH_SHORT).show();	
    							return;
    		    			}
    		    			// 判断有没有打印信息
	    		    		int size = globalApp.getUserJson().printers.size();
	    		    		// The logged-in user's printers list must be non-null; with no
	    		    		// printers the dialog offers to add one instead.
	    		    		if(size == 0)
	    					{
	    		    			ShowNoPrinterDialog();	 										
	    						return;
	    					}
    						
    						Intent intent = new Intent();
    						
    						ModelInfosJson   ChildmodelInfosJson = modelInfosJson.groupParts.get(position).modelItem;
    						intent.putExtra("showType",1);
    						intent.putExtra("modelInfosJson", ChildmodelInfosJson );
    						intent.setClass(ChildModelListActivity.this, PinterListActivity.class);
    						startActivity(intent);
    						
    				   }
    		    	}
    		    }
    		}
		}
	}
    
    /**
     * Broadcasts the sound intent every time the screen resumes, including the first start.
     */
    @Override
    protected void onResume() {
	   	 //开启音乐
	   	 sendBroadcast(intentForSound);
	   	 super.onResume();
    }
}
