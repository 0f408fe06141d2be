/*
 * Fills a grid with one ImageView per Drawable in the given list. Recycled cells are reused
 * through a ViewHolder stored as each cell's tag.
 */
package com.melmerix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmerix.hibot.R;

import java.util.List;

public class GridFaceAdapter extends BaseAdapter {
	private Context mContext;

	List<Drawable> girddata;

	public GridFaceAdapter(Context context,List<Drawable> girddata) {
		mContext = context;
		this.girddata =  girddata;
	}

	@Override
	public int getCount() {
		// A null list yields zero items, so getView is never asked for a cell in that case.
		return girddata==null?0:girddata.size();
	}

	@Override
	public Object getItem(int position) {
		return girddata == null ? null : girddata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();

			// With a null root, the layout_ attributes on the item layout's root are dropped, and
			// the grid supplies default parameters.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_face_item, null, false);

			mHolder.FaceIcon = (ImageView) convertView.findViewById(R.id.FaceIcon);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.FaceIcon.setImageDrawable(girddata.get(position));

		return convertView;

	}

	/**
	 * Static, so it holds no reference to the adapter. It only caches the FaceIcon lookup.
	 */
	private static class ViewHolder {
		ImageView FaceIcon;
	}
}
