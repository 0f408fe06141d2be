/*
 * Shows a square, screen-wide pager of model images, one page per URL in the ImageURLList extra,
 * starting at the index extra. onCreate inflates one item view per URL and hands the views and
 * URLs to GalleryAdapter. MyOnPageChangeListener keeps the "n/N" label in step with the pager. A
 * touch the pager leaves unhandled closes the screen with a custom animation, and onDestroy clears
 * the image memory cache and both lists.
 */
package com.melmerix.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.adapter.GalleryAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片轮播页面
 */

public class ModelImageActivity  extends Activity{
	
	private ViewPager ModelImage_pager;            // 图片轮播
	private View ModelImageItem;  
	private GalleryAdapter ModelImageAdapter;
    private LayoutInflater inflater;    
	List< View>ModelImageListView = new ArrayList<View>();   // 图片页视图
    //图片地址
	List<String> ModelImageURLList= new ArrayList<String>();
	RelativeLayout RelativeLayoutPart = null;
	//图片数量
	int subsize =0;
	// 页码
	TextView Number;
	private AppApplication globalApp;
	//声音
	Intent intentForSound = new Intent("com.melmerix.sound");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_model_image);
		globalApp = (AppApplication)this.getApplication();
		globalApp.addActivity(ModelImageActivity.this);
		inflater = LayoutInflater.from(this);
		Intent intent = getIntent();
		Number= (TextView)findViewById(R.id.Number);
		// The extra must be present; a missing list would fail at size() below.
		ModelImageURLList = (ArrayList)intent.getSerializableExtra("ImageURLList");
		// Defaults to page 0 when the extra is absent.
		int index= intent.getIntExtra("index",0);
		subsize = ModelImageURLList.size();
		for(int i=0;i<subsize;i++)
		{  
			// One inflated view per URL keeps the view list and the URL list the same length,
			// index for index.
			ModelImageItem = inflater.inflate(R.layout.model_image_item, null);  			    		    		    		
			ModelImageListView.add(ModelImageItem);    
		}	
		//动态设置位置
			DisplayMetrics dm = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(dm); 
			int  mScreenWidth = dm.widthPixels;	
		ModelImage_pager = (ViewPager)findViewById(R.id.view_pager);
		RelativeLayoutPart =(RelativeLayout)findViewById(R.id.RelativeLayoutPart);
		ModelImageAdapter = new GalleryAdapter(this,ModelImageListView,ModelImageURLList);
		ModelImage_pager.setAdapter(ModelImageAdapter);  
		ModelImageAdapter.bFromModleInfo  = false;
		ModelImage_pager.setOnPageChangeListener(new MyOnPageChangeListener());   //设置页卡切换监听器
		RelativeLayoutPart= (RelativeLayout)findViewById(R.id.RelativeLayoutPart);
	    RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams)RelativeLayoutPart.getLayoutParams();		   
	    laParams.width = mScreenWidth;		
	    // Height equals width, so the area is square, for example 1080x1080 on a 1080 px wide
	    // display.
	    laParams.height = laParams.width;
        RelativeLayoutPart.setLayoutParams(laParams);
        
        if(AppApplication.Fonttype != null)
		{
        	Number.setTypeface(AppApplication.Fonttype);
		}
        // An index at or past the image count leaves the pager on its first page and the label
        // unset here. With 3 images, index 1 shows the second page and "2/3".
        if(index < subsize)
        {
        	ModelImage_pager.setCurrentItem(index);
        	Number.setText((index+1)+"/"+subsize);
        }
	}
	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().clearMemoryCache();
		ModelImageListView.clear();
		ModelImageURLList.clear();
		globalApp.removeActivity(ModelImageActivity.this);
		super.onDestroy();
	}
	
	//页卡切换监听
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
	{
			@Override
			public void onPageScrollStateChanged(int state) 
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position) 
			{
						// position is zero-based, so page 0 shows "1/N".
						Number.setText((position+1)+"/"+subsize);						
			}	
		}
	
	 // 点击屏幕关闭界面
		@Override//触屏监听
			public boolean onTouchEvent(MotionEvent event) {
				// overridePendingTransition follows finish so it replaces the exit animation, and
				// returning true marks the touch as consumed.
				finish();
				overridePendingTransition(R.anim.default_anim_in,R.anim.default_anim_out);
				return true;
			}
		
		/**
		 * Broadcasts the sound intent on every resume, as the child model list does.
		 */
		@Override
		protected void onResume() {
			 //开启音乐
			 sendBroadcast(intentForSound);
			 super.onResume();
		 }

}
