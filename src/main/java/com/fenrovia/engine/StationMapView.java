/*
 * Extends MapView so that each map load, whether from raw resources, a map file with a theme, or
 * setMapFile, runs the parent loader first and then rebuilds the stations list from the loaded
 * ways. Each kept way becomes a Station with its outline, rank, weight, text fields and id list
 * copied over. initDefaultTheme then attaches the measurement nodes lying inside each outline. The
 * zoom and animation overrides only delegate to MapView.
 */
package com.fenrovia.engine;

import android.content.Context;

import com.fenrovia.engine.core.model.GeoPoint;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StationMapView extends MapView {
	static char[] symbols = new char[]{};
	static char[] delimiters = new char[]{};
	public List<Station> stations;
	/**
	 * Nodes matched against station outlines; initDefaultTheme reads it during a rebuild.
	 */
	List<Graph.GraphNode> measurements = new ArrayList<Graph.GraphNode>();
	
	public StationMapView(Context context) {
		super(context, null);
	}
	
	@Override
	public void loadFromRawResources(int resID, int layerID) {
		super.loadFromRawResources(resID, layerID);
		rebuildStations();
	}
	
	@Override
	public void loadMap(File mapFile, File themeFile) {
		super.loadMap(mapFile, themeFile);
		rebuildStations();
	}
	
	@Override
	public void fitZoomToBounds() {
		super.fitZoomToBounds();
	}
	
	@Override
	public void setAnimationMoveMapTo(GeoPoint point) {
		super.setAnimationMoveMapTo(point);
	}
	
	@Override
	public void setAnimationToZoom(float zoom) {
		super.setAnimationToZoom(zoom);
	}
	
	@Override
	public void setMapFile(File mapFile) {
		super.setMapFile(mapFile);
		rebuildStations();
	}
	
	private void rebuildStations() {
		// Each rebuild replaces the list, so stations from an earlier map are dropped; with no
		// ways the list stays empty.
		stations = new ArrayList<Station>();
		if (ways.size() == 0) return;
		for (PathOverlay way : ways) {
			// A way is kept if it is highlighted or its label is exactly "#ZONE".
			if (!way.highlighted && !way.label.equals("#ZONE")) 
				continue;
			Station station = new Station();
			station.name = way.label;
			for (GeoPoint gp : way.getPoints()) {
				MapEngine.RoutePoint pt = new MapEngine.RoutePoint(gp.longitude, gp.latitude);
				station.points.add(pt);
			}
			// Passes the station's own list, so setPoints computes the centroid, or takes a single
			// point directly.
			station.setPoints(station.points);
			station.weight = way.errorDistance;
			station.rank = way.level;
			
			// Only non-null values are copied, so missing ones keep the Station constructor's
			// defaults.
			if (way.url != null) station.owner = way.url;
			if (way.chineseTraditional != null) station.label = way.chineseTraditional;
			if (way.chineseSimplified != null) station.description = way.chineseSimplified;
			if (way.english != null) station.model = way.english;
			if (way.japanese != null) station.notes = way.japanese;
			if (way.type != null) station.status = way.type;
			if (way.subtype != null) station.category = way.subtype;
			if (way.selfId != 0) station.threshold = way.selfId;
			
			if (!way.gotoIds.isEmpty()) {
				for (Integer pt : way.gotoIds)
					station.indices.add(pt);
			}
			stations.add(station);
		}
		initDefaultTheme();
	}
	
	// attaches every measurement to each station whose outline contains it
	void initDefaultTheme() {
		for (Station station : stations) {
			for (Graph.GraphNode gnode : measurements) {
				if (!station.containsPoint(gnode.getScaledX(), gnode.getScaledY())) 
					continue;
				// Stations with no contained measurement keep matches as null rather than an empty
				// list.
				if (station.matches == null)
					station.matches = new ArrayList<Graph.GraphNode>();
				station.matches.add(gnode);
			}
		}
	}
}
