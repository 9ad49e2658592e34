/*
 * Loads a building's floors from a directory's floorlist.xml and merges each floor's GraphNodes
 * into one RouteNode graph in nodes, adding edges between nodes of linked "transfer" stations.
 * findPath snaps the start point, and a destination without matches, onto the nearest same-floor
 * segment via nearestNode, lets RoutePlanner.findRoute set previous pointers, then walks them into
 * RoutePoints and trims the tail lying inside the destination geofence. loadFloors must run first,
 * since buildGraph fills nodes and transfers; lastNode lets calls with the same endpoint reuse the
 * planned route. Other helpers parse beacon elements, select floors, format floor names and
 * measure paths.
 */
package com.fenrovia.engine;

import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.Xml;

import com.fenrovia.engine.Graph.GraphNode;
import com.fenrovia.engine.RoutePlanner.RouteNode;
import com.fenrovia.engine.MapEngine.RoutePoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Navigator
{
    /* Represents an entire building map and its navigation information */

    File backingFile = null;
    public boolean debugMode = false; //If true, floors are created on demand by addFloor

    public String description;
    /**
     * Placeholder floor with index 0 until addFloor picks or adds a real one.
     */
    public FloorMap currentFloor = new FloorMap(this,"0","initial","initail",0);
    public List<FloorMap> floors = new ArrayList<FloorMap>();
    /**
     * Filled by buildGraph with every floor feature whose status is "transfer"; findTransfer
     * searches it by threshold.
     */
    public List<Station> transfers = new ArrayList<Station>();
    public List<AccessPoint> landmarks = new ArrayList<AccessPoint>();
    public List<Beacon> beacons = new ArrayList<Beacon>();
    /**
     * Position 0 holds "+ FLOOR", so after a rebuild the label for the floor at position j of the
     * sorted floors list sits at j + 1, which is what addFloor returns in debug mode.
     */
    public List<String> floorLabels = new ArrayList<String>();
    public List<Beacon> wifiBeacons = new ArrayList<Beacon>();
    public List<Beacon> btleBeacons = new ArrayList<Beacon>();
    /** The "#ZONE" areas of all floors. */
    public List<Station> zones = new ArrayList<Station>();
    public LongSparseArray<SparseArray<Double>> distanceTable = null;
    SparseArray<Double> distances = new SparseArray<>();
    long startTime = System.currentTimeMillis();

    /**
     * Flattened graph of all floors, one RouteNode per GraphNode, built by buildGraph; findRoute
     * writes the previous pointers that findPath follows.
     */
    public List<RouteNode> nodes = new ArrayList<RouteNode>();
    private FloorMap selectedFloor = null;
    private boolean hasSelectedFloor = false;
    /**
     * End node of the last route planned by findPath; a later call with the same end node skips
     * replanning and reuses the previous pointers already on nodes.
     */
    RouteNode lastNode = null;
    RouteNode previousNode = null;
    String name;
    /**
     * Last path returned by findPath, stored together with pathFound on success only.
     */
    private List<RoutePoint> path;
    private boolean pathFound;
    /**
     * Create a new, empty map.
     * @param name Name of this map
     * @param description Description of this map
     */
    public Navigator(String name,String description) {
        this.name = name;
        this.description = description;
        // Placeholder label at position 0, matching the one addFloor re-adds after clearing the
        // list.
        floorLabels.add(0,"+ FLOOR");
    };

    /**
     * Linear search for the first node whose id and floor index both match; returns null when none
     * does, so callers must handle a missing node.
     */
    private RouteNode findNode(int id, int floor) {
        RouteNode match = null;
        if(nodes!=null) {
            for (RouteNode n : nodes) {
                if (n.id == id && n.floor.index == floor) {
                    match = n;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Pads single-digit floor numbers with a zero: -12 gives "B12", -3 gives "B03", 0 gives
     * "Lobby", 4 gives "F04", 12 gives "F12". The branches cover every int, so the result is never
     * null.
     */
    public static String floorName(int index) {
        String floor = null;
        if(index<=-10)
            floor = "B"+Integer.toString(-index);
        else if(index>-10 && index<0)
            floor = "B0"+Integer.toString(-index);
        else if(index == 0)
            floor = "Lobby";
        else if(index<10 && index>0)
            floor = "F0"+Integer.toString(index);
        else if(index>=10)
            floor = "F"+Integer.toString(index);

        return floor;
    }
    /**
     * Returns the first transfer whose threshold equals the value, or null; buildGraph passes the
     * entries of a transfer's indices list here, so threshold values act as keys linking
     * transfers.
     */
    private Station findTransfer(int threshold) {
        Station match = null;
        //skip search if transfers are empty
        if (transfers != null && !transfers.isEmpty()) {
            for (Station t : transfers) {
                if (t.threshold == threshold) {
                    match = t;
                    break;
                }
            }
        }
        return match;
    }
    /**
     * Skips the current element with all its children by tracking nesting depth, and leaves the
     * parser on that element's END_TAG; for <a><b/></a> the depth runs 1, 2, 1, 0. It must be
     * called while on a START_TAG, else it throws IllegalStateException.
     */
    private void skipElement(XmlPullParser xpp) throws IOException, XmlPullParserException {
        if (xpp.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int tags = 1;
        while (tags != 0) {
            switch (xpp.next()) {
                case XmlPullParser.START_TAG:
                    tags++;
                    break;
                case XmlPullParser.END_TAG:
                    tags--;
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Builds nodes from the per-floor graphs in three passes: gather transfer stations, create one
     * RouteNode per GraphNode keyed by the floor's dirName concatenated with the node id, then
     * copy neighbor links as edges and add cross-floor edges. Transfers must be complete before
     * the last pass, since findTransfer searches them. It appends to nodes and transfers without
     * clearing them.
     */
    private void buildGraph() {

        HashMap<String,RouteNode> lookup = new HashMap<String,RouteNode>();
        //Populate teleports
        for(FloorMap floor: floors) {
            for (Station fence : floor.features) {
                if (fence.status != null && fence.status.equals("transfer")) {
                    transfers.add(fence);
                }
            }
        }
        //Populate nodes,
        for(FloorMap floor : floors) {
            for(GraphNode node : floor.nodes) {
                RouteNode routeNode = new RouteNode(node, floor);
                nodes.add(routeNode);
                lookup.put(floor.dirName + routeNode.id,routeNode);
            }

        }

        //Associate edges
        for(FloorMap floor : floors) {
            for(GraphNode node : floor.nodes) {
                RouteNode routeNode = lookup.get(floor.dirName+node.index);
                // Each neighbor link becomes a directed edge from this node; a reverse edge comes
                // only from the neighbor's own list or from a transfer link.
                for(GraphNode n : node.neighbors) {
                    RouteNode v = lookup.get(floor.dirName+n.index);
                    routeNode.edges.add(v);
                }
                //Only nodes on a transfer geofence get linked to the matching nodes of the connected transfers
                if(node.transfer!=null&&node.transfer.status!=null&&node.transfer.status.equals("transfer")) {
                    if (!node.transfer.indices.isEmpty()) {
                        for (Integer index : node.transfer.indices) {
                            Station fence = findTransfer(index);
                            if(fence!=null&&fence.matches!=null) {
                                for (GraphNode t : fence.matches) {
                                    RouteNode routYou = lookup.get(fence.getZoneName() + t.index);
                                    //Is the node still on the graph?
                                    if (routYou != null)
                                        routYou.edges.add(routeNode);
                                }
                            }
                        }
                    }
                }
            }
        }

    }
    /**
     * Geodesic distance between the two points divided by the mapScale of the first floor whose
     * index equals floor; for example 30 with mapScale 2 gives 15. With no such floor s stays 0
     * and the division yields infinity, or NaN for a zero distance.
     */
    public double scaledDistance(double x1,double y1,double x2,double y2,int floor) {
        double distance;

         distance = IndoorLocator.geodesicDistance(x1, y1, x2, y2);

        double s = 0;
        for(FloorMap f : floors) {
            if(f.index==floor) {
                s = f.mapScale;
                break;
            }
        }
        return distance / s;
    }
        //Get distance of polypath
    double pathDistance(List<RoutePoint> path) {
        double y;
        // Sums scaled lengths of consecutive pairs on the same floor and skips pairs that change
        // floor, using the first point's floor scale; i tracks the position of p so the loop stops
        // after the last pair. For A and B on floor 0 and C and D on floor 1 the result is AB plus
        // CD; fewer than two points give 0.
        if(path.size()>= 2) {

            int i =0;
            y=0;
            for(RoutePoint p:path){
                if(path.get(i+1).floorId==p.floorId)
                y+=scaledDistance(p.lon, p.lat,
                         path.get(i + 1).lon,
                        path.get(i + 1).lat, p.floorId);

                i++;
                if(i==path.size()-1)
                    break;
            }
        }
        else
        {
            y=0;
        }
        return y;
    }

    /**
     * Selects the floor with the given index, or in debug mode adds a new floor to the navigator
     * @param index Floor index (ground floor is 0, etc)
     * @param filename Name of the floor map
     * @param label The floor label (ie, empty or "tower A", etc)
     * @return In debug mode the 1-based position of the floor named filename among the floors (0 if none);
     *         otherwise 1 if a floor with the index exists, else 0
     */
    public int addFloor(int index,String filename,String label) {
        int result = 0;
        if(debugMode) {
            // In debug mode a new floor with id "0" is created, marked loaded, appended and made
            // current before the list is resorted.
            FloorMap toLoad = new FloorMap(this,"0",filename,label,index);
            toLoad.markLoaded();
            floors.add(toLoad);
            currentFloor = toLoad;

            // Floors are sorted first and the labels rebuilt in that order, so each label's
            // position is one more than its floor's position; result records that position for the
            // floor whose dirName equals filename, the last such floor if several match.
            Collections.sort(floors);
            floorLabels.clear();
            floorLabels.add(0,"+ FLOOR");
            int j=0;
            for(FloorMap f:Navigator.this.floors) {
                if(f.category != null && !f.category.isEmpty()) {
                    floorLabels.add(floorName(f.index) + "   " + f.category);
                }
                else
                    floorLabels.add(floorName(f.index));
                if(f.dirName.equals(filename)) {
                    result = j + 1;
                }
                j++;
            }

        }
        else {
            // Without debug mode no floor is added; the last floor whose index matches becomes
            // current, since the loop does not break.
            for (FloorMap map : floors) {
                if (map.index == index) {
                    currentFloor = map;
                    result = 1;
                }
            }
        }

        return result;
    }

    /**
     * Parses one beacon element while the parser is on its START_TAG: lat and lon come from its
     * attributes, and each child tag element supplies a key in its first attribute and a value in
     * its second. Keys compare case-insensitively, unknown keys are ignored and other child
     * elements skipped. Number values go through parseInt or parseLong, which throw
     * NumberFormatException on malformed text.
     */
    public Beacon parseBeacon(XmlPullParser xpp) throws IOException,XmlPullParserException {
        String storeLink = null,pushLink=null,pushName = null;
        double lon = 0, lat = 0;

        for(int j=0;j<xpp.getAttributeCount();j++) {

            if(xpp.getAttributeName(j).equals("lat"))
                lat = Double.parseDouble(xpp.getAttributeValue(j));
            else if(xpp.getAttributeName(j).equals("lon"))
                lon = Double.parseDouble(xpp.getAttributeValue(j));
        }
        long idWifi = 0,idBtle = 0;
        int powWifi=0, powBtle=0, beaconType=0, ibeaconPow=0;
        String prefixIbeacon = null, uuidIbeacon = null, majorIbeacon = null, minorIbeacon = null;
        String ssidWifi=null, nameBtle = null, macWifi=null, macBtle=null;
        FloorMap floor = null;

        //Parse this beacon
        while(true) {
            int eventType = xpp.next();
            // The first END_TAG reached here is the beacon's own, because each child's end tag is
            // consumed by nextTag or skipElement.
            if(eventType == XmlPullParser.END_TAG)
                break;

            if(eventType ==XmlPullParser.START_TAG) {
                if(xpp.getName().equals("tag")) {
                    if(xpp.getAttributeValue(0).equalsIgnoreCase("BEACON_TYPE"))
                        beaconType=Integer.parseInt(xpp.getAttributeValue(1));
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("MAC_WIFI"))
                        macWifi = xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("ID_WIFI"))
                        idWifi = Long.parseLong(xpp.getAttributeValue(1));
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("WIFI_SSID"))
                        ssidWifi = xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("POW_WIFI"))
                        powWifi = Integer.parseInt(xpp.getAttributeValue(1));
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("MAC_BTLE"))
                        macBtle = xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("ID_BTLE"))
                        idBtle = Long.parseLong(xpp.getAttributeValue(1));
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("NAME_BTLE"))
                        nameBtle = xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("POW_BTLE"))
                        powBtle = Integer.parseInt(xpp.getAttributeValue(1));
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("STORE_LINK"))
                        storeLink = xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("PUSH_LINK"))
                        pushLink = xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("PUSH_NAME"))
                        pushName = xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("IBEACON_PREFIX"))
                        prefixIbeacon=xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("IBEACON_UUID"))
                        uuidIbeacon=xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("IBEACON_MAJOR"))
                        majorIbeacon=xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("IBEACON_MINOR"))
                        minorIbeacon=xpp.getAttributeValue(1);
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("IBEACON_1MTXPOWER"))
                        ibeaconPow=Integer.parseInt(xpp.getAttributeValue(1));
                    else if(xpp.getAttributeValue(0).equalsIgnoreCase("FLOOR")) {
                        // FLOOR holds a floor index; floor stays null if no loaded floor has it,
                        // so floors must be loaded before beacons are parsed.
                        int floorIndex = Integer.parseInt(xpp.getAttributeValue(1));
                        for(FloorMap f : floors) {
                            if(f.index==floorIndex) {
                                floor = f;
                                break;
                            }
                        }
                    }

                    // Moves to the tag element's end tag, so the outer loop does not mistake it
                    // for the beacon's end.
                    xpp.nextTag();
                }
                else
                    skipElement(xpp);
            }
        }
        // Links and identity are set first, but the beacon is kept only when its type has the ids
        // it needs: type 1 needs a nonzero ID_WIFI, type 2 a nonzero ID_BTLE, type 3 both. Any
        // other case returns null, for example BEACON_TYPE 2 with ID_BTLE missing.
        Beacon beacon = new Beacon();
        if(storeLink!=null)
            beacon.storeLink=storeLink;
        if(pushLink!=null)
            beacon.pushLink=pushLink;
        if(pushName!=null)
            beacon.pushName=pushName;
        // The identity is created whenever IBEACON_PREFIX is present, even if the other iBeacon
        // keys are missing and so left null or 0.
        if(prefixIbeacon != null)
            beacon.identity = new Beacon.BeaconIdentity(prefixIbeacon,uuidIbeacon,majorIbeacon,minorIbeacon,ibeaconPow);
        if(beaconType==1&&idWifi!=0) {
            beacon.longitude=lon;
            beacon.latitude=lat;
            beacon.floor=floor;
            beacon.macWifi = macWifi;
            beacon.idWifi = idWifi;
            beacon.ssidWifi = ssidWifi;
            beacon.powWifi = powWifi;
            beacon.type=beaconType;
        }
        else if(beaconType==2&&idBtle!=0) {
            beacon.longitude=lon;
            beacon.latitude=lat;
            beacon.floor=floor;
            beacon.macBtle = macBtle;
            beacon.id = idBtle;
            beacon.nameBtle = nameBtle;
            beacon.powBtle = powBtle;
            beacon.type=beaconType;
        }
        else if(beaconType==3&&idBtle!=0&&idWifi!=0) {
            beacon.longitude=lon;
            beacon.latitude=lat;
            beacon.floor=floor;
            beacon.macWifi = macWifi;
            beacon.idWifi = idWifi;
            beacon.ssidWifi = ssidWifi;
            beacon.powWifi = powWifi;
            beacon.macBtle = macBtle;
            beacon.id = idBtle;
            beacon.nameBtle = nameBtle;
            beacon.powBtle = powBtle;
            beacon.type=beaconType;
        }
        else
            beacon = null;


        return beacon;
    }
    /**
     * Attempt to find the nearest on-graph node to a given longitude, latitude coordinate
     * @param longitude
     * @param latitude
     * @param floorId
     * @return A RouteNode containing a GraphNode with the projected coordinates, the floor, and the two nodes of the nearest segment
     */
    RouteNode nearestNode(double longitude,double latitude, int floorId) {
        RouteNode bestNode = null;
        RouteNode prevNode = null;
        RouteNode nextNode = null;

        double smallestDist = Double.MAX_VALUE;

        //Remembers already processed segments
        HashMap<RouteNode,HashMap<RouteNode,RouteNode>> addressBook = new HashMap<RouteNode, HashMap<RouteNode, RouteNode>>();

        //Search for the best node
        for(RouteNode n : nodes) {
            // Only edges with both ends on floorId are considered, so a point never snaps onto a
            // segment that leaves the floor.
            if(n.floor.index==floorId) {

                for(RouteNode m : n.edges) {
                    if(m.floor.index == floorId) {


                        // addressBook[a][b] records that edge a to b was measured; looking up
                        // addressBook[m][n] here tells whether the reverse edge m to n was already
                        // handled, so each two-way segment is measured once.
                        HashMap<RouteNode,RouteNode> foundSegment = addressBook.get(m);
                        if(foundSegment==null) {
                            foundSegment = new HashMap<RouteNode,RouteNode>();
                            addressBook.put(m,foundSegment);

                        }

                        //Since the bookkeeping only stores directed edges, we need to check for that case (if opposite-direction edge already traversed)
                        RouteNode matchNode = foundSegment.get(n);
                        if(matchNode==null) {
                            //Project the location onto the line through both nodes;
                            //horizontal and vertical segments are handled separately
                            double m000 = n.getWeightB(),
                                    m001 = m.getWeightB(),
                                    x000 = n.getWeightA(),
                                    x001 = m.getWeightA();

                            // WeightA serves as longitude and WeightB as latitude. M is the
                            // segment's slope in latitude per longitude and D its latitude at
                            // longitude 0; targetX becomes the latitude and targetY the longitude
                            // of the foot of the perpendicular from the point. Segments with equal
                            // latitudes or equal longitudes give a zero or infinite slope, so the
                            // branches below set the foot directly.
                            double M = (m001 - m000) / (x001 - x000);


                            double D = (-(m001 - m000) / (x001 - x000)) * x000 + m000,
                                    C = 1 / M * longitude + latitude;

                            double targetX = (D / (M * M + 1)) + ((M * M * C) / (M * M + 1));
                            // For example a segment from longitude 0 to 10 at latitude 5 with the
                            // point at longitude 4, latitude 8 gives targetX 5 and targetY 4.
                            if (m001 == m000)
                                targetX = m000;
                            else if (x000 == x001)
                                targetX = latitude;


                            double targetY = -(targetX - C) * M;

                            if (m001 == m000)
                                targetY = longitude;
                            else if (x000 == x001)
                                targetY = x000;

                            //distances to both endpoints of the segment
                            double dist = IndoorLocator.geodesicDistance(longitude, latitude, x000, m000),
                                    distNew = IndoorLocator.geodesicDistance(longitude, latitude, x001, m001);
                            // Starts from the distance to the closer endpoint.
                            double segmentDist = dist > distNew ? distNew : dist;
                            //if the projected point lies within the segment, measure to it instead of the closer endpoint
                            if (!(targetY > x000 && targetY > x001) && !(targetY < x000 && targetY < x001) && !(targetX < m000 && targetX < m001) && !(targetX > m000 && targetX > m001))
                                segmentDist = IndoorLocator.geodesicDistance(longitude, latitude, targetY, targetX);

                            //If the distance is the smallest so far
                            //The best node becomes the projected point and the prev/next stops are stored for later
                            if (segmentDist < smallestDist) {
                                smallestDist = segmentDist;
                                // The closer endpoint becomes nextNode and the farther one
                                // prevNode; on equal distances n counts as closer.
                                if (dist > distNew) {
                                    nextNode = m;
                                    prevNode = n;

                                } else {
                                    nextNode = n;
                                    prevNode = m;
                                }
                                // GraphNode takes longitude then latitude, so targetY is passed
                                // first.
                                GraphNode projectedPoint = new GraphNode(0, targetY, targetX);

                                bestNode = new RouteNode(projectedPoint, n.floor);
                            }

                            //Mark this line already processed
                            foundSegment = addressBook.get(n);
                            if (foundSegment == null) {
                                foundSegment = new HashMap<RouteNode, RouteNode>();
                                addressBook.put(n, foundSegment);
                            }
                            // Records n to m as measured, so the reverse edge is skipped when the
                            // loop reaches m.
                            foundSegment.put(m, n);
                        }
                    }
                }
            }
        }
        // Null when floorId has no edge with both ends on it.
        if(bestNode==null) return null;
        //The previous stop of the projected point is the closer endpoint
        bestNode.previous = nextNode;
        bestNode.edges.add(nextNode);
        bestNode.edges.add(prevNode);
        return bestNode;
    }

    /**
     * Find the shortest path to the given geofence from the given starting point
     * Uses one of the matches as the endpoint
     * @param startX Longitude of start point
     * @param startY Latitude of start point
     * @param floor Floor map containing the start point
     * @param destination The destination geofence describing the destination
     * @param identityNeeded Passed on to the route planner
     * @return A List of RoutePoints describing the path, or null if no path could be found from start to dest
     *
     */

    public List<RoutePoint> findPath(double startX, double startY, FloorMap floor, Station destination,boolean identityNeeded) {

        List<RoutePoint> output = null;
        if(floor == null) return null;

        RouteNode startNode = null,endNode = null;


        // An unlocked destination is resolved now. With matches, the end is the graph node of the
        // first match on the destination's zone floor, and findNode may return null. Without
        // matches, the destination's coordinates are snapped to the nearest segment and its closer
        // endpoint is cached in result and locked, so later calls skip the snapping.
        if(!destination.locked) {

            //find route for destinations with match APs
            if(destination.matches!=null&&destination.matches.size()!=0) {
                endNode = findNode(destination.matches.get(0).index,destination.getZoneId());
            }
            else {
                destination.result = nearestNode(destination.longitude, destination.latitude, destination.getZoneId());
                if (destination.result == null)
                    return null;
                destination.result = destination.result.previous;
                destination.locked = true;
                endNode = destination.result;
            }
        }
        else {
            endNode = destination.result;
        }
        // The start is snapped on the given floor; startNode.previous is the closer endpoint of
        // that segment and is where the route begins.
        startNode = nearestNode(startX,startY,floor.index);

        if(startNode==null)
            return null;

        //If the current route doesn't match the previous one, generate a new one
        //Otherwise, assume the one previously generated is correct (just find the user's current position and return a RoutePoint)
        if(endNode != lastNode) {
            RoutePlanner.findRoute(nodes,endNode,startNode.previous, identityNeeded);
            //A destination lying exactly at the start point is not cached
            if(destination.getLatitude() == startY && destination.getLongitude() == startX)
                lastNode = null;
            else
                lastNode = endNode;
        }
        output = new ArrayList<RoutePoint>();

        // The first point is the raw start coordinate on the given floor, not the snapped one.
        RoutePoint routePoint = new RoutePoint(startX,startY);

        routePoint.floorId=floor.index;
        routePoint.floorName=floor.dirName;
        routePoint.floorLabel=floor.category;
        output.add(routePoint);



        // If the node after the closer endpoint is the farther endpoint of the start segment, the
        // route already runs along that segment, so the closer endpoint is skipped to avoid going
        // back. For a start between A (closer) and B with route A, B, C, previous becomes B and
        // the points run start, snapped point, B, C.
        RouteNode remapStart = null;
        if(startNode.previous!=null)
            remapStart = startNode.previous.previous;
        if(startNode.edges.contains(remapStart))
            startNode.previous = remapStart;

        // The first pass emits the snapped point itself, then each previous node with its floor
        // and link. A chain ending anywhere but endNode means no route and returns null; this
        // includes a null endNode.
        while(true) {

            routePoint = new RoutePoint(startNode.getWeightA(), startNode.getWeightB());
            routePoint.floorId = startNode.floor.index;
            routePoint.floorName = startNode.floor.dirName;
            routePoint.floorLabel = startNode.floor.category;
            routePoint.building=startNode.link;
            output.add(routePoint);
            if(startNode.previous!=null) {
                startNode = startNode.previous;
            }
            else {
                if(startNode!=endNode)
                    return null;
                break;
            }
        }

        //Make a copy
        //Work backwards from the endpoint to the beginning of the path, removing the points while both endpoints remain in the geofence

            List<RoutePoint> toRemove = new ArrayList<>(output);
            // Indices are read from the unchanged copy while points are removed from output.
            // Points are dropped from the end while both the last point and the one before it lie
            // inside the destination geofence, so the path stops at the first point inside it:
            // with P2, P3 and P4 inside and P1 outside, P4 and P3 are removed and P2 ends the
            // path.
            if(toRemove.size()>=2) {
                int lastIndex = toRemove.size()-1;
                while(lastIndex>=1) {
                    if (destination.containsPoint(toRemove.get(lastIndex).lon, toRemove.get(lastIndex).lat) && destination.containsPoint(toRemove.get(lastIndex - 1).lon, toRemove.get(lastIndex - 1).lat)) {
                        output.remove(toRemove.get(lastIndex));
                        lastIndex--;
                    }
                    else
                        break;
                }
            }

        // Only a successful call reaches here to store the path.
        path = output;
        pathFound =true;

        return output;

    }
    //Distance of the path up to the first floor change
    double strictPathDistance(
            List<RoutePoint> path)

    {
        double y;
        if(path.size()>= 2) {
            int i = 0;
            y=0;
            for(RoutePoint p:path){

                // The loop stops at the first pair that changes floor, so for A and B on floor 0
                // then C on floor 1 only AB counts; unlike pathDistance, later same-floor pairs
                // are ignored.
                if(path.get(i+1).floorId!=p.floorId)
                {
                    break;
                }
                y+=scaledDistance(p.lon, p.lat,
                        path.get(i + 1).lon,
                        path.get(i + 1).lat, p.floorId);
                i++;
                if(i==path.size()-1)
                    break;
            }


        }
        else
        {
            y=0;
        }
        return y;
    }
    /**
     * The flag separates "never set" from set, so getSelectedFloor returns null until this is
     * called.
     */
    void setSelectedFloor(FloorMap floor) {
        this.selectedFloor = floor;
        hasSelectedFloor = true;

    }
    /**
     * Returns false, changing nothing, when the argument is not a readable directory or holds no
     * floorlist.xml. Otherwise it reads floors from that file, sorts them, appends their labels
     * and zones, and builds the routing graph; it appends to the existing lists rather than
     * replacing them.
     */
    public boolean loadFloors(File file) throws IOException,XmlPullParserException {
        if (!file.isDirectory() || !file.canRead()) {
            return false;
        }

        //search for floorlist.xml for a list of available floors
        File floorlist = new File(file,"floorlist.xml");
        if(floorlist.exists()) {
            // Closing the InputStreamReader in finally also closes the FileInputStream beneath it.
            FileInputStream fin = new FileInputStream(floorlist);
            InputStreamReader fr = new InputStreamReader(fin);
            try {
                int eventType;
                XmlPullParser xpp;
                xpp = Xml.newPullParser();
                xpp.setInput(fr);
                xpp.nextTag();
                // require throws XmlPullParserException unless the root element is FloorList with
                // no namespace.
                xpp.require(XmlPullParser.START_TAG, "", "FloorList");
                while(true) {
                    eventType=xpp.next();
                    // Each floor's end tag is consumed by nextTag and every other child by
                    // skipElement, so the first END_TAG seen here is the root's.
                    if(eventType==XmlPullParser.END_TAG) {
                        break;
                    }
                    if(eventType==XmlPullParser.START_TAG) {
                        if(xpp.getName().equals("floor")) {
                            //Parse floor element
                            FloorMap floor = null;
                            int number = 0;
                            String label = null;
                            String mapName = null;
                            String id = "0";
                            for(int j=0;j<xpp.getAttributeCount();j++) {

                                if(xpp.getAttributeName(j).equals("id"))
                                    id = xpp.getAttributeValue(j);
                                else if(xpp.getAttributeName(j).equals("number"))
                                    number = Integer.parseInt(xpp.getAttributeValue(j));
                                else if(xpp.getAttributeName(j).equals("desc"))
                                    label = xpp.getAttributeValue(j);
                                else if(xpp.getAttributeName(j).equals("name"))
                                    mapName = xpp.getAttributeValue(j);
                            }
                            // A floor needs both an id other than "0" and a name, otherwise the
                            // element is ignored; number defaults to 0 when absent.
                            if(!id.equals("0") && mapName != null) {
                                floor = new FloorMap(this,id,mapName,label,number);
                            }
                            if(floor!=null)
                                floors.add(floor);
                            // Moves to the floor element's end tag, so floor elements are read as
                            // having no child elements.
                            xpp.nextTag();
                        } else {
                            skipElement(xpp);
                        }
                    }
                }
            } finally {
                fr.close();
            }
            // Sorting before adding labels keeps each label's position one more than its floor's
            // position, as addFloor also arranges.
            Collections.sort(floors);

            for(FloorMap f:Navigator.this.floors) {
                if(f.category != null && !f.category.isEmpty()) {
                    floorLabels.add(floorName(f.index) + "   " + f.category);
                }
                else
                    floorLabels.add(floorName(f.index));
            }
            for(FloorMap f:floors)
                zones.addAll(f.zones);
            // Runs after the floor list is complete, because it links nodes across all floors.
            buildGraph();

            return true;
        }


        return false;
    }

    public String getName() {
        return name;
    }

    FloorMap getSelectedFloor() {
        if(!hasSelectedFloor)
            return null;
        return selectedFloor;

    }
}
