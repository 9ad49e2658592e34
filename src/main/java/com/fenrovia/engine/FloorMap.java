/*
 * Loads one floor's data from a folder under the navigator's backing file: Wi-Fi and Bluetooth
 * access-point lists, an optional index.xml that names map and fingerprint files and sets map
 * parameters, and OSM-style path, region and boundary files. The constructor calls loadFloor,
 * which reads and sorts both access-point lists first, because fingerprint parsing later
 * binary-searches them. loadMapFiles then builds the route graph, the features and the boundary
 * segments, and links graph nodes to the features that contain them. Fingerprints are read later
 * by loadFingerprintsAsync, one thread per matching file. pendingCount and completedCount, guarded
 * by this object's lock, decide when loaded is set and the handler is notified. parseOsm is shared
 * by every OSM read, and a pass number chooses what node and way elements become.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.Fingerprint.Signal;
import com.fenrovia.engine.MapEngine.BeaconInfo;
import com.fenrovia.engine.MapEngine.Bounds;
import com.fenrovia.engine.MapEngine.RoutePoint;
import com.fenrovia.engine.Graph.GraphNode;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Floors order by ascending index through compareByIndex.
 */
public class FloorMap implements Comparable {
	String name;
	public String dirName;
	public String category;
	public int index;
	public int mapLevel;
	public double mapCenterLon;
	public double mapCenterLat;
	public float mapRotation;
	/**
	 * Set once every fingerprint thread of a load has finished, or directly by markLoaded; once
	 * true, loadFingerprintsAsync returns without reading anything.
	 */
	private boolean loaded = false;
	/**
	 * Number of fingerprint files started in the current load; completedCount counts those
	 * finished, and both are read and written under this object's lock.
	 */
	private int pendingCount = 0;
	private int completedCount = 0;
	private File folder = null;
	/**
	 * Bare file name from index.xml, or "rss.xml" when only map.xml exists; it is matched against
	 * folder entries by substring, not opened directly.
	 */
	private String fingerprintFile = null;
	private String sourceName = null;
	public WifiIndex wifiIndex = null;
	public BtIndex btIndex = null;
	public List<AccessPoint> wifiAps = new ArrayList<AccessPoint>();
	public List<Beacon> btAps = new ArrayList<Beacon>();
	/**
	 * One inner list per way element of the fingerprint files; loadFingerprintsAsync replaces the
	 * whole list at the start of each load.
	 */
	public List<List<Fingerprint>> fingerprints = Collections.synchronizedList(new ArrayList<List<Fingerprint>>());
	public List<Signal> fingerprintSignals = new ArrayList<Signal>();
	/**
	 * Boundary wall segments; null until a pass-3 parse creates the list.
	 */
	public List<Bounds> ways = null;
	/**
	 * Kept sorted and free of duplicates by the binary-search insertion in parseOsm.
	 */
	List<String> layerNames = new ArrayList<String>();
	List<Station> features = new ArrayList<Station>();
	List<Station> zones = new ArrayList<Station>();
	List<Station> buildings = new ArrayList<Station>();
	List<Station> facilities = new ArrayList<Station>();
	List<Station> stores = new ArrayList<Station>();
	List<Station> transfers = new ArrayList<Station>();
	List<Station> gateways = new ArrayList<Station>();
	TreeSet<WifiNetwork> networks = null;
	TreeSet<SignalEstimator> estimatesByName = null;
	TreeSet<SignalEstimator> estimatesByMac = null;
	List<WifiNetwork> networkList = new ArrayList<WifiNetwork>();
	/**
	 * Route graph nodes from path.xml, found by id with a linear scan in findNode.
	 */
	List<GraphNode> nodes = new ArrayList<GraphNode>();
	/**
	 * One polyline per path way, in file order, holding only the refs that resolved to graph
	 * nodes.
	 */
	public List<List<GeoPoint>> wayNodes = new ArrayList<List<GeoPoint>>();
	/**
	 * Stays 1.0 unless index.xml has map_scale or a way typed scale is parsed; scaledDistance
	 * divides by it.
	 */
	public double mapScale = 1.0;
	public float mapOrientation = 0.0f;
	public File vectorMapFile = null;
	public File jpgMapFile = null;
	private boolean indexed = false;
	/**
	 * Node records of the file being parsed, used to resolve nd refs; each parseOsm call replaces
	 * it, so refs resolve only within one file.
	 */
	private List<BeaconInfo> nodeBuffer = null;
	private Navigator database;

	/**
	 * loadFloor exceptions, including runtime ones such as a NumberFormatException from a bad tag
	 * value, are logged here rather than thrown, so the floor still exists holding whatever was
	 * read before the failure.
	 */
	FloorMap(Navigator database, String name, String folder, String category,
			int index) {
		this.name = name;
		this.dirName = folder;
		this.category = category;
		this.index = index;
		this.database = database;
		try {
			loadFloor();
		} catch (Exception e) {
			Log.e("xml", "map database:" + this.dirName + " read error");
			e.printStackTrace();
		}
	}

