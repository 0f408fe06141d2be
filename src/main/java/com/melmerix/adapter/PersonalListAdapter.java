/*
 * Lists PersonalJson entries. Each row shows the name, the submit time with +00:00 removed, and a
 * Delete button. Rows are reused through a ViewHolder tag. On each getView the Delete handler is
 * set again, so it refers to the row's current position, and it passes that entry's name, index
 * and position to PersonalActivity.DeleteMyModel. Each row's height is set to the imageSize given
 * to the constructor.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.Json.PersonalJson;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.imageOptions.ImageShowOptionsForModel;
import com.melmerix.usermodel.PersonalActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PersonalListAdapter extends ArrayAdapter<PersonalJson> 
{
	private static final int mResource = R.layout.personalmodel_list_item;  
	List<PersonalJson> ContentList=null;
	private Context mContext = null;
	protected LayoutInflater mInflater;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private AppApplication app;
	DisplayImageOptions options;
	int imageSize;
	public PersonalListAdapter(final Context context, List<PersonalJson> ContentList,int imageSize) 
	{
		super(context, 0, ContentList);
		mContext=context;
		this.ContentList = ContentList; 
		this.imageSize = imageSize;
		// The application context must be an AppApplication for this cast to succeed.
		app = (AppApplication)mContext.getApplicationContext();
		options = ImageShowOptionsForModel.getListOptions();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewCacheOfOrder holder;  
		if (convertView == null)
		{
			convertView = mInflater.inflate(mResource, null);
			// 减少findViewById()的次数    	  
			holder = new ViewCacheOfOrder();
			holder.ModelName =(TextView)convertView.findViewById(R.id.ModleName);   
			holder.RelativeLayoutFile =(RelativeLayout)convertView.findViewById(R.id.rv_wifi_connected);
			holder.ModleRemark =(TextView)convertView.findViewById(R.id.ModleRemark); 
			holder.Delete =(Button)convertView.findViewById(R.id.Delete);
			
			if(AppApplication.Fonttype!=null)
			{
				holder.ModelName.setTypeface(AppApplication.Fonttype);
				holder.ModleRemark.setTypeface(AppApplication.Fonttype);
			}


			convertView.setTag(holder);
		} 
		else
		{
			holder = (ViewCacheOfOrder) convertView.getTag();
		}  
		if(ContentList!=null )
		{  
			holder.ModelName.setText(ContentList.get(position).name);
			// Only the literal text +00:00 is removed, wherever it appears. Other offsets stay in
			// the text.
			holder.ModleRemark.setText(ContentList.get(position).submitTime.replace("+00:00", ""));
			
		}    
		final int item = position;
		// A new listener replaces the old one each time the row is bound, so a recycled row
		// deletes the entry it now shows. mContext must be a PersonalActivity for the cast to
		// succeed.
		holder.Delete.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v) 
			{
				((PersonalActivity)mContext).DeleteMyModel(ContentList.get(item).name,ContentList.get(item).index, item);
				
			}
		});
        // Only the height is changed. The width from the layout is kept.
        RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams) holder.RelativeLayoutFile.getLayoutParams();
        btParams_all.height=imageSize;  
        holder.RelativeLayoutFile.setLayoutParams(btParams_all);
         
		return convertView; 
	} 
	static class ViewCacheOfOrder
	{
		TextView ModelName; 
		TextView ModleRemark;
		Button Delete;
		RelativeLayout RelativeLayoutFile;
	}
}
