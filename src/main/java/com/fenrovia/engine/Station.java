/*
 * Describes one map zone built from an outline of RoutePoints. setPoints projects the outline to
 * pixel space at zoom 22, takes its area centroid and stores it back as latitude and longitude,
 * while containsPoint tests a point against the unprojected outline. Text fields filled by the map
 * loader feed getDisplayName, whose choice is set by the shared static displayMode.
 * StationComparator orders stations by rank, and selectZone ties a station to one floor of the
 * engine's active dataset for getZoneName and getZoneId.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.Projection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Station {
	/**
	 * Picks which text field getDisplayName returns; it is shared by all stations, and the default
	 * of 2 selects label.
	 */
	public static int displayMode = 2;
	public String name;
	public List<MapEngine.RoutePoint> points;
	public int rank;
	public Beacon stationInfo;
	public String label;
	public String description;
	public String model;
	public String notes;
	public String status;
	public String category;
	public String owner;
	public int threshold;
	public List<Integer> indices;
	public double weight;
	double latitude;
	double longitude;
	FloorMap selectedZone;
	boolean enabled;
	boolean highlighted;
	/** Switches the floor automatically while inside. No map tag sets it. */
	boolean autoSwitch;
	/** Comma list whose first value is the map bearing while inside this zone. No map tag sets it. */
	String watermark = "";
	public double distance;
	public int hits;
	boolean locked;
	RoutePlanner.RouteNode result;
	List<Graph.GraphNode> matches;
	
	class Vec2 {
		final double east;
		final double north;
		
		Vec2(double a, double b) {
			east = a;
			north = b;
		}
	}
	
	// centroid of a closed polygon from the signed areas of its edges
	private Vec2 computeCentroid(Vec2[] poly) {
		double area = 0;
		double cx = 0;
		double cy = 0;
		for (int j = 0; j < poly.length - 1; j++) {
			double areaLevel = -(
				poly[j].north * poly[j+1].east
				- poly[j].east * poly[j+1].north);
			cx += (poly[j].east + poly[j+1].east) * areaLevel;
			cy += (poly[j].north + poly[j+1].north) * areaLevel;
			area += areaLevel;
		}
		// The loop expects poly closed with its first vertex repeated last. area holds twice the
		// signed area, so dividing by 3*area gives the usual 1/(6A) factor. For the square
		// (0,0),(2,0),(2,2),(0,2), area is 8 and both sums are 24, so the centroid is (1,1); a
		// zero-area outline divides by zero and yields NaN.
		cx = cx / (3 * area);
		cy = cy / (3 * area);
		return new Vec2(cx, cy);
	}
	
	public String getZoneName() {
		return selectedZone != null ? selectedZone.dirName : null;
	}
	
	/**
	 * The last floor whose dirName matches wins; with no match, selectedZone keeps its previous
	 * value.
	 */
	void selectZone(MapEngine mapEngine, String zone) {
		for (FloorMap fz : mapEngine.engineState.activeDataset.floors) {
			if (fz.dirName.equals(zone)) selectedZone = fz;
		}
	}
	
	public void setPoints(List<MapEngine.RoutePoint> newPoints) {
		// A single point becomes the location directly and points is left unchanged. An empty list
		// leaves origin null, so the code below throws NullPointerException.
		if (newPoints.size() == 1) {
			this.latitude = newPoints.get(0).lat;
			this.longitude = newPoints.get(0).lon;
			return;
		}
		points = newPoints;
		
		// vertices relative to the first one, closed by repeating it at the end
		Vec2 origin = null;
		Vec2[] poly = new Vec2[newPoints.size() + 1];
		int index = 0;
		for (MapEngine.RoutePoint pt : points) {
			// Projection at zoom 22 gives pixel coordinates. Subtracting the first vertex keeps
			// the cross products in computeCentroid small, and the origin is added back before
			// converting to degrees.
			double x = Projection.longitudeToPixelX(pt.lon, 22);
			double y = Projection.latitudeToPixelY(pt.lat, 22);
			double[] vec = new double[]{x,y};
			if (index == 0) origin = new Vec2(x, y);
			Vec2 converted = new Vec2(vec[0] - origin.east, vec[1] - origin.north);
			// The first vertex is also written to the extra last slot so the polygon closes.
			if (index == 0) poly[points.size()] = converted;
			poly[index++] = converted;
		}
		
		Vec2 centroid = computeCentroid(poly);
		double longi = centroid.east + origin.east;
		double lati = centroid.north + origin.north;
		this.latitude = Projection.pixelYToLatitude(lati, 22);
		this.longitude = Projection.pixelXToLongitude(longi, 22);
	}
	
	// even-odd ray casting test against the polygon
	public boolean containsPoint(double x, double y) {
		// Compares x against longitudes and y against latitudes of the raw points, starting with
		// the edge from the last vertex back to the first.
		if (points.size() < 3) return false;
		
		boolean inPolygon = false;
		int j = points.size() - 1;
		for (int i = 0; i < points.size(); i++) {
			// Edges that do not straddle y, horizontal ones included, are skipped, so the division
			// below never has a zero denominator. For the square with lon 0..2 and lat 0..2 and
			// the point (1,1), only the edges at lon 0 and lon 2 straddle, and x lies left of just
			// one of them, so the result is true.
			if ((points.get(i).lat > y) != (points.get(j).lat > y)) {
				if (x < (points.get(j).lon - points.get(i).lon) * (y - points.get(i).lat) / (points.get(j).lat - points.get(i).lat) + points.get(i).lon) {
					inPolygon = !inPolygon;
				}
			}
			j = i;
		}
		return inPolygon;
	}
	
	public int getZoneId() {
		return selectedZone != null ? selectedZone.index : 0;
	}
	
	public String getDisplayName() {
		String name;
		switch (displayMode) {
		case 0:
			name = this.name == null ? null : this.name.replace(" - ", "");
			break;
		case 1:
			name = model;
			break;
		case 2:
			name = label;
			break;
		case 3:
			name = description;
			break;
		case 4:
			name = notes;
			break;
		default:
			name = this.name;
		}
		return name;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * Orders by rank descending: ranks 5 and 3 compare as -1, so 5 sorts first; equal ranks give
	 * 0.
	 */
	static class StationComparator implements Comparator {
		public int compareRank(Station a, Station b) {
			return a.rank < b.rank ? 1 : a.rank == b.rank ? 0:-1;
		}
		
		public int compare(Object a, Object b) {
			return compareRank((Station)a, (Station)b);
		}
	}
	
	public Station() {
		points = new ArrayList<MapEngine.RoutePoint>();
		stationInfo = null;
		label = null;
		description = null;
		model = null;
		notes = null;
		status = null;
		category = null;
		owner = null;
		// threshold starts at Integer.MAX_VALUE and distance at -1; StationMapView replaces
		// threshold only when the way's id is nonzero.
		threshold = Integer.MAX_VALUE;
		indices = new ArrayList<Integer>();
		weight = 0;
		enabled = false;
		highlighted = false;
		distance = -1;
		hits = 0;
		locked = false;
		result = null;
		matches = null;
	}
}
