/*
 * Pages a list of prebuilt views in a ViewPager. Each view holds an image that Universal Image
 * Loader loads from the URL at the same index. A page is added to the container when it is
 * instantiated and removed by identity when it is destroyed. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged rebuilds every page. Tapping a page's image calls
 * ShowModelImage on the hosting ModelInfoActivity while bFromModleInfo is true.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmerix.hibot.R;
import com.melmerix.imageOptions.ImageShowOptionsForModel;
import com.melmerix.model.ModelInfoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GalleryAdapter extends PagerAdapter
{
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView image;
	private List<View> views;
	public boolean bFromModleInfo = true; 
	private List<String> ImageURLList;
	private Context mContext; 
	DisplayImageOptions options;
	/**
	 * Both lists are kept by reference and paired by index, so ImageURLList needs at least as many
	 * entries as views.
	 */
	public GalleryAdapter(Context context, List<View> views,List<String> ImageURLList ) 
	{
		this.views = views;
		this.ImageURLList = ImageURLList;
		options=ImageShowOptionsForModel.getListOptions();
		mContext = context; 
	}

	@Override
	public int getCount() 
	{
		return views != null ? views.size() : 0;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// instantiateItem returns the page view itself, so a page matches its object only by
		// identity.
		return view == object;
	}
	@Override
	public void destroyItem(View container, int position, Object object) 
	{
		try
		{
			// The page is removed by its own object, not by position: the view list may have been
			// refilled before the ViewPager destroys old pages. Any failure is only logged.
			if(object!=null)
			{
				((ViewPager) container).removeView((View) object);
			}
		}
		catch(Exception e)
		{
			Log.d("hibot", "Exception");
			e.printStackTrace();
		}
	}
	@Override
	public Object instantiateItem(ViewGroup container, final int position) 
	{ 

		//  获取图片控件
		image=(ImageView)views.get(position).findViewById(R.id.Modelimage);
		//  下載圖片
		imageLoader.displayImage(ImageURLList.get(position) , image,options);
    /* 添加tag */
		String key = "tvRecord" + position;
		// The tag is tvRecord followed by the position, for example tvRecord2 for the third page.
		image.setTag(key);
		//  将图片添加到容器
		container.addView(views.get(position));
		final int item = position; 
		//  图片添加点击事件
		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The flag is read at tap time, so clearing it later also disables pages already
				// built. mContext must be a ModelInfoActivity for the cast to succeed.
				if(bFromModleInfo)
				{
					((ModelInfoActivity) mContext).ShowModelImage(item);   
				}
			}
		});

		return views.get(position);
	} 

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
