/*
 * Lists access points by SSID, one row for each APBean. The label icon for every row is chosen by
 * the public iLabelType field. A row's views are inflated once and kept in a tag holder; each bind
 * sets the SSID text, forces the height to imageSize and sets the label background.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.application.AppApplication;
import com.melmerix.bean.APBean;
import com.melmerix.hibot.R;

import java.util.ArrayList;
import java.util.List;

public class wifiInfolistAdapter extends ArrayAdapter<APBean>{

	private final static int mResource =R.layout.wifi_info_list_item;
	List<APBean> MainList=null;
	private Context mcontext	=null;
	/**
	 * 0 selects drawable[0] and any other value drawable[1], for all rows at once. A change shows
	 * only when rows are bound again, for example after notifyDataSetChanged.
	 */
	public int iLabelType=0;
	Drawable[] drawable		=new Drawable[2];
	public List<String> DescriptionList =new ArrayList<String>();
	protected LayoutInflater mInflater;
	int imageSize;
	@SuppressWarnings("deprecation")
	public wifiInfolistAdapter(Context context, List<APBean> objects,int imageSize) {
		super(context, 0, objects);
		this.mcontext = context;
		this.MainList=objects;
		this.imageSize = imageSize;
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loaded once and shared by every row.
		drawable[0]=mcontext.getResources().getDrawable(R.drawable.printerlabel);
		drawable[1]=mcontext.getResources().getDrawable(R.drawable.wifilabel);
		
	}
	
	static class ViewCacheOfOrder{
		
		TextView ItemText;
		ImageView LableImage;
		RelativeLayout  RelativeLayoutFile;
		}

	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewCacheOfOrder order;
		if (convertView == null)
		{
			convertView =mInflater.inflate(mResource, null);
			order = new ViewCacheOfOrder();
			order.LableImage = (ImageView) convertView.findViewById(R.id.LableImage);
			order.ItemText = (TextView) convertView.findViewById(R.id.ItemText);
			order.RelativeLayoutFile = (RelativeLayout)convertView.findViewById(R.id.rv_wifi_connected);
			
			
			
			// The typeface is set only when a row is inflated; reused rows keep it.
			if (AppApplication.Fonttype != null) {
				order.ItemText.setTypeface(AppApplication.Fonttype);
			}
			convertView.setTag(order);
		}
		else
		{
			order = (ViewCacheOfOrder) convertView.getTag();
			
		}
		 
		// MainList is the same list given to the superclass, so the index is always within its
		// size.
		order.ItemText.setText(MainList.get(position).getSSID());
		// The cast needs this view's parent in the item layout to be a RelativeLayout.
		RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams)order.RelativeLayoutFile.getLayoutParams();
		btParams_all.height = imageSize;
		order.RelativeLayoutFile.setLayoutParams(btParams_all);			 
		
		if(iLabelType == 0){
			order.LableImage.setBackgroundDrawable(drawable[0]);
		}
		else{
			order.LableImage.setBackgroundDrawable(drawable[1]);
		}
		return convertView;
	}
	

}
