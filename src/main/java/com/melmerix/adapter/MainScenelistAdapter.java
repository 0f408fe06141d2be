/*
 * Builds each list row as a scene: a background image of size W by H in a RelativeLayout, with one
 * ImageView per button placed at that button's own size and margins. Background and button bitmaps
 * come from SenceImageLoader, and a late load is applied only if the row still shows the same
 * position. A button plays a press animation on down. If the finger lifts within 5 pixels of where
 * it went down, the button asks MainSceneActivity for that scene's button info. Every touch event
 * also closes the activity's arc menu.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melmerix.Utils.SenceImageLoader;
import com.melmerix.bean.SceneBntsInfo;
import com.melmerix.hibot.R;
import com.melmerix.scene.MainSceneActivity;

import java.util.ArrayList;

public class MainScenelistAdapter extends ArrayAdapter<String> 
{
	private static final int mResource = R.layout.list_view_item;  

	ArrayList<String> SceneImageURLList =new ArrayList<String>();
	ArrayList<ArrayList<SceneBntsInfo>> BntsInfoListOfAllScene =new  ArrayList<ArrayList<SceneBntsInfo>>(); 

	protected LayoutInflater mInflater;
	private Context mcontext;
	LinearLayout.LayoutParams OneSceneParams=null;
	Animation operatingAnim = null;   
	SenceImageLoader senceImageLoader = null;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN on any button. They are shared by all rows,
	 * so only one press is tracked at a time.
	 */
	int lastX=0;
	int lastY=0;
	int BackImageH = 0;
	int BackImageW = 0;

	public MainScenelistAdapter(final Context context, 
			final ArrayList<String> SceneImageURLList,
			final ArrayList<ArrayList<SceneBntsInfo>> BntsInfoListOfAllScene,int W,int H) 
	{ 
		// The row count comes from the URL list, so BntsInfoListOfAllScene needs an entry for
		// every URL index.
		super(context, 0, SceneImageURLList);
		this.SceneImageURLList = SceneImageURLList; 
		this.BntsInfoListOfAllScene = 	BntsInfoListOfAllScene ;
		BackImageH = H;
		BackImageW = W; 

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mcontext = context;
		senceImageLoader = new SenceImageLoader(context);
		// One LayoutParams instance is shared by every row's background image, so changing it
		// affects all rows.
		OneSceneParams = new LinearLayout.LayoutParams(BackImageW,BackImageH); 

		//加载按钮按下时的动画 
		operatingAnim = AnimationUtils.loadAnimation(mcontext, R.anim.tip2);      
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewCacheOfOrder holder; 
		// A recycled row built for another number of buttons is not reused.
		if (convertView == null || ((ViewCacheOfOrder) convertView.getTag()).Bnts.length != BntsInfoListOfAllScene.get(position).size()) 
		{
			convertView = mInflater.inflate(mResource, null);
			// 减少findViewById()的次数    	  
			holder = new ViewCacheOfOrder();  

			holder.SceneLayout =(RelativeLayout) convertView.findViewById(R.id.ScreenLayout); 
			holder.imageView = new ImageView(mcontext);     
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);   
			// The background is added first, so the buttons added after it draw on top of it.
			holder.SceneLayout.addView(holder.imageView, OneSceneParams);

			// The number of button views is fixed when the row is first built; a row is only
			// reused for a scene with the same number of buttons.
			int  BntsCount = BntsInfoListOfAllScene.get(position).size();
			holder.Bnts = new ImageView[BntsCount];
			for (int i = 0; i <BntsCount; i++) 
			{ 
				holder.Bnts[i] =new ImageView(mcontext);
				holder.SceneLayout.addView(holder.Bnts[i]);   
			} 

			convertView.setTag(holder);    
		} 
		else
		{
			holder = (ViewCacheOfOrder) convertView.getTag();
		}     

		holder.position = position;
		final ViewCacheOfOrder cache = holder; 
		// A cached bitmap is returned at once. Otherwise the listener sets it on this holder's
		// image view when loading finishes, if the row still shows that position.
		Bitmap bitmap = senceImageLoader.showCacheBitmap(position,SceneImageURLList.get(position),
				SceneImageURLList.get(position), 
				new SenceImageLoader.onImageLoaderListener(){ 
			@Override
			public void onImageLoader(Bitmap bitmap, int BitmapSvaedPosition) { 
				if (BitmapSvaedPosition == cache.position) cache.imageView.setImageBitmap(bitmap);  
			}});    
		if (bitmap != null) 
		{  
			holder.imageView.setImageBitmap(bitmap);
		} 
		else
		{
			holder.imageView.setImageDrawable(null);
		}

		//按钮----------------------------------------------------
		final int ID = position;
		for (int i = 0; i < BntsInfoListOfAllScene.get(position).size(); i++) 
		{   
			final int ItemJ = i;   

			// The buttons were added without params, so RelativeLayout gave them
			// RelativeLayout.LayoutParams, which makes this cast valid. Size and margins are
			// overwritten each time the row is bound.
			RelativeLayout.LayoutParams btParams = (RelativeLayout.LayoutParams) holder.Bnts[i].getLayoutParams();
			btParams.width = BntsInfoListOfAllScene.get(position).get(i).W;
			btParams.height = BntsInfoListOfAllScene.get(position).get(i).H; 

			btParams.leftMargin = BntsInfoListOfAllScene.get(position).get(i).left;  
			btParams.topMargin = BntsInfoListOfAllScene.get(position).get(i).top; 
			holder.Bnts[i].setLayoutParams(btParams);

			final ViewCacheOfOrder bntCache = holder; 
			Bitmap bntmap = senceImageLoader.showCacheBitmap(position,BntsInfoListOfAllScene.get(position).get(i).ImageFilePath,
					BntsInfoListOfAllScene.get(position).get(i).ImageFilePath,
					new SenceImageLoader.onImageLoaderListener(){  
						@Override
						public void onImageLoader(Bitmap bmp, int BitmapSvaedPosition) {
							if (BitmapSvaedPosition == bntCache.position) bntCache.Bnts[ItemJ].setImageBitmap(bmp);     
						}});   
			if (bntmap != null) 
			{ 
				holder.Bnts[ItemJ].setImageBitmap(bntmap);
			}  
			else
			{
				holder.Bnts[ItemJ].setImageDrawable(null);
			}
			holder.Bnts[i].setOnTouchListener(new View.OnTouchListener() { 
				@Override
				public boolean onTouch(View Button, MotionEvent event) 
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						if(operatingAnim!=null)
						{
							Button.startAnimation(operatingAnim);   
						}  
						lastX = (int) event.getRawX();  
						lastY = (int) event.getRawY();  
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{  							
						// Example: down at (100, 200) and up at (104, 197) gives dx 4 and dy -3,
						// which counts as a tap. Up at (105, 200) gives dx 5, which does not.
						int dx=(int)event.getRawX()-lastX;
						int dy=(int)event.getRawY()-lastY;

						// 移动距离很小时视为点击
						if((dx<5)&&(dx>-5)&&(dy<5)&&(dy>-5))
						{
							((MainSceneActivity) mcontext).GetOneSubInfo(ID,ItemJ);
						} 
					} 
					((MainSceneActivity) mcontext).CloseArcMenu(false); 
					return false;   
				}});  

			// The empty click listener makes each button clickable. Because onTouch returns false,
			// a clickable button still receives the touch sequence through ACTION_UP rather than
			// only ACTION_DOWN.
			holder.Bnts[i].setOnClickListener(new View.OnClickListener()    
			{ 
				@Override
				public void onClick(View view) 
				{
				}});
		} 
		return convertView;  
	} 
	/**
	 * Bnts.length records how many buttons the row was built for, and getView compares it to
	 * decide whether the row can be reused.
	 */
	static class ViewCacheOfOrder 
	{
		public RelativeLayout SceneLayout;
		public ImageView  imageView;
		public ImageView  [] Bnts=null;
		public int position;
	}
}
