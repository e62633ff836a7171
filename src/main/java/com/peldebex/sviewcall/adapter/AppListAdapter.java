/*
 * Supplies list rows for a list of AppInfo entries, inflating each row at a fixed cell size and
 * reusing rows through a holder kept in the view's tag. getView sets each row's title and icon,
 * highlights the entry whose select flag is 1 and records that row in select_view for
 * getSelectView. setfree and finalize drop every reference, so no other method may be called after
 * setfree.
 */
package com.peldebex.sviewcall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldebex.sviewcall.R;
import com.peldebex.sviewcall.object.AppInfo;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<AppInfo> infoList = null;
	/**
	 * Overwritten on every getView call, so it only holds the holder of the row bound last.
	 */
	private ViewHolder viewHolder = null;
	private Context mContext = null;
	/**
	 * Row now showing the highlighted entry, or null once that row is rebound to an unselected
	 * entry.
	 */
	public View select_view = null;
	
	public AppListAdapter(Context c, ArrayList<AppInfo> arrays){
		mContext = c;
		inflater = LayoutInflater.from(c);
		infoList = arrays;
	}
	

	public int getCount() {
		return infoList.size();
	}

	public AppInfo getItem(int position) {
		return infoList.get(position);
	}

	public long getItemId(int position) {
		// Ids are plain positions, so they follow the order of whatever list is current.
		return position;
	}

	public View getView(int position, View convertview, ViewGroup parent) {
		View v = convertview;
		
		if (convertview == null) {
			viewHolder = new ViewHolder();
			v = inflater.inflate(R.layout.app_list_item, null);

			// Every row gets the same width and height from the dimension resources.
			v.setLayoutParams(new AbsListView.LayoutParams((int) mContext
					.getResources().getDimension(R.dimen.cell_width),
					(int) mContext.getResources().getDimension(
							R.dimen.cell_height)));
			viewHolder.app_icon = (ImageView) v
					.findViewById(R.id.icon);
			viewHolder.app_title = (TextView) v
					.findViewById(R.id.title);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		viewHolder.position = position;
		viewHolder.app_title.setText(infoList.get(position).getApp_name());
		viewHolder.app_icon.setBackgroundDrawable(infoList.get(position).getApp_icon());
		// Highlight the selected entry and remember its view
		if(infoList.get(position).getSelect() == 1){
			RelativeLayout content_layout = (RelativeLayout) v
			.findViewById(R.id.content_layout);
			content_layout.setBackgroundDrawable(mContext.getResources()
			.getDrawable(R.drawable.popup_selectbox));
			// If several entries have select 1, this ends up as whichever of them was bound last.
			select_view = v;
		} else {
			// A recycled view may still carry the highlight of the entry it showed before.
			v.findViewById(R.id.content_layout).setBackgroundDrawable(null);
			// Only the recorded row is cleared, so rebinding another unselected row leaves
			// select_view alone.
			if(select_view == v){
				select_view = null;
			}
		}
		
		return v;
	}

	/**
	 * Only the reference is swapped; nothing here tells the list view to redraw.
	 */
	public void setArrayList(ArrayList<AppInfo> arrays){
		infoList = arrays;
	}
	
	public ArrayList<AppInfo> getArrayList(){
		return infoList;
	}
	
	public void setfree(){
		free();
	}
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}

	private void free() {
		inflater = null;
		infoList = null;
		viewHolder = null;
		mContext = null;
	}
	
	
	class ViewHolder {
		public int position;
		public ImageView app_icon = null;
		public TextView app_title = null;
		public ImageView app_select =null;
	}
	
	public View getSelectView(){
		return select_view;
	}


}
