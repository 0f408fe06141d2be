/*
 * Adapter that turns a list of ColorBean entries into rows showing a color swatch with its icon,
 * highlighting selected entries and hiding those whose config version differs from the chosen
 * version. getView reuses recycled rows through a ViewCacheOfOrder kept in each row's tag, and
 * values given to setItemHeight and setSelectVersion only show on the next getView pass. Icons go
 * through the shared universal image loader, while returnBitMap and LoadBitmapTask form a separate
 * download path.
 */
package com.melmerix.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.imageOptions.ImageShowOptionsForColor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ConfigColorAdapter extends ArrayAdapter<ColorBean> {

	private static final int mResource = R.layout.list_item_color;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	protected LayoutInflater mInflater;
	private Context context;
	private List<ColorBean> contentList;
	private int itemHeight;
	/**
	 * Starts at -1, so until setSelectVersion is called every row whose config version is not -1
	 * is hidden.
	 */
	private int selectVersion = -1;
	DisplayImageOptions options = ImageShowOptionsForColor.getListOptions();  
	
	public ConfigColorAdapter(Context context, List<ColorBean> objects) {
		super(context, 0, objects);
		this.context = context;
		this.contentList = objects;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCacheOfOrder cache;
		// A null convertView means there is no row to recycle, so the child views are looked up
		// once and kept in the new row's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
    		cache = new ViewCacheOfOrder();
    		cache.rv_all = (RelativeLayout)convertView.findViewById(R.id.rv_all);
    		cache.iv_color = (ImageView)convertView.findViewById(R.id.iv_color);
    		
    		
    		convertView.setTag(cache);
    	} else {
    		cache = (ViewCacheOfOrder) convertView.getTag();
    	}
		// Both branches set a color because a recycled row may still carry the previous item's
		// highlight.
		if(contentList.get(position).isbSelect()){
			cache.rv_all.setBackgroundColor(context.getResources().getColor(R.color.orange));
		}else{
			cache.rv_all.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		// The swatch background is the config color with 0x1000000 subtracted, passed as a color
		// int.
		cache.iv_color.setBackgroundColor(contentList.get(position).getConfig().color - 0x1000000);
		
		imageLoader.displayImage(AppApplication.BaseUrl + contentList.get(position).getConfig().colorIconPath, cache.iv_color, options);   

		// Example: with selectVersion 2, an entry of version 3 gets rv_all GONE while a version 2
		// entry stays visible.
		if(contentList.get(position).getConfig().version == selectVersion){
			cache.rv_all.setVisibility(View.VISIBLE);
		}else{
			cache.rv_all.setVisibility(View.GONE);
		}
        // The cast needs rv_all's parent in the layout to be a RelativeLayout; itemHeight is 0
        // until setItemHeight is called.
        RelativeLayout.LayoutParams Params_all = (RelativeLayout.LayoutParams)cache.rv_all.getLayoutParams();  
        Params_all.height = itemHeight; 
        cache.rv_all.setLayoutParams(Params_all);
		return convertView;
	}
	public void setItemHeight(int value){
		itemHeight = value;
	}
	public void setSelectVersion(int value){
		selectVersion = value;
	}
	/**
	 * Downloads and decodes the image on the calling thread; returns null for a malformed URL, and
	 * also null when connecting or reading fails or the data cannot be decoded as an image.
	 */
	public Bitmap returnBitMap(String url)
    {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        HttpURLConnection conn = null;

        try
        {
            myFileUrl = new URL(url);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }

        try
        {
            conn = (HttpURLConnection)myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Also closes the stream when reading it failed.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return bitmap;
    }
	/**
	 * Runs returnBitMap off the UI thread and puts the result into the given ImageView; only the
	 * first URL argument is used, and a null URL or failed download leaves the view unchanged.
	 */
	class LoadBitmapTask extends AsyncTask<String, String, Bitmap>    
    {
        private ImageView imageView;

        public LoadBitmapTask(ImageView imageView)
        {

            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... imageUrl)
        {
            Bitmap bitmap = null;
            if (imageUrl[0] != null)
            {
                bitmap = returnBitMap(imageUrl[0]);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if (result != null && imageView != null)
            {
                imageView.setImageBitmap(result);
            }
        }
    }
	static class ViewCacheOfOrder {
		RelativeLayout rv_all;
		ImageView iv_color;
	}

}
