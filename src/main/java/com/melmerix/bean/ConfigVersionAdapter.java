/*
 * Adapter that renders each ColorVersionBean as a row with a version label, painting selected
 * entries orange and the rest white. Rows are recycled through a ViewCacheOfOrder kept in each
 * row's tag, and every row's height comes from itemHeight, which stays 0 until setItemHeight is
 * called before the list draws.
 */
package com.melmerix.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.hibot.R;

import java.util.List;

public class ConfigVersionAdapter extends ArrayAdapter<ColorVersionBean> {

	private static final int mResource = R.layout.list_item_version;
	protected LayoutInflater mInflater;
	private Context context;
	private List<ColorVersionBean> contentList;
	private int itemHeight;
	
	public ConfigVersionAdapter(Context context, List<ColorVersionBean> objects) {
		super(context, 0, objects);
		this.context = context;
		this.contentList = objects;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCacheOfOrder cache;
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
    		cache = new ViewCacheOfOrder();
    		cache.rv_all = (RelativeLayout)convertView.findViewById(R.id.rv_all);
    		cache.tv_version = (TextView)convertView.findViewById(R.id.tv_version);
    		
    		convertView.setTag(cache);
    	} else {
    		cache = (ViewCacheOfOrder) convertView.getTag();
    	}
		// The label is "C0" followed by the version, so version 3 shows as C03 and version 12 as
		// C012.
		cache.tv_version.setText("C0" + contentList.get(position).getVersion());
		// Both branches set a color since a recycled row may keep the previous item's background.
		if(contentList.get(position).isbSelect()){
			cache.rv_all.setBackgroundColor(context.getResources().getColor(R.color.orange));
		}else{
			cache.rv_all.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
        // The cast requires rv_all's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams Params_all = (RelativeLayout.LayoutParams)cache.rv_all.getLayoutParams();  
        Params_all.height = itemHeight; 
        cache.rv_all.setLayoutParams(Params_all);
		return convertView;
	}
	public void setItemHeight(int value){
		itemHeight = value;
	}
	static class ViewCacheOfOrder {
		RelativeLayout rv_all;
		TextView tv_version;
	}

}
