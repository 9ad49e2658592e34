/*
 * Shows buildings in a pull-to-refresh list with a search box that filters them by name. onCreate
 * builds the views, so setBuildings, which writes countText and looks up the search icon, needs
 * onCreate to have run first. setBuildings puts a reversed copy of the models into a fresh adapter
 * and reveals the search icon. The icon turns the search box on and off, and each text change runs
 * filterBuildings and then stores the text in query. While query is non-empty, setBuildings and
 * the reset in setOnShowListener leave the dialog as it is.
 */
package com.fenrovia.sailscloud;

import com.fenrovia.cloud.FileConfig;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuildingSelectDialog extends AlertDialog {
	public SwipeRefreshLayout refreshLayout;
	public ListView listView;

	private LinearLayout splitterLayout;
	private TextView countText;
	public EditText searchEdit;

	private BuildingAdapter adapter;

	/**
	 * Mirror of the search box text; empty means no search is in progress.
	 */
	private String query = "";

	public BuildingSelectDialog(Context context) {
		super(context);
	}

	private void filterBuildings(CharSequence sequence) {
		// There is nothing to filter until setBuildings has supplied an adapter with at least one
		// building.
		if (adapter == null || adapter.buildings.size() == 0)
			return;

		// An empty query drops the filter and shows the total line, built from the total and
		// buildings strings around the count.
		if (sequence.length() == 0) {
			adapter.filteredBuildings = null;
			if(this.listView != null)
				listView.setAdapter(adapter);

			String str = getContext().getString(ResourceIds.StringIds.total) + Integer.toString(adapter.buildings.size()) + getContext().getString(ResourceIds.StringIds.buildings);
			countText.setText(str);
		} else {
			adapter.filteredBuildings = new ArrayList<FileConfig>();
			for (FileConfig model : adapter.buildings) {
				// Case-insensitive substring match on the name: query "ab" matches "Lab A" because
				// "LAB A" contains "AB".
				if (model.name.toUpperCase().contains(sequence.toString().toUpperCase()) )
					adapter.filteredBuildings.add(model);
			}

			// Setting the adapter again makes the list reload with the new rows.
			if(this.listView != null)
				listView.setAdapter(adapter);

			String str = Integer.toString(adapter.filteredBuildings.size()) + " Buildings Found";
			countText.setText(str);
		}
	}

	public FileConfig getBuilding(int which)
	{
		// Position indexes the rows currently shown, filtered or not, so it lines up with a list
		// click position; the adapter is null until setBuildings runs.
		return (FileConfig) adapter.getItem(which);
	}

	public synchronized void setBuildings(List<FileConfig> models)
	{
		// With a query typed, the call does nothing and the given models are dropped, so the
		// filtered rows stay on screen.
		if(query.length() == 0)
		{
			// Copies before reversing so the caller's list keeps its order; the last model is
			// shown first.
			ArrayList<FileConfig> reversed = new ArrayList<FileConfig>(models);
			Collections.reverse(reversed);
		
			// A new adapter starts with no filter, replacing any earlier one.
			this.adapter = new BuildingAdapter(getContext());
			this.adapter.buildings = reversed;
			if(this.listView != null)
				this.listView.setAdapter(this.adapter);
			String str = getContext().getString(ResourceIds.StringIds.total) + Integer.toString(adapter.buildings.size()) + getContext().getString(ResourceIds.StringIds.buildings);
			countText.setText(str);

			// The search icon stays hidden until there is a list to search.
			findViewById(ResourceIds.ViewIds.imageSearch).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds.LayoutIds.pulltorefreshselect);
		
		// Clearing these window flags lets the search EditText take focus and receive keyboard
		// input inside the dialog.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		refreshLayout = (SwipeRefreshLayout) findViewById(ResourceIds.ViewIds.SwipeRefreshLayout);
		// The layout's own children are replaced by a ListView created in code, which the pull
		// gesture then wraps.
		refreshLayout.removeAllViews();
		listView = new ListView(getContext());
		refreshLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		refreshLayout.setColorSchemeColors(0xFF1069FF, 0xFF2DC60F, 0xFFEFBF03, 0xFFF25714);
		
		splitterLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.linearLayoutSplitter);
		countText = (TextView) findViewById(ResourceIds.ViewIds.searchCountText);
		searchEdit =  (EditText) findViewById(ResourceIds.ViewIds.searchEditText);
		searchEdit.setHint(ResourceIds.StringIds.dg_select_building);
		searchEdit.setEnabled(false);
		searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterBuildings(s);
				query = searchEdit.getText().toString();
			}
		});
		
		findViewById(ResourceIds.ViewIds.imageButtonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BuildingSelectDialog.this.cancel();
			}
		});
		findViewById(ResourceIds.ViewIds.imageSearch).setVisibility(View.INVISIBLE);
		findViewById(ResourceIds.ViewIds.imageSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap enables typing, clears the hint and asks for the soft keyboard.
				// The next tap disables the box and restores the hint, leaving any typed text and
				// the filter in place.
				if(searchEdit.isEnabled() == false){
					searchEdit.setEnabled(true);
					searchEdit.setHint("");
					InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
				else
				{
					searchEdit.setEnabled(false);
					searchEdit.setHint(ResourceIds.StringIds.dg_select_building);
				}
			}
		});
	}

	@Override
	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		super.setOnShowListener(listener);

		// before the first show() the views are not there yet
		if (query.length() == 0 && searchEdit != null) {
			searchEdit.setEnabled(false);
			searchEdit.setHint(ResourceIds.StringIds.dg_select_building);
		}
	}
}
