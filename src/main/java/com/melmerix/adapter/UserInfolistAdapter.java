/*
 * Shows a fixed six-row profile menu. Rows 0, 1, 2 and 3 put a title string in front of the value
 * at the same index in the list, while rows 4 and 5 show only a title. Row views are inflated
 * once, kept in a tag holder and reused; each bind sets the text and the arrow visibility, then
 * forces the row height to imageSize.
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
import com.melmerix.hibot.R;

import java.util.ArrayList;
import java.util.List;

public class UserInfolistAdapter extends ArrayAdapter<String>{

	private final static int mResource =R.layout.user_info_list_item;
	/**
	 * The same list is passed to the superclass, so its size sets the row count. A list of 4
	 * strings shows only rows 0 to 3, and 6 are needed for the last two rows.
	 */
	List<String> MainList=null;
	private Context mcontext	=null;
	Drawable[] drawable=new Drawable[4];
	public List<String> DescriptionList =new ArrayList<String>();
	protected LayoutInflater mInflater;
	int imageSize;
	public UserInfolistAdapter(Context context, List<String> objects,int imageSize) {
		super(context, 0, objects);
		this.mcontext = context;
		this.MainList=objects;
		this.imageSize = imageSize;
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		drawable[0]=mcontext.getResources().getDrawable(R.drawable.dot_nor);
		drawable[1]=mcontext.getResources().getDrawable(R.drawable.dot_nor);
		drawable[2]=mcontext.getResources().getDrawable(R.drawable.dot_nor);;
		drawable[3]=mcontext.getResources().getDrawable(R.drawable.dot_nor);
		
	}
	
	static class ViewCacheOfOrder{
		
		TextView ItemText;
		ImageView LableImage;
		RelativeLayout  RelativeLayoutFile;
		}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewCacheOfOrder order;
		if (convertView == null)
		{
			convertView =mInflater.inflate(mResource, null);
			order = new ViewCacheOfOrder();
			order.ItemText = (TextView) convertView.findViewById(R.id.ItemText);
			order.RelativeLayoutFile = (RelativeLayout)convertView.findViewById(R.id.rv_wifi_connected);
			order.LableImage = (ImageView) convertView.findViewById(R.id.LableArrow);
			// The typeface is applied only when a row is first inflated; reused rows keep it.
			if (AppApplication.Fonttype != null) {
				order.ItemText.setTypeface(AppApplication.Fonttype);
			}
			convertView.setTag(order);
		}
		else
		{
			order = (ViewCacheOfOrder) convertView.getTag();
			
		}
		 
		// The row index alone chooses the title. Every row except 2 shows the arrow. For any index
		// above 5, the text and arrow stay as the reused view had them.
		if(position == 0){
			order.ItemText.setText(mcontext.getString(R.string.layout_title_nickname)+MainList.get(position));
			order.LableImage.setVisibility(View.VISIBLE);
		}
		else if (position == 1){
			order.ItemText.setText(mcontext.getString(R.string.layout_title_old)+MainList.get(position));
			order.LableImage.setVisibility(View.VISIBLE);
		}
		else if (position == 2){
			order.ItemText.setText(mcontext.getString(R.string.layout_title_account)+MainList.get(position));
			order.LableImage.setVisibility(View.GONE);
		}
		else if (position == 3){
			order.ItemText.setText(mcontext.getString(R.string.layout_title_phone)+MainList.get(position));
			order.LableImage.setVisibility(View.VISIBLE);
		}
		else if (position == 4){
			order.ItemText.setText(mcontext.getString(R.string.layout_title_setting));
			order.LableImage.setVisibility(View.VISIBLE);
		}
		else if (position == 5){
			order.ItemText.setText(mcontext.getString(R.string.layout_title_logout));
			order.LableImage.setVisibility(View.VISIBLE);
		}
		// The cast needs this view's parent in the item layout to be a RelativeLayout. The height
		// is set again on every bind.
		RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams)order.RelativeLayoutFile.getLayoutParams();
		btParams_all.height = imageSize;
		order.RelativeLayoutFile.setLayoutParams(btParams_all);			 
		return convertView;
	}
	

}
