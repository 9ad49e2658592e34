package com.fenrovia.engine;

import com.fenrovia.engine.core.model.GeoPoint;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StationMapView extends MapView {
	static char[] symbols = new char[]{};
	static char[] delimiters = new char[]{};
	public List<Station> stations;
	List<Graph.GraphNode> measurements;
	
	protected StationMapView() {
		super(null, null);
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
		stations = new ArrayList<Station>();
		if (ways.size() == 0) return;
		for (PathOverlay way : ways) {
			if (!way.highlighted && !way.title.equals("#ZONE")) 
				continue;
			Station station = new Station();
			station.name = way.getName();
			for (GeoPoint gp : way.getPoints()) {
				MapEngine.RoutePoint pt = new MapEngine.RoutePoint(gp.longitude, gp.latitude);
				station.points.add(pt);
			}
			station.setPoints(station.points);
			station.weight = way.radius;
			station.rank = way.sortKey;
			
			if (way.category != null) station.owner = way.category;
			if (way.snippet != null) station.label = way.snippet;
			if (way.description != null) station.description = way.description;
			if (way.address != null) station.model = way.address;
			if (way.website != null) station.notes = way.website;
			if (way.phoneNumber != null) station.status = way.phoneNumber;
			if (way.imageUrl != null) station.category = way.imageUrl;
			if (way.priority != Integer.MAX_VALUE) station.threshold = way.priority;
			
			if (!way.indices.isEmpty()) {
				for (Integer pt : way.indices)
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
				if (station.matches == null)
					station.matches = new ArrayList<Graph.GraphNode>();
				station.matches.add(gnode);
			}
		}
	}
}
