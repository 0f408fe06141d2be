/*
 * Shows a dialog-styled window listing the models linked to one model, which arrives as the
 * "modelInfosJson" intent extra, and returns the tapped model's full info to the caller. onCreate
 * turns the extra's groupLinks into LinkModelsBean rows, builds the progress dialog, binds and
 * sizes the views, and attaches a ModelListAdapter. A tap locks further taps with bHasHitIcon,
 * shows the dialog and calls GetOneModelByID. That method's GET callback parses the reply into
 * newmodelInfosJson, and onFinish either returns it with result code 1 or shows a toast. onDestroy
 * sets bExit so that a late onFinish skips the result.
 */
package com.melmerix.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.LinkmodeJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.ModelListAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.LinkModelsBean;
import com.melmerix.hibot.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class RelateModelActivity extends Activity {
	private AppApplication globalApp;
	Button btnClose = null;
	/**
	 * Rows behind the list adapter, filled once by InitData in groupLinks order, so a list
	 * position indexes straight into it.
	 */
	List<LinkModelsBean> LinkModelList=new ArrayList<LinkModelsBean>();
	private ListView mModelListView = null;
	public ModelListAdapter mInfolistAdapter =null;
	int iType=3;
	List<LinkmodeJson> LinkModelList_temp=null;
	/**
	 * Set in onDestroy; a request that finishes afterwards then only resets the tap lock and the
	 * dialog, with no setResult, finish or toast.
	 */
	boolean  bExit=false;
	ModelInfosJson modelInfosJson=null;
	int iSelectModelID=-1;
	private Dialog progressDialog;
	TextView ModleNameText,progressDialogMsg=null;
	RelativeLayout RelativeLayoutPart=null;
	ImageView BgImageView=null;
	Bitmap bgBitmap=null;
	ImageView BgLeftImage=null;
	Bitmap bgleftBitmap=null;
	/**
	 * Guards against overlapping fetches: set on a tap and cleared in onFinish, whether the
	 * request succeeded or failed.
	 */
	boolean bHasHitIcon=false;
	/**
	 * Written by onSuccess and read by onFinish; it stays null when no response has been parsed.
	 */
	ModelInfosJson newmodelInfosJson=null;
	
	//声音播放
	Intent intentForSound = new Intent("com.melmerix.sound");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relate_model);
		
		globalApp = (AppApplication)getApplication();
        globalApp.addActivity(this);
        
        // Without this extra none of the setup below runs, so progressDialog stays null, which is
        // why onDestroy checks it.
        modelInfosJson = (ModelInfosJson)getIntent().getSerializableExtra("modelInfosJson");
        if(modelInfosJson!=null){
        	// InitData has to come before SetItemSizeAndPos, because the adapter is built from
        	// LinkModelList.
        	InitData();
        	CreatProgressDialog();
        	InitControl();
        	SetItemSizeAndPos();
        }
		
	}
	
	void InitData(){
		int size = modelInfosJson.groupLinks.size();
		for (int i = 0; i < size; i++) {
			LinkModelsBean recommendModelsBean=new LinkModelsBean();
			// Uses the group's first image as the icon, or an empty path when the group has none.
			if(modelInfosJson.groupLinks.get(i).images.size()>0)
				recommendModelsBean.setIconPath(modelInfosJson.groupLinks.get(i).images.get(0).imagePath) ;
			else
				recommendModelsBean.setIconPath("");
			// This index is the model ID that GetOneModelByID later puts into the request URL.
			recommendModelsBean.setIndex(modelInfosJson.groupLinks.get(i).index);
			recommendModelsBean.setName(modelInfosJson.groupLinks.get(i).name);
			
			LinkModelList.add(recommendModelsBean);
			
		}
	}
	
	
	void InitControl(){
		btnClose=(Button)findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// Closes without calling setResult, so the caller receives no new model data.
				finish();

			}
		});
		
		RelativeLayoutPart=(RelativeLayout)findViewById(R.id.RelativeLayoutPart);
		BgImageView=(ImageView)findViewById(R.id.BgImage);
		// Kept in fields so that onDestroy can recycle these bitmaps.
		bgBitmap = globalApp.readBitMap(RelateModelActivity.this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		
		BgLeftImage=(ImageView)findViewById(R.id.BgLeftImage);
		bgleftBitmap = globalApp.readBitMap(RelateModelActivity.this, R.drawable.relate_model_title);
		BgLeftImage.setImageBitmap(bgleftBitmap);
		
		ModleNameText=(TextView)findViewById(R.id.ModleName);
		if(AppApplication.Fonttype!=null){
			ModleNameText.setTypeface(AppApplication.Fonttype);
		}
		ModleNameText.setText(modelInfosJson.name);
		SetItemSizeAndPos();
		
		
		
	}
	
	void CreatProgressDialog() {
		progressDialog = new Dialog(RelateModelActivity.this,
				R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		// The back key dismisses the dialog, but a touch outside it does not.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null) {
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
		
	}
	
	
	void SetItemSizeAndPos(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		
		 // Window width as a fraction of the screen: 1080x1920 gives a ratio of 0.5625, so 0.98
		 // and a width of 1058 px; 1920x1080 gives 1.78, above 0.7, so 0.75 and 1440 px.
		 float fRatioWindowBgW2ScreenBgW=0.98f;
		 float ratio=(float)mScreenWidth/mScreenHeight;
		 if(ratio>0.7){
			 fRatioWindowBgW2ScreenBgW=0.75f;
		 }
		
		//设置背景图片布局
		LayoutParams laParams = RelativeLayoutPart.getLayoutParams();
		((RelativeLayout.LayoutParams) laParams).width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		((RelativeLayout.LayoutParams) laParams).height = (int) (((RelativeLayout.LayoutParams) laParams).width * globalApp.fDlgBgH2W + 0.5);
		// Height follows the width through globalApp.fDlgBgH2W; adding 0.5 before the int cast
		// rounds instead of truncating.
		RelativeLayoutPart.setLayoutParams(laParams);
		
	
		// The close button is sized by dividing the window's size by the globalApp ratios, then
		// pinned with zero right and top margins.
		btnClose = (Button) findViewById(R.id.Close);
		LayoutParams btParams_close =  btnClose.getLayoutParams();
		((RelativeLayout.LayoutParams) btParams_close).width=(int)(((RelativeLayout.LayoutParams) laParams).width/globalApp.fCloseImageW2DlgBgImage);
		((RelativeLayout.LayoutParams) btParams_close).height=(int)(((RelativeLayout.LayoutParams) laParams).height/globalApp.fCloseImageH2DlgBgImage);
		((RelativeLayout.LayoutParams) btParams_close).rightMargin=0;
		((RelativeLayout.LayoutParams) btParams_close).topMargin=0;
		btnClose.setLayoutParams(btParams_close);
		
		
		//设置标题区域
		LayoutParams btParams_left =  BgLeftImage.getLayoutParams();
		((RelativeLayout.LayoutParams) btParams_left).width=(int)(((RelativeLayout.LayoutParams) laParams).width/globalApp.fLeftTopImageW2DlgBgImage);
		((RelativeLayout.LayoutParams) btParams_left).height=(int)(((RelativeLayout.LayoutParams) laParams).height/globalApp.fLeftTopImageH2DlgBgImage);
		((RelativeLayout.LayoutParams) btParams_left).leftMargin=0;
		((RelativeLayout.LayoutParams) btParams_left).topMargin=0;
		// The title image is scaled the same way and pinned with zero left and top margins.
		BgLeftImage.setLayoutParams(btParams_left);
			
		mModelListView= (ListView) findViewById(R.id.UserModelList);
		LayoutParams laParams_ListView = mModelListView.getLayoutParams();
		((RelativeLayout.LayoutParams) laParams_ListView).width=(int)(((RelativeLayout.LayoutParams) laParams).width/globalApp.fCenterPartW2DlgBgImage);
		((RelativeLayout.LayoutParams) laParams_ListView).bottomMargin=(int)(((RelativeLayout.LayoutParams) laParams).height/globalApp.fCenterPartbottom);
		// The list width and bottom margin are also fractions of the window, so the layout scales
		// with the screen.
		mModelListView.setLayoutParams(laParams_ListView);
		
		// Each row is one third of the list width, so a 900 px list gives 300 px rows.
		int itemH=((RelativeLayout.LayoutParams) laParams_ListView).width/3;
        mInfolistAdapter = new ModelListAdapter(RelateModelActivity.this, LinkModelList,itemH);
        mModelListView.setAdapter(mInfolistAdapter);
        mInfolistAdapter.iType=iType;
        mModelListView.setVerticalScrollBarEnabled(true);	    
        mModelListView.setOnItemClickListener(new MyOnItemClickListener());
       
	}
	
	
	
	class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position maps to LinkModelList because the adapter was built from that same
			// list.
			LinkModelsBean recommendModelsBean=LinkModelList.get(position);
			// Taps made while a fetch is running are ignored until onFinish clears the flag.
			if(recommendModelsBean!=null&&!bHasHitIcon)
			{
				//发送数据包，获取关联模型的模型信息
				bHasHitIcon=true;
				progressDialogMsg.setText(R.string.layout_progress_get_relate_toy);
				progressDialog.show();
				GetOneModelByID(recommendModelsBean.getIndex());
			}	
		}
	}
	
	//根据ModelID获得模型信息
	public void GetOneModelByID(final int ModelID){
		// For example, model ID 42 gives the base URL followed by "main/model/42/".
		String urlString = globalApp.getBaseUrl() + "main/model/" + ModelID + "/";
		HttpUtil.get(urlString, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Decodes the body as UTF-8 and parses it into a ModelInfosJson; if this
					// throws, the field keeps its earlier value.
					newmodelInfosJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), ModelInfosJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinish() {
				// onFinish runs after both onSuccess and onFailure, so it is the single place
				// where the outcome is handled.
				if(!bExit){
					if(newmodelInfosJson!=null){
						Intent it = new Intent(); 
						it.putExtra("newmodelInfosJson", newmodelInfosJson);
						// Hands the parsed model back to the caller under "newmodelInfosJson" with
						// result code 1, then closes.
						setResult(1, it);
						finish();
					}else{
						Toast.makeText(RelateModelActivity.this, R.string.layout_toast_get_relate_toy_fail, Toast.LENGTH_SHORT).show();
					}
				}
				// Reset after a failure toast as well, so the user can tap again to retry.
				bHasHitIcon=false;
				progressDialog.dismiss();
				super.onFinish();
				
			}
		});
		
	}
	
	

	
	@Override
	protected void onDestroy() {
		// Set before the requests are stopped, so any callback still delivered later sees that the
		// activity is gone.
		bExit=true;
		HttpUtil.stop(getApplicationContext(), true);
		// A dialog still showing would leak its window; a late onFinish finds it closed.
		if(progressDialog!=null)
			progressDialog.dismiss();
	
		// Releases cached images and drops the row data together with the activity.
		ImageLoader.getInstance().clearMemoryCache();
		if(LinkModelList!=null)
			LinkModelList.clear();
		if (LinkModelList_temp != null)
			LinkModelList_temp.clear();
		
		//bitmap回收
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			// The isRecycled check keeps each bitmap from being recycled twice.
			bgBitmap.recycle();
			System.gc();
		}
		if (bgleftBitmap != null && !bgleftBitmap.isRecycled()) {
			bgleftBitmap.recycle();
			System.gc();
		}
			
		// Removes this activity from the application's list before the framework teardown.
		globalApp.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Sends the "com.melmerix.sound" broadcast each time the screen comes to the front.
		sendBroadcast(intentForSound);
		super.onResume();
	}
	

}
