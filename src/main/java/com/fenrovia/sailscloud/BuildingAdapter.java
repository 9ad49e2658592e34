/*
 * List adapter that shows FileConfig buildings as rows, reading from filteredBuildings when that
 * is set and from buildings otherwise. The select dialog fills and swaps these public lists
 * directly, then sets the adapter on its list again so the rows reload.
 */
package com.fenrovia.sailscloud;

import com.fenrovia.cloud.FileConfig;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BuildingAdapter extends BaseAdapter {
	
	public List<FileConfig> buildings = new ArrayList<FileConfig>();
	/**
	 * Null means no filter is active and rows come from buildings; an empty list means a filter
	 * matched nothing.
	 */
	public List<FileConfig> filteredBuildings = null;
	
	private final Context context;
	
	public BuildingAdapter(Context context) {
		super();

		this.context = context;
	}

	@Override
	public int getCount() {
		return filteredBuildings == null ? buildings.size() : filteredBuildings.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredBuildings == null ? buildings.get(position) : filteredBuildings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so with a filter set it refers to the filtered row and
		// changes as the filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileConfig building = filteredBuildings == null ? buildings.get(position) : filteredBuildings.get(position);
		// Recycled rows keep the previous building's text and icon state, which is why every field
		// below is set on each call, including both branches of the icon visibility.
		if (convertView == null)
			convertView = View.inflate(context, ResourceIds.LayoutIds.building_item, null);
		
		TextView tvName = (TextView) convertView.findViewById(ResourceIds.ViewIds.textViewBuildingName);
		tvName.setText(building.name);
		TextView tvDesc = (TextView) convertView.findViewById(ResourceIds.ViewIds.textViewBuildingDesc);
		tvDesc.setText(building.description);
		TextView tvUpFloor = (TextView) convertView.findViewById(ResourceIds.ViewIds.textViewUpFloorNum);
		// Counts are turned into strings because TextView.setText(int) would treat the number as a
		// string resource id.
		tvUpFloor.setText(Integer.toString(building.upFloors));
		TextView tvDownFloor = (TextView) convertView.findViewById(ResourceIds.ViewIds.textViewDownFloorNum);
		tvDownFloor.setText(Integer.toString(building.downFloors));
		
		if(building.isPublic == false)
		{
			convertView.findViewById(ResourceIds.ViewIds.imageViewPublic).setVisibility(View.GONE);
		}
		else
			convertView.findViewById(ResourceIds.ViewIds.imageViewPublic).setVisibility(View.VISIBLE);
		
		return convertView;
	}

}