	/**
	 * Makes later loadFingerprintsAsync calls return true at once without reading files.
	 */
	public void markLoaded() {
		loaded = true;
	}

	/**
	 * Linear search by id, so every nd ref in parsePath costs a scan of all nodes; returns null
	 * when no node has that id.
	 */
	private GraphNode findNode(int index) {
		GraphNode target = null;
		Iterator<GraphNode> ns;
		if (nodes != null) {
			ns = nodes.iterator();
			while (ns.hasNext()) {
				target = ns.next();
				if (target.index == index)
					return target;
			}
		}
		return null;
	}

	/**
	 * Drops the last extension of the file name and keeps the parent: "data/rss.xml" gives
	 * "data/rss" and "rss.xml" gives "rss". A name whose only dot is its first character, such as
	 * ".xml", is returned unchanged, as is any path naming an existing directory.
	 */
	static String stripExtension(String path) {
		File file = new File(path);
		if (file.isDirectory())
			return path;
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index > 0)
			return new File(file.getParent(), name.substring(0, index))
					.getPath();
		return path;
	}

	/**
	 * Returns true at once when fingerprints are already loaded or a load is still counting.
	 * Otherwise it matches every folder entry whose name contains both the stripped fingerprint
	 * name and "xml", so "rss.xml" also picks up "rss_2.xml", and parses each on its own thread.
	 * If no entry matches, no thread starts, loaded stays false and the handler is not sent a
	 * message.
	 */
	public synchronized boolean loadFingerprintsAsync(final Handler handler)
			throws FileNotFoundException {
		if (isLoaded() || getPendingCount() != 0)
			return true;

		fingerprints = Collections
				.synchronizedList(new ArrayList<List<Fingerprint>>());
		if (fingerprintFile != null) {
			String fileName = stripExtension(fingerprintFile);
			// First pass only counts matching files, so pendingCount holds the full total before
			// any worker thread starts.
			for (File file : folder.listFiles()) {
				if (!file.getName().contains(fileName)
						|| !file.getName().contains("xml"))
					continue;
				beginLoad();
			}
			for (File file : folder.listFiles()) {
				if (!file.getName().contains(fileName)
						|| !file.getName().contains("xml"))
					continue;
				// Opened on the calling thread, so a FileNotFoundException reaches the caller,
				// possibly after earlier files' threads have already started.
				FileInputStream stream = new FileInputStream(file);
				InputStreamReader reader = new InputStreamReader(stream);
				// Captured so the anonymous Runnable can lock and update this floor.
				final FloorMap floor = this;
				new Thread(new Runnable() {
					public void run() {
						try {
							floor.readFingerprints(reader);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Counted even when parsing threw, so the pending count is still reached
						// and the handler still fires after a failed file.
						// Only the thread that finishes last sees the counts equal. It sets loaded
						// and clears the counters; the count and the check go together.
						synchronized (floor) {
							floor.finishLoad();
							if (floor.isAllLoaded()) {
								floor.loaded = true;
								floor.resetCounters();
								if (handler != null)
									handler.sendMessage(new Message());
							}
						}
					}
				}).start();

			}
		}
		// False only when no fingerprint file is named; it says nothing about whether any file
		// matched or parsed.
		return fingerprintFile != null;
	}

	/**
	 * Linear search by beaconId; returns null when the id is absent or no buffer exists.
	 */
	private BeaconInfo findNodeInBuffer(int index) {
		BeaconInfo target = null;
		Iterator<BeaconInfo> ns;
		if (nodeBuffer != null) {
			ns = nodeBuffer.iterator();
			while (ns.hasNext()) {
				target = ns.next();
				if (target.beaconId == index)
					return target;
			}
		}

		return null;
	}

	/**
	 * Parser must sit on the osm start tag. Pass 0 keeps node records and way records (a scale way
	 * sets the map scale instead), pass 1 keeps node records and builds features and zones, pass 2
	 * builds graph nodes and path edges, and pass 3 keeps node records and builds boundary
	 * segments. Refs resolve only against nodes already read, so a way placed before its nodes in
	 * the file loses those points.
	 */
	private List<BeaconInfo> parseOsm(XmlPullParser p, int pass)
			throws IOException, XmlPullParserException {
		nodeBuffer = new ArrayList<BeaconInfo>();
		// Only the boundary pass replaces ways; the other passes leave earlier segments in place.
		if (pass == 3)
			this.ways = new ArrayList<Bounds>();
		p.require(XmlPullParser.START_TAG, "", "osm");
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String element = p.getName();
			if (element.equals("node")) {
				if (pass == 0 || pass == 1 || pass == 3) {
					BeaconInfo b = parseNodeRecord(p);
					nodeBuffer.add(b);
				}
				if (pass == 2) {
					GraphNode n = parseGeoNode(p);
					nodes.add(n);
				}
			} else if (element.equals("way")) {
				if (pass == 0) {
					BeaconInfo b = parseWay(p);
					if (b != null)
						nodeBuffer.add(b);
				} else if (pass == 1) // features
				{
					Station s = parseFeature(p);
					if (s != null) {
						// A feature named "#ZONE" goes only to zones; it is not added to features
						// and adds no layer name.
						if (s.name.equals("#ZONE")) {
							zones.add(s);
						} else {
							if (s.status != null) {
								// For ["building","store"] and status "facility", the search
								// returns -2, so the name is inserted at 1, giving
								// ["building","facility","store"]; a status already present is not
								// added again.
								int index = Collections.binarySearch(
										layerNames, s.status);
								if (index < 0)
									layerNames.add(-index - 1, s.status); // sort
																			// into
																			// position
								if (s.status.equals("facility"))
									facilities.add(s);
								if (s.status.equals("building"))
									buildings.add(s);
								if (s.status.equals("store"))
									stores.add(s);
								if (s.status.equals("transfer"))
									transfers.add(s);
								if (s.status.equals("gateway"))
									gateways.add(s);
							}
							// Every non-zone feature lands here, so a store sits in both stores
							// and features.
							features.add(s);
						}
					}
				} else if (pass == 2) {
					parsePath(p);
				} else if (pass == 3) {
					parseBoundary(p);
				}
			} else {
				skipElement(p);
			}
		}
		return nodeBuffer;
	}

	/**
	 * Missing id, lon or lat attributes stay 0; child elements are skipped so the parser ends on
	 * the node's end tag.
	 */
	private GraphNode parseGeoNode(XmlPullParser p) throws IOException,
			XmlPullParserException {
		double longitude = 0, latitude = 0;
		int index = 0;

		for (int i = 0; i < p.getAttributeCount(); ++i) {
			if (p.getAttributeName(i).equals("id"))
				index = Integer.parseInt((p.getAttributeValue(i)));
			else if (p.getAttributeName(i).equals("lon"))
				longitude = Double.parseDouble((p.getAttributeValue(i)));
			else if (p.getAttributeName(i).equals("lat"))
				latitude = Double.parseDouble((p.getAttributeValue(i)));
		}

		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			skipElement(p);
		}
		return new GraphNode(index, longitude, latitude);
	}

	/**
	 * Tags are read by position, attribute 0 as key and attribute 1 as value; heading is never set
	 * here and stays 0.
	 */
	private BeaconInfo parseNodeRecord(XmlPullParser p) throws IOException,
			XmlPullParserException {
		double longitude = 0, latitude = 0;
		int index = 0;
		String type = "";
		String mac = "";
		double heading = 0, height = 0;

		for (int i = 0; i < p.getAttributeCount(); ++i) {
			if (p.getAttributeName(i).equals("id"))
				index = Integer.parseInt((p.getAttributeValue(i)));
			else if (p.getAttributeName(i).equals("lon"))
				longitude = Double.parseDouble((p.getAttributeValue(i)));
			else if (p.getAttributeName(i).equals("lat"))
				latitude = Double.parseDouble((p.getAttributeValue(i)));
		}

		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = p.getName();
			if (name.equals("tag")) {
				if (p.getAttributeValue(0).equalsIgnoreCase("type"))
					type = p.getAttributeValue(1);
				else if (p.getAttributeValue(0).equalsIgnoreCase("mac_address")) {
					mac = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0)
						.equalsIgnoreCase("height"))
					height = Double.parseDouble(p
							.getAttributeValue(1));
				// Moves to the tag's end tag, so the loop's next() continues with the following
				// sibling; this relies on tag elements having no children.
				p.nextTag();
			} else {
				skipElement(p);
			}
		}
		return new BeaconInfo(index, type, longitude, latitude, mac, heading,
				height);
	}

	/**
	 * Each pair of consecutive resolved refs adds one segment: refs A, B, C give A-B and B-C. An
	 * unresolved ref is passed over, so A, X, C gives A-C. While the first point is still
	 * unresolved, the next ref is tried as the start.
	 */
	private void parseBoundary(XmlPullParser p) throws IOException,
			XmlPullParserException {
		BeaconInfo b, last = null;

		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String element = p.getName();
			if (element.equals("nd")) {
				for (int i = 0; i < p.getAttributeCount(); ++i) {
					if (p.getAttributeName(i).equals("ref")) {
						if (last == null) // first point
							last = findNodeInBuffer(Integer
									.parseInt((p.getAttributeValue(i))));
						else {
							b = findNodeInBuffer(Integer
									.parseInt((p.getAttributeValue(i))));
							if (b != null) {
								ways.add(new Bounds(last.lat, last.lon, b.lat,
										b.lon));
								last = b;
							}
						}
					}
				}
				p.nextTag();
			} else {
				skipElement(p);
			}
		}
	}

	/**
	 * Consecutive refs are linked in both directions through neighbors. An unresolved ref sets
	 * last to null, so A, X, C creates no A-C edge, although the polyline added to wayNodes still
	 * runs from A to C. A list is added even when no ref resolved.
	 */
	private void parsePath(XmlPullParser p) throws IOException,
			XmlPullParserException {
		GraphNode last = null, node = null;
		List<GeoPoint> points = new ArrayList<GeoPoint>();

		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String element = p.getName();
			if (element.equals("nd")) {
				for (int i = 0; i < p.getAttributeCount(); ++i) {
					if (p.getAttributeName(i).equals("ref")) {
						node = findNode(Integer.parseInt((p
								.getAttributeValue(i))));
						if (node != null)
							points.add(new GeoPoint(node.getScaledY(), node
									.getScaledX()));
						if (last != null && node != null) {
							last.neighbors.add(node);
							node.neighbors.add(last);
						}
						last = node;
					}
				}
				p.nextTag();
			} else {
				skipElement(p);
			}
		}
		wayNodes.add(points);
	}

	/**
	 * Each tag sets one Station field. label1 replaces the name while label2 and label3 append, so
	 * label1 "A" then label2 "B" gives "AB", and a later label or label1 tag resets it. Outline
	 * points come from nd refs resolved in nodeBuffer, and unresolved refs are dropped.
	 */
	private Station parseFeature(XmlPullParser p) throws IOException,
			XmlPullParserException {
		Station record = new Station();
		List<RoutePoint> points = new ArrayList<RoutePoint>();
		record.selectedZone = this;
		record.name = "";

		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = p.getName();
			if (name.equals("tag")) {

				if (p.getAttributeValue(0).equalsIgnoreCase("label"))
					record.name = p.getAttributeValue(1);
				else if (p.getAttributeValue(0).equalsIgnoreCase("level")) {
					// Byte.parseByte throws for values outside -128 to 127; that exception is not
					// caught by readRegion and reaches the constructor's handler.
					record.rank = Byte.parseByte(p.getAttributeValue(1));
				} else if (p.getAttributeValue(0).equalsIgnoreCase(
						"errordistance")) {
					record.weight = Double.parseDouble(p.getAttributeValue(1));
				} else if (p.getAttributeValue(0).equalsIgnoreCase(
						"trilateration")) {
					record.enabled = Boolean.parseBoolean(p.getAttributeValue(1));
				} else if (p.getAttributeValue(0).equalsIgnoreCase(
						"url")) {
					record.owner = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0).equalsIgnoreCase(
						"chinese_t")) {
					record.label = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0).equalsIgnoreCase(
						"chinese_s")) {
					record.description = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0).equalsIgnoreCase(
						"english")) {
					record.model = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0).equalsIgnoreCase(
						"japanese")) {
					record.notes = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0).equalsIgnoreCase("type")) {
					record.status = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0).equalsIgnoreCase("subtype")) {
					record.category = p.getAttributeValue(1);
				} else if (p.getAttributeValue(0).equalsIgnoreCase("label1"))
					record.name = p.getAttributeValue(1); 
				else if (p.getAttributeValue(0).equalsIgnoreCase("label2"))
					record.name += p.getAttributeValue(1);
				else if (p.getAttributeValue(0).equalsIgnoreCase("label3"))
					record.name += p.getAttributeValue(1);
				else if (p.getAttributeValue(0).equalsIgnoreCase("self"))
					record.threshold = Integer.parseInt(p.getAttributeValue(1));
				else if (p.getAttributeValue(0).equalsIgnoreCase("goto")) {
					// "1, 2,3" loses its whitespace and becomes indices 1, 2, 3. "1,x,3" adds 1,
					// then the parse error ends the loop, so indices added before the bad entry
					// are kept.
					try {
						String text = p.getAttributeValue(1);
						text = text.replaceAll("\\s", ""); // remove white spaces
						
						String [] numbers = text.split(",");
						for(String number : numbers) {
						   record.indices.add(Integer.parseInt(number));
						}
						
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				p.nextTag();
			} else if (name.equals("nd")) {
				for (int i = 0; i < p.getAttributeCount(); ++i) {
					if (p.getAttributeName(i).equals("ref")) {
						BeaconInfo b;
						if ((b = findNodeInBuffer(Integer.parseInt((p
								.getAttributeValue(i))))) != null)
							points.add(new RoutePoint(b.lat, b.lon));
					}
				}

				p.nextTag();
			} else {
				skipElement(p);
			}
		}
		record.setPoints(points);

		return record;
	}

	/**
	 * Only the first two nd refs count: the first gives the position and the pair gives the
	 * heading from first to second. A way typed scale returns null, and when its length tag is
	 * nonzero it sets mapScale to the distance between the two nodes divided by that length: a
	 * distance of 50 and a length of 100 give 0.5. A length of 0 leaves the scale as it was.
	 */
	private BeaconInfo parseWay(XmlPullParser p) throws IOException,
			XmlPullParserException {
		double lon = 0, lat = 0, heading = 0, l = 0;
		BeaconInfo a = null, b = null;
		boolean isUsed = true;
		String type = "";
		String mac = "";
		double height = 0;
		int count = 0;

		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = p.getName();
			if (name.equals("tag")) {
				if (p.getAttributeValue(0).equalsIgnoreCase("type"))
					type = p.getAttributeValue(1);
				else if (p.getAttributeValue(0).equalsIgnoreCase("mac_address"))
					mac = p.getAttributeValue(1);
				else if (p.getAttributeValue(0).equalsIgnoreCase("height"))
					height = Double.parseDouble(p
							.getAttributeValue(1));
				else if (p.getAttributeValue(0).equalsIgnoreCase("length"))
					l = Double.parseDouble(p.getAttributeValue(1));
				p.nextTag();
			} else if (name.equals("nd")) {
				for (int i = 0; i < p.getAttributeCount(); ++i) {
					if (p.getAttributeName(i).equals("ref")) {
						if (count == 0) {
							a = findNodeInBuffer(Integer.parseInt((p
									.getAttributeValue(i))));
						}
						if (count == 1) {
							b = findNodeInBuffer(Integer.parseInt((p
									.getAttributeValue(i))));
						}
					}
				}
				count++;
				p.nextTag();
			} else {
				skipElement(p);
			}
		}

		if (a != null) {
			lon = a.lat;
			lat = a.lon;
			if (b != null) {
				heading = IndoorLocator.bearing(a.lat, a.lon, b.lat, b.lon);
				if (type.equalsIgnoreCase("scale")) {
					isUsed = false;
					if (l != 0) {
						mapScale = IndoorLocator.geodesicDistance(a.lat, a.lon, b.lat, b.lon)
								/ l;
						mapOrientation = (float) heading;
					}
				}
			}
		}

		if (isUsed == true)
			return new BeaconInfo(0, type, lon, lat, mac, heading, height);
		else
			return null;
	}

	/**
	 * Must start on a start tag and ends on its matching end tag. For <a><b/></a>: start b makes
	 * the depth 2, end b makes it 1, and end a makes it 0.
	 */
	private void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;

		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Divides by mapScale, so a scale of 0.5 doubles the geodesic distance.
	 */
	public double scaledDistance(double lat1, double lon1, double lat2,
			double lon2) {
		return IndoorLocator.geodesicDistance(lat1, lon1, lat2, lon2) / mapScale;
	}

	/**
	 * -1 when this floor's index is lower, otherwise 1.
	 */
	public int compareByIndex(FloorMap f) {
		if (index < f.index)
			return -1;
		return 1;
	}

	/**
	 * Called with the parser on a way start tag; each node child becomes one Fingerprint. Type
	 * WIFI gives kind 0 and BTLE gives kind 1, while other types leave kind as the constructor set
	 * it, so their ap children are not matched. Signals whose AP is not in the loaded lists are
	 * dropped.
	 */
	List<Fingerprint> parseFingerprints(XmlPullParser p) throws IOException,
			XmlPullParserException {
		List<Fingerprint> points = new ArrayList<Fingerprint>();
		Fingerprint f;

		while (p.next() != XmlPullParser.END_TAG)
		// loop over the children of the way element
		{
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			if (p.getName().equals("node"))
			// a fingerprint node
			{
				double lon = 0, lat = 0, magc = 0, magd = 0;
				boolean magb = false;
				int count = 1;
				String type = "";

				for (int i = 0; i < p.getAttributeCount(); ++i) {
					if (p.getAttributeName(i).equals("type"))
						type = p.getAttributeValue(i);
					else if (p.getAttributeName(i).equals("lon"))
						lon = Double.parseDouble(p.getAttributeValue(i));
					else if (p.getAttributeName(i).equals("lat"))
						lat = Double.parseDouble(p.getAttributeValue(i));
					else if (p.getAttributeName(i).equals("MAGC"))
						magc = Double.parseDouble(p.getAttributeValue(i));
					else if (p.getAttributeName(i).equals("MAGD"))
						magd = Double.parseDouble(p.getAttributeValue(i));
					else if (p.getAttributeName(i).equals("MAGB")) {
						if (p.getAttributeValue(i).equals("true"))
							magb = true;
					}

				}

				f = new Fingerprint(lon, lat);
				f.magc = magc;
				f.magd = magd;
				f.magb = magb;
				if (type.equals("WIFI"))
					f.kind = 0;
				else if (type.equals("BTLE"))
					f.kind = 1;
				points.add(f);
				count++;

				List<WifiSignal> wifiStrengths = new ArrayList<WifiSignal>();
				List<BtSignal> btStrengths = new ArrayList<BtSignal>();

				while (p.next() != XmlPullParser.END_TAG)
				// loop over the ap elements of the node
				{
					if (p.getEventType() != XmlPullParser.START_TAG)
						continue;
					if (p.getName().equals("ap"))
					// when entering ap list
					{
						long id = 0;
						String ssid = null;
						double averagePower = 0;
						for (int i = 0; i < p.getAttributeCount(); ++i) {
							if (p.getAttributeName(i).equals("id"))
								id = Long.parseLong(p.getAttributeValue(i));
							else if (p.getAttributeName(i).equals("ssid"))
								ssid = p.getAttributeValue(i);
							else if (p.getAttributeName(i).equals("avgPow"))
								averagePower = Double.parseDouble(p
										.getAttributeValue(i));
						}

						// Entries with id 0 or no ssid are ignored, the same rule the list readers
						// use, so such entries could never match anyway.
						if (id != 0 && ssid != null) {
							if (f.kind == 0) {
								int match = -1;

								// The probe carries only id and ssid; the search depends on
								// readWifiApList having sorted wifiAps in AccessPoint's own order.
								match = Collections.binarySearch(wifiAps,
										new AccessPoint(id, ssid));
								if (match >= 0) {
									AccessPoint ap = wifiAps.get(match);
									WifiSignal s = new WifiSignal(ap,
											averagePower);
									wifiStrengths.add(s);
								}
							} else if (f.kind == 1) {
								int match = -1;
								// The probe is compared with Beacon.ApGroup, the same comparator
								// readBtApList sorted btAps with.
								Beacon bt = new Beacon();
								bt.id = id;
								bt.floor = this;
								bt.ssid = ssid;
								bt.label = ssid;
								match = Collections.binarySearch(btAps, bt,
										new Beacon.ApGroup());
								if (match >= 0) {
									Beacon beacon = btAps.get(match);
									BtSignal s = new BtSignal(beacon,
											averagePower);
									btStrengths.add(s);
								}

							}
						}
					} else {
						skipElement(p);
						continue; // skipElement already ends on the element's end tag
					}
					// Moves from the ap start tag to its end tag; this relies on ap elements being
					// empty.
					p.nextTag();
				}

				// Sorted strongest first, so strengths of -70, -50 and -90 become -50, -70, -90.
				// The two parallel lists are filled in that order, so position i in each refers to
				// the same access point.
				if (f.kind == 0) {
					Collections.sort(wifiStrengths);
					for (WifiSignal s : wifiStrengths) {
						f.accessPoints.add(s.accessPoint);
						f.apStrengths.add(s.strength);
					}
				} else if (f.kind == 1) {
					Collections.sort(btStrengths);

					for (BtSignal s : btStrengths) {
						f.beacons.add(s.beacon);
						f.beaconStrengths.add(s.strength);
					}
				}

			}
			else {
				skipElement(p);
			}
		}

		return points;
	}

	/**
	 * Becomes true as soon as one worker adds a way, even while other files are still loading.
	 */
	public boolean hasFingerprints() {
		return !fingerprints.isEmpty();
	}

	synchronized public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Also true when both counters are 0, before any load has started.
	 */
	public synchronized boolean isAllLoaded() {
		return completedCount == pendingCount;
	}

	synchronized void beginLoad() {
		pendingCount++;
	}

	/**
	 * Replaces wifiAps. The root must be WiFiAPList, and an entry needs a nonzero id and an ssid.
	 * maxholdpwd stays Integer.MIN_VALUE when absent. The list is sorted at the end so
	 * parseFingerprints can binary-search it.
	 */
	void readWifiApList(InputStreamReader reader) throws IOException,
			XmlPullParserException {
		wifiAps = new ArrayList<AccessPoint>();
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(reader);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			// Starts by looking for the entry tag
			if (name.equals("ap")) {
				long id = 0;
				String ssid = null;
				int maxholdpwd = Integer.MIN_VALUE;

				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if (parser.getAttributeName(i).equals("id"))
						id = Long.parseLong(parser.getAttributeValue(i));
					else if (parser.getAttributeName(i).equals("ssid"))
						ssid = parser.getAttributeValue(i);
					else if (parser.getAttributeName(i).equals("maxholdpwd"))
						maxholdpwd = Integer.parseInt(parser.getAttributeValue(i));
				}

				if (id != 0 && ssid != null) {
					AccessPoint accesspoint = new AccessPoint(id, ssid);
					accesspoint.maxLevel = maxholdpwd;
					wifiAps.add(accesspoint);
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		Collections.sort(wifiAps);
	}

	/**
	 * Same rules as readWifiApList, with the list sorted by Beacon.ApGroup so parseFingerprints
	 * can search it with that comparator.
	 */
	void readBtApList(InputStreamReader reader) throws IOException,
			XmlPullParserException {
		btAps = new ArrayList<Beacon>();
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(reader);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "BTAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			// Starts by looking for the entry tag
			if (name.equals("ap")) {
				long id = 0;
				String ssid = null;
				double maxHoldPwd = -Double.MAX_VALUE; // absent: weaker than any level

				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if (parser.getAttributeName(i).equals("id"))
						id = Long.parseLong(parser.getAttributeValue(i));
					else if (parser.getAttributeName(i).equals("ssid"))
						ssid = parser.getAttributeValue(i);
					else if (parser.getAttributeName(i).equals("maxholdpwd"))
						maxHoldPwd = Double.parseDouble(parser.getAttributeValue(i));
				}

				if (id != 0 && ssid != null) {
					Beacon b = new Beacon();
					b.id = id;
					b.ssid = ssid;
					b.label = ssid;
					// The list's ssid holds the beacon's MAC text.
					b.mac = ssid;
					b.rssi = maxHoldPwd;
					b.floor = this;
					btAps.add(b);
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		Collections.sort(btAps, new Beacon.ApGroup());
	}

	/**
	 * Runs on a worker thread, possibly alongside others reading sibling files, so ways from
	 * different files are added in whatever order the threads reach the list. The root must be
	 * RSSFingerPrintList.
	 */
	void readFingerprints(InputStreamReader reader) throws IOException,
			XmlPullParserException {
		List<Fingerprint> way;
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(reader);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			// Starts by looking for the entry tag
			if (name.equals("way")) {
				way = parseFingerprints(parser);
				// Locks the list itself, the same monitor that the synchronizedList wrapper uses
				// for its own methods.
				synchronized (fingerprints) {
					fingerprints.add(way);
				}

			} else {
				skipElement(parser);
			}

		}

	}

	/**
	 * Pass 2 builds graph nodes and edges; parse errors are logged, and whatever was built before
	 * them is kept.
	 */
	void readPath(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			parseOsm(parser, 2);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pass 3 builds boundary segments; as with readPath, errors are logged and partial results
	 * kept.
	 */
	void readBoundary(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			parseOsm(parser, 3);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pass 1 builds features and zones; the node buffer is dropped afterwards whether or not
	 * parsing failed.
	 */
	void readRegion(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			parseOsm(parser, 1);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		nodeBuffer = null;
	}

	/**
	 * Both access-point lists are read and indexed first, and the indexes are built even when a
	 * list file is absent. Without index.xml the floor loads only if map.xml exists, and then uses
	 * "rss.xml" as the fingerprint name. With index.xml, read and parameter elements inside floor
	 * are applied before loadMapFiles runs. Returns false when the folder is unreadable or neither
	 * index file exists.
	 */
	boolean loadFloor() throws IOException, XmlPullParserException {
		File indexFile;
		File dataFile;
		boolean success = false;
		File folder = new File(getDatabase().backingFile, this.dirName);
		this.folder = folder;
		if (folder.isDirectory() && folder.canRead()) {
			if (new File(folder, "aplist.xml").exists()) {
				FileInputStream e = new FileInputStream(new File(folder,
						"aplist.xml"));
				readWifiApList(new InputStreamReader(e));
			}

			wifiIndex = new WifiIndex();
			for (AccessPoint ap : wifiAps) {
				wifiIndex.add(ap.mac, ap.ssid, null, 1);
			}

			if (new File(folder, "btaplist.xml").exists()) {
				FileInputStream e = new FileInputStream(new File(folder,
						"btaplist.xml"));
				readBtApList(new InputStreamReader(e));

			}

			btIndex = new BtIndex();
			for (Beacon beacon : btAps) {
				btIndex.add(beacon.id, null, 1);
			}

			indexFile = new File(folder, "index.xml");
			if (!indexFile.exists()) {
				if (new File(folder, "map.xml").exists()) {
					vectorMapFile = new File(folder, "map.xml");
					fingerprintFile = "rss.xml";
					loadMapFiles();
					success = true;
				}
			} else {
				FileInputStream e = new FileInputStream(indexFile);
				InputStreamReader reader = new InputStreamReader(e);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(reader);
				parser.nextTag();
				// Any other root element makes require throw, and the constructor logs the
				// failure.
				parser.require(XmlPullParser.START_TAG, "", "sailsfloor");

				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String item = parser.getName();
					if (item.equals("floor")) {
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}

							item = parser.getName();
							String name;
							// Each read element needs a type attribute; filepath is resolved
							// against the floor folder, and the fingerprint entry keeps only the
							// bare name.
							if (item.equals("read")) {
								name = null;
								String type = null;

								for (int i = 0; i < parser.getAttributeCount(); ++i) {
									if (parser.getAttributeName(i).equals(
											"filepath")) {
										name = parser.getAttributeValue(i);
									} else if (parser.getAttributeName(i)
											.equals("type")) {
										type = parser.getAttributeValue(i);
									}
								}
								dataFile = new File(folder, name);
								if (type.equals("vectormap")) {
									vectorMapFile = dataFile;
								} else if (type.equals("jpgmap")) {
									jpgMapFile = dataFile;
								} else if (type.equals("fingerprintlist")) {
									fingerprintFile = name;
								}
								parser.nextTag();
							} else if (item.equals("parameter")) {
								// Only the first attribute is read, so each parameter element sets
								// one value, as in map_scale="0.5".
								if (parser.getAttributeCount() != 0) {
									if (parser.getAttributeName(0).equals(
											"map_orientation")) {
										mapOrientation = Float
												.parseFloat(parser
														.getAttributeValue(0));
									} else if (parser.getAttributeName(0)
											.equals("map_scale")) {
										mapScale = Double.parseDouble(parser
												.getAttributeValue(0));
									} else if (parser.getAttributeName(0)
											.equals("map_level")) {
										mapLevel = Integer.parseInt(parser
												.getAttributeValue(0));
									} else if (parser.getAttributeName(0)
											.equals("map_center_lon")) {
										mapCenterLon = Double
												.parseDouble(parser
														.getAttributeValue(0));
									} else if (parser.getAttributeName(0)
											.equals("map_center_lat")) {
										mapCenterLat = Double
												.parseDouble(parser
														.getAttributeValue(0));
									} else if (parser.getAttributeName(0)
											.equals("map_rotation")) {
										mapRotation = Float
												.parseFloat(parser
														.getAttributeValue(0));
									}
								}
								parser.nextTag();
							} else {
								skipElement(parser);
							}
						}
					} else {
						skipElement(parser);
					}
				}

				loadMapFiles();
				success = true;
			}

			return success;
		}
		return false;
	}

	/**
	 * Reads path, region and boundary files under fixed names, whatever index.xml named.
	 * linkNodesToFeatures needs graph nodes from the path file and features from the region file,
	 * so it runs after both. indexed is set even when none of the files exist.
	 */
	void loadMapFiles() throws FileNotFoundException {
		File folder = new File(getDatabase().backingFile, this.dirName);
		this.folder = folder;
		if (folder.isDirectory() && folder.canRead()) {
			File dataFile;
			dataFile = new File(folder, "path.xml");
			if (dataFile.exists()) {
				FileInputStream e = new FileInputStream(dataFile);
				readPath(new InputStreamReader(e));
			}

			dataFile = new File(folder, "region.xml");
			if (dataFile.exists()) {
				FileInputStream e = new FileInputStream(dataFile);
				readRegion(new InputStreamReader(e));
			}

			dataFile = new File(folder, "boundary.xml");
			if (dataFile.exists()) {
				FileInputStream e = new FileInputStream(dataFile);
				readBoundary(new InputStreamReader(e));
			}

			linkNodesToFeatures();

			indexed = true;
		}
	}

	/**
	 * Every feature collects into matches the graph nodes inside its outline, using scaled
	 * coordinates, and matches stays null for a feature that contains no node. Unless a feature's
	 * status is boundary, freedom, lock, plaza or parking, each of those nodes gets the feature as
	 * its transfer, so where features overlap the last one in features wins. Cost grows with
	 * features times nodes.
	 */
	void linkNodesToFeatures() {
		Iterator<Station> fs = features.iterator();
		Station f;
		while (fs.hasNext()) {
			f = fs.next();
			Iterator<GraphNode> ns = nodes.iterator();
			GraphNode n;
			while (ns.hasNext()) {
				n = ns.next();
				if (f.containsPoint(n.getScaledX(), n.getScaledY())) {
					if (f.matches == null) {
						f.matches = new ArrayList<GraphNode>();
					}
					f.matches.add(n);
					if (!(f.status != null && (f.status.equals("boundary")
							|| f.status.equals("freedom")
							|| f.status.equals("lock")
							|| f.status.equals("plaza") || f.status
								.equals("parking")))) {
						n.transfer = f;
					}
				}
			}
		}
	}

	Navigator getDatabase() {
		return database;
	}

	/**
	 * Called under the lock by the worker that finishes last, right after loaded is set.
	 */
	synchronized void resetCounters() {
		pendingCount = completedCount = 0;

	}

	synchronized void finishLoad() {
		completedCount++;
	}

	synchronized int getPendingCount() {
		return pendingCount;
	}

	public int compareTo(Object o) {
		return this.compareByIndex((FloorMap) o);
	}

	/**
	 * Pairs an access point with the strength seen in one fingerprint, so the signals can be
	 * sorted strongest first before they are split into parallel lists.
	 */
	class WifiSignal implements Comparable {
		public final AccessPoint accessPoint;
		public final double strength;

		WifiSignal(AccessPoint accessPoint, double strength) {
			this.accessPoint = accessPoint;
			this.strength = strength;
		}

		public int compareTo(Object another) {
			return this.compareStrength((WifiSignal) another);
		}

		/**
		 * Returns -1 when this strength is higher, so the stronger signal sorts first.
		 */
		public int compareStrength(WifiSignal another) {
			if (strength > another.strength)
				return -1;
			if (strength == another.strength)
				return 0;
			return 1;
		}
	}

	/**
	 * Same role as WifiSignal, for Bluetooth beacons.
	 */
	class BtSignal implements Comparable {
		public final Beacon beacon;
		public final double strength;

		BtSignal(Beacon beacon, double strength) {
			this.beacon = beacon;
			this.strength = strength;
		}

		public int compareTo(Object another) {
			return this.compareStrength((BtSignal) another);
		}

		/**
		 * Returns -1 when this strength is higher, giving the same strongest-first order as
		 * WifiSignal.
		 */
		public int compareStrength(BtSignal another) {
			if (strength > another.strength)
				return -1;
			if (strength == another.strength)
				return 0;
			return 1;
		}
	}

}
