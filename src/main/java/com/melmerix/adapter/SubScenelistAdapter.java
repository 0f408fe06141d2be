/*
 * Supplies list rows that each show one sub-scene: a background image of fixed size with up to
 * MaxNumber image buttons laid over it at absolute margins. A row's views are built once, kept in
 * a ViewCacheOfOrder tag and reused, and each getView call rebinds the background and buttons from
 * the URL list and the button-info list at the same index. SenceImageLoader either returns a
 * bitmap at once or delivers it later to a listener, which checks that the row still shows the
 * requested position. Button taps call into the hosting context, which must be a SubSceneActivity.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import com.melmerix.scene.SubSceneActivity;

import java.util.ArrayList;

public class SubScenelistAdapter extends ArrayAdapter<String>{

	private final static int mResource =R.layout.list_view_item;
	ArrayList<String> SubSceneImageURLList =new ArrayList<String>();
	ArrayList<ArrayList<SceneBntsInfo>> BntsInfoListOfAllSubScene = new ArrayList<ArrayList<SceneBntsInfo>>();
	LinearLayout.LayoutParams OneSceneParams=null;
	SenceImageLoader senceImageLoader=null;
	protected LayoutInflater mInflater;
	private Context mcontext	;
	/**
	 * Number of button views built per row; a scene with more button entries shows only its first
	 * MaxNumber.
	 */
	int MaxNumber = 0;
	Animation operatingAnim1 = null;
	Animation operatingAnim2 = null;
	/**
	 * Shared by every button of every row: the raw screen point of the latest ACTION_DOWN, read on
	 * ACTION_UP to tell a tap from a drag.
	 */
	int lastX;
	int lastY;
	ColorMatrix    matrix = new ColorMatrix();
	ColorMatrixColorFilter	filter	= null;
	int BackImageH,BackImageW;
	public SubScenelistAdapter(Context context, ArrayList<String> SubSceneImageURLList,ArrayList<ArrayList<SceneBntsInfo>> BntsInfoListOfAllSubScene,int MaxNumber,int W,int H) {
		super(context, 0, SubSceneImageURLList);
		this.SubSceneImageURLList = SubSceneImageURLList;
		this.BntsInfoListOfAllSubScene = BntsInfoListOfAllSubScene;
		this.MaxNumber = MaxNumber;
		this.BackImageH = H;
		this.BackImageW = W;
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mcontext = context;
		senceImageLoader = new SenceImageLoader(context);
		// One params object is reused for every row's background, so all backgrounds are W by H.
		OneSceneParams=new LinearLayout.LayoutParams(BackImageW,BackImageH);
		operatingAnim1 = AnimationUtils.loadAnimation(mcontext, R.anim.tip1);   
		LinearInterpolator lin1 = new LinearInterpolator();  
		operatingAnim1.setInterpolator(lin1); 
		operatingAnim2 = AnimationUtils.loadAnimation(mcontext, R.anim.tip2);   
		LinearInterpolator lin2 = new LinearInterpolator();  
		operatingAnim2.setInterpolator(lin2);
		// Zero saturation makes the filter draw in greyscale; it is applied to disabled buttons.
		matrix.setSaturation(0); 
	    filter = new ColorMatrixColorFilter(matrix); 
	}
	
	static class ViewCacheOfOrder{
		public ImageView imageView;
		public ImageView[] Bnts;
		public RelativeLayout SceneLayout;
		/**
		 * Rewritten on each bind so that a late image callback can tell whether this row has since
		 * been reused for another position.
		 */
		public int position;
		}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewCacheOfOrder order;
		if (convertView == null)
		{
			convertView =mInflater.inflate(mResource, null);
			order = new ViewCacheOfOrder();
			order.SceneLayout=(RelativeLayout) convertView.findViewById(R.id.ScreenLayout);
			order.imageView=new ImageView(mcontext);
			order.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The background is added before the buttons so that the buttons draw on top of it.
			order.SceneLayout.addView(order.imageView,OneSceneParams);
			order.Bnts = new ImageView[MaxNumber];
			for (int i=0;i<MaxNumber;i++){
				order.Bnts[i] = new ImageView(mcontext);
				// Added without params, so the view gets RelativeLayout params, which makes the
				// cast further down valid.
				order.SceneLayout.addView(order.Bnts[i]);
			}
			convertView.setTag(order);
		}
		else
		{
			order = (ViewCacheOfOrder) convertView.getTag();
			
		}
		// Must be set before the load requests below, because their listeners compare against it.
		order.position = position;
		 // The image is set from the returned bitmap when one comes back, and also from the
		 // listener when it is called, if the row still shows that position.
		 Bitmap bitmap = senceImageLoader.showCacheBitmap(position, SubSceneImageURLList.get(position), SubSceneImageURLList.get(position), new SenceImageLoader.onImageLoaderListener() {
			 @Override
			 public void onImageLoader(Bitmap bitmap, int pos) {
			 	if (pos == order.position) order.imageView.setImageBitmap(bitmap);
			 }
		 });
		 if(bitmap != null)	{
			 order.imageView.setImageBitmap(bitmap);
		 }else{
			 // Clearing the image stops a reused row from showing the previous scene until the new
			 // bitmap arrives.
			 order.imageView.setImageDrawable(null);
		 }
		 //景活动图片上加模块
		 for (int i=0;i<MaxNumber;i++){
			 final int ItemJ = i;
			 order.Bnts[i].setVisibility(View.VISIBLE);
			 // For example, with MaxNumber 6 and a scene of 4 buttons, slots 0 to 3 are bound and
			 // slots 4 and 5 are hidden.
			 if(i<BntsInfoListOfAllSubScene.get(position).size()){
				 Bitmap bntmap = senceImageLoader.showCacheBitmap(position, BntsInfoListOfAllSubScene.get(position).get(i).ImageFilePath, BntsInfoListOfAllSubScene.get(position).get(i).ImageFilePath, new SenceImageLoader.onImageLoaderListener() {
					 @Override
					 public void onImageLoader(Bitmap bitmap, int pos) {
					 	if (pos == order.position) order.Bnts[ItemJ].setImageBitmap(bitmap);
					 }
				 });
				 if(bntmap != null)	{
					 order.Bnts[ItemJ].setImageBitmap(bntmap);
				 }else{
					 order.Bnts[ItemJ].setImageDrawable(null);
				 }
				 
				 // The same Animation instance is started on every button in every row.
				 if (operatingAnim1 != null) {
					 order.Bnts[i].startAnimation(operatingAnim1);
				 }
				 RelativeLayout.LayoutParams btParams = (RelativeLayout.LayoutParams)order.Bnts[i].getLayoutParams();
		    	 btParams.width = BntsInfoListOfAllSubScene.get(position).get(i).W;
		    	 btParams.height = BntsInfoListOfAllSubScene.get(position).get(i).H;	 
		    	 btParams.leftMargin = BntsInfoListOfAllSubScene.get(position).get(i).left;
		    	 btParams.topMargin = BntsInfoListOfAllSubScene.get(position).get(i).top;    	 
		    	 order.Bnts[i].setLayoutParams(btParams);
		    	 // Copied into finals because the touch listener runs after the loop variables
		    	 // have moved on.
		    	 final int iModelID = BntsInfoListOfAllSubScene.get(position).get(i).iModelID;
		    	 final boolean bEnable = BntsInfoListOfAllSubScene.get(position).get(i).bEnable;
		    	 order.Bnts[i].setOnTouchListener(new View.OnTouchListener() {
							
		 			@Override
		 			public boolean onTouch(View v, MotionEvent event) {
		 				if ( event.getAction() == MotionEvent.ACTION_DOWN) {		 				
		 					if (operatingAnim2 != null) {
		 						v.startAnimation(operatingAnim2);
		 				   		}
		 				   		// Dragging counts as movement only on ACTION_UP; nothing is
		 				   		// checked on moves.
		 				   		lastX = (int) event.getRawX();
		 				   		lastY = (int) event.getRawY();
		 		            } else if ( event.getAction() == MotionEvent.ACTION_UP) {
		 		            //获取到手指处的横坐标和纵坐标
		 		            
			 		            int dx = (int) event.getRawX() - lastX;
			 		            int dy = (int) event.getRawY() - lastY;
	 
			 		            // A tap is a move of under 5 pixels on both axes: dx 3 and dy -4
			 		            // opens the model, dx 5 does not. The cast fails if the context is
			 		            // not a SubSceneActivity.
			 		            if (dx < 5 && dx > -5&& dy < 5&& dy > -5) {
	 			 		    	 	   ((SubSceneActivity) mcontext).GetModelInfo(iModelID,bEnable);   
		 		            		}
	 		            		}  
		 				((SubSceneActivity) mcontext).CloseArcMenu(false);
	 					// Returning false passes the event on to the view's own touch handling.
	 					// The CloseArcMenu call above runs on every event, moves included.
	 					return false;
	 					}
		         });		      	              
				 
		    	 // The listener does nothing, but setting it makes the view clickable. The view
		    	 // then takes ACTION_DOWN, so the later ACTION_UP still reaches the touch
		    	 // listener.
		    	 order.Bnts[i].setOnClickListener(new View.OnClickListener( ) {   
		    		@Override  
		    		public void onClick(View v) {  
		    		}     
		    	});

		    	 order.Bnts[i].setVisibility(View.VISIBLE);
		    	 // Enabled buttons lose any grey filter left by a previous bind, and disabled ones
		    	 // get it.
		    	 if(	BntsInfoListOfAllSubScene.get(position).get(i).bEnable){
		    		 order.Bnts[i].setColorFilter(null);
		    	 }else{
		    		 order.Bnts[i].setColorFilter(filter);
		    	 }
			 }else{
				 // GONE hides slots that a reused row may have used for a scene with more buttons.
				 order.Bnts[i].setVisibility(View.GONE);
			 }
			
		 }
		 
		return convertView;
	}
	
}
