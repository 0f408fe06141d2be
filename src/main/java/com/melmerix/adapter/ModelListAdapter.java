/*
 * Shows LinkModelsBean rows with a name and an icon downloaded from the application's download
 * base URL followed by the icon path. The public iType field sets the caption under the name: it
 * is hidden for 0 and 3, shows a print-count label with the finished time for 1, and a
 * required-count label with the count for 2. Any other value leaves whatever the recycled row last
 * showed. Row height and icon size are scaled from the imageSize passed to the constructor.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.application.AppApplication;
import com.melmerix.bean.LinkModelsBean;
import com.melmerix.hibot.R;
import com.melmerix.imageOptions.ImageShowOptionsForModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class  ModelListAdapter extends ArrayAdapter<LinkModelsBean> 
{
	private static final int mResource = R.layout.usermodel_list_item;  
	List<LinkModelsBean> ContentList=null;
	private Context mContext = null;
	protected LayoutInflater mInflater;
	public int  iType=0;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private AppApplication app;
	DisplayImageOptions options;
	int imageSize;
	public ModelListAdapter(final Context context, List<LinkModelsBean> ContentList,int imageSize) 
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
			holder.ModelImage =(ImageView)convertView.findViewById(R.id.ModleImage);
			holder.RelativeLayoutFile =(RelativeLayout)convertView.findViewById(R.id.rv_wifi_connected);
			holder.PartsCount =(TextView)convertView.findViewById(R.id.PartsCount);
			
			// The typeface is applied only when a row is first inflated, and recycled rows keep
			// it.
			if(AppApplication.Fonttype!=null)
			{
				holder.ModelName.setTypeface(AppApplication.Fonttype);
				holder.PartsCount.setTypeface(AppApplication.Fonttype);
			}


			convertView.setTag(holder);
		} 
		else
		{
			holder = (ViewCacheOfOrder) convertView.getTag();
		}  
		if(ContentList!=null )
		{  
			holder.ModelName.setText(ContentList.get(position).getName());
			//显示模型图片
			String URL=app.getBaseUrlDownLoad()+ContentList.get(position).getIconPath();  
			imageLoader.displayImage(URL, holder.ModelImage, options);  
		}   
		// iType is read on every getView call, so after changing it the list must be redrawn for
		// rows to show the new caption.
		if(iType==0)
		{
			holder.PartsCount.setVisibility(View.GONE);
		}
		else if(iType==1)//成品
		{
			holder.PartsCount.setVisibility(View.VISIBLE);
			String FinishedTime = mContext.getString(R.string.layout_title_print_counts);
			holder.PartsCount.setText(FinishedTime+ContentList.get(position).getFinishedTime());
		}
		else if(iType==2)
		{
			holder.PartsCount.setVisibility(View.VISIBLE);
			String FinishedTime = mContext.getString(R.string.layout_title_child_need_num);
			
			holder.PartsCount.setText(FinishedTime+ContentList.get(position).getCount());
		}
		else if(iType==3)
		{
			holder.PartsCount.setVisibility(View.GONE);
		}
		 
        // The row height equals imageSize, and the icon is a square 105/160 of it with a left
        // margin of 20/160. For example, imageSize 320 gives a 320-pixel row, a 210-pixel icon and
        // a 40-pixel margin. Integer division rounds down, so imageSize 100 gives 65 and 12.
        RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams) holder.RelativeLayoutFile.getLayoutParams();
        btParams_all.height=imageSize;  
        holder.RelativeLayoutFile.setLayoutParams(btParams_all);
        
        RelativeLayout.LayoutParams btParams = (RelativeLayout.LayoutParams) holder.ModelImage.getLayoutParams();
        btParams.width=imageSize*105/160;  
        btParams.height=btParams.width;  
        btParams.leftMargin=imageSize*20/160;  
        holder.ModelImage.setLayoutParams(btParams);
        
		return convertView; 
	} 
	static class ViewCacheOfOrder
	{
		TextView ModelName; 
		ImageView ModelImage;
		TextView PartsCount;
		RelativeLayout RelativeLayoutFile;
	}
}
