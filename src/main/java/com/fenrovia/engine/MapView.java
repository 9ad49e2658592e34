/*
 * Shows a vector map that it loads from GeoJSON or OSM XML files, styled by an optional XML render
 * theme, and handles panning, pinch zoom, rotation and taps. Parsing turns each way into a
 * PathOverlay and adds it to the sorted ways list, while bounds grows to cover every point read.
 * renderThemes and iconCache are shared sorted lists kept in order by binary-search insertion.
 * rebuildLayers turns the ways into polygon, polyline, label and icon layers in overlayLayer and
 * markerLayer, which an OverlayRenderer draws, and it runs only when the whole-number zoom
 * changes. Three Handler animators move the centre, zoom and rotation toward their targets in 10
 * ms eased steps.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.ClusterOverlay;
import com.fenrovia.engine.overlay.DrawableUtils;
import com.fenrovia.engine.overlay.GeoPath;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.OverlayRenderer;
import com.fenrovia.engine.overlay.PolygonLayer;
import com.fenrovia.engine.overlay.PolylineLayer;
import com.fenrovia.engine.overlay.ScreenScale;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The view draws through onDraw, and its only laid-out child is the zoom controls. Field
 * initializers declared anywhere in the class, including renderThemes and the three animators, run
 * before the constructor body, so the constructor can use them.
 */
public class MapView extends ViewGroup {

    /**
     * Holds the OSM nodes sorted by id so that findNode can binary-search them. parseOsm and
     * parseRenderTheme each replace it with a new empty list.
     */
    protected List<MapNode> nodes;
    private final MapViewPosition viewPosition;
    private final MapZoomControls zoomControls;
    /**
     * Unlike mapOverlays and dynamicOverlays, this list is not read anywhere in this class except
     * its getter.
     */
    private final List<Overlay> overlays;
    /**
     * initOverlays fills this with overlayLayer followed by markerLayer.
     */
    private final List<Overlay> mapOverlays;

    private final MapProjection projection;
    private PathOverlay.RenderStyle defaultTheme;
    /**
     * Stays null unless setOutsourcingPath is given an existing directory. parseOsmWay searches it
     * last when it looks for an icon.
     */
    private File outsourcingDir = null;
    private String keyBuffer = "";
    /**
     * The constructor overwrites this with half the scaled text size, and onSizeChanged uses it as
     * the top and bottom map margin.
     */
    private int padding = 10;

    private Paint textPaint;
    private OverlayRenderer overlayController = null;
    /**
     * Receives the polygon and polyline layers that rebuildLayers builds for the ways.
     */
    OverlayContainer overlayLayer = new OverlayContainer();
    /**
     * Receives labels and icons. rebuildLayers clears and refills it after overlayLayer.
     */
    OverlayContainer markerLayer = new OverlayContainer();
    /**
     * Taken once from overlayLayer during construction. rebuildLayers clears and fills this
     * reference instead of calling getItems again.
     */
    List<Layer> overlayItems = overlayLayer.getItems();
    /**
     * Null until setJPGOverlay receives a non-null layer, and set back to null when it receives
     * null.
     */
    private OverlayContainer jpgOverlayLayer = null;
    /**
     * ZoomAnimator calls this when a requested zoom already equals the current level, because no
     * animation runs in that case.
     */
    OnZoomReachedListener zoomListener;
    boolean needsRecompute = true;
    public interface OnViewChangedListener {
        void onViewChanged();
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // set fields that need values
        int textSize = (int) (12 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        // The text size is 12 dp converted to pixels with rounding. At density 2.0 it is 24.5,
        // truncated to 24, so the padding becomes 12 px.
        padding = textSize / 2;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.rgb(128, 128, 128));
        textPaint.setAlpha(255);
        textPaint.setStrokeWidth(1);

        for (int i = 0; i < StationMapView.delimiters.length; i++) {
            keyBuffer += Character.toString((char) (StationMapView.delimiters[i]
                    - StationMapView.symbols[i]));
        }

        // child views never take focus
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // must call this method because ViewGroup does not call onDraw()
        // by default
        setWillNotDraw(false);

        // initialise the MapViewPosition
        this.viewPosition = new MapViewPosition(this);

        // The zoom controls take the view as their parent. onMeasure and onLayout pass the size
        // and layout to them.
        this.zoomControls = new MapZoomControls(context, this);
        // Each overlay list is wrapped by Collections.synchronizedList, so each single call locks
        // the list. Iterating over one, as onDraw does with dynamicOverlays, is not covered by
        // that lock.
        this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        // dynamicOverlays is final and declared further down, so it must be assigned here in the
        // constructor.
        this.dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.projection = new ProjectionImpl(this);

        // This renderer is started in onAttachedToWindow and interrupted on detach. A view that is
        // detached and attached again gets a new renderer.
        overlayController = new OverlayRenderer(this);

        // renderThemes already exists at this point because field initializers run first. The
        // style named "default" becomes the list's first entry.
        initDefaultTheme();
        // Puts overlayLayer and then markerLayer into mapOverlays, so the map starts out with both
        // containers.
        initOverlays();
    }

    /**
     * Scales each RGB channel toward zero by the given fraction through darkenChannel and keeps
     * the original alpha. With amount 0.2, the colour (200, 100, 0) becomes (160, 80, 0).
     * rebuildLayers uses this to dim the cached background ways.
     */
    static int darkenColor(int color, double amount) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = darkenChannel(r, amount);
        g = darkenChannel(g, amount);
        b = darkenChannel(b, amount);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Position of an OSM node. It is ordered by id alone, so a probe node built with the wanted id
     * and zero coordinates is enough for Collections.binarySearch to find the stored node.
     */
    public static class MapNode implements Comparable<MapNode> {
        public final double longitude;
        public final double latitude;
        public final int id;

        MapNode(int id, double longitude, double latitude) {
            this.id = id;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        public int compareById(MapNode node) {
            // Compares the ids instead of subtracting them, so ids of large opposite sign cannot
            // overflow into the wrong order.
            return this.id > node.id ? 1 : this.id == node.id ? 0 : -1;
        }

        @Override
        public int compareTo(MapNode another) {
            return compareById((MapNode) another);
        }

    }

    /**
     * An icon cache entry keyed by the lower-cased icon name. It is ordered only by key, so a
     * probe with a null icon can be searched for in iconCache.
     */
    class IconEntry implements Comparable<IconEntry> {
        final String key;
        private Drawable icon = null;

        public IconEntry(String key, Drawable icon) {
            this.key = key;
            // Keys that contain "ips_" are scaled to 30 dp and all other keys to 24 dp. A null
            // icon, as in a search probe, leaves the icon null and does no scaling.
            if (icon != null && key.contains("ips_")) {
                this.icon = scaleIcon(icon, 30);
            } else if (icon != null) {
                this.icon = scaleIconTo24dp(icon);
            }
        }

        /**
         * Used for icons from app resources and from the outsourcing directory, with the way's
         * icon_size in dp (40 by default).
         */
        public IconEntry(String key, Drawable icon, int size) {
            this.key = key;
            if (icon != null) {
                this.icon = scaleIcon(icon, size);
            }
        }

        public int compareByKey(IconEntry entry) {
            return this.key.compareTo(entry.key);
        }

        Drawable getIcon() {
            return icon;
        }

        @Override
        public int compareTo(IconEntry another) {
            return compareByKey((IconEntry) another);
        }

    }

    /**
     * Scales a Drawable object to 24dp size.
     *
     * @param d the drawable to be scaled
     * @return the scaled drawable
     */
    private Drawable scaleIconTo24dp(Drawable d) {
        // 24 dp at density 3.0 is 72.5, which truncates to a 72-pixel square. The bitmap is
        // stretched to that square, so its aspect ratio is not kept.
        int size = (int) (24 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        // The cast means only BitmapDrawable input works; any other Drawable type throws
        // ClassCastException.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        Bitmap bitmapResize = Bitmap.createScaledBitmap(b, size, size, true);
        return new BitmapDrawable(getResources(), bitmapResize);
    }

    private Drawable scaleIcon(Drawable d, int px) {
        // px is multiplied by density and rounded. For example, 40 at density 1.5 gives a 60-pixel
        // square with the aspect ratio ignored. The cast below has the same BitmapDrawable
        // requirement.
        int size = (int) (px * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        Bitmap bitmapResize = Bitmap.createScaledBitmap(b, size, size, true);
        return new BitmapDrawable(getResources(), bitmapResize);
    }

    /**
     * Return a default rendering style for a path and text
     *
     * @return a new render style
     */
    private PathOverlay.RenderStyle createRenderStyle(String token) {
        // Builds the fallback style for a render token that no theme rule defines: a blue fill and
        // a green 5 px stroke, both at alpha 20 of 255, and 14 dp centred text in dark grey inside
        // a white 5 px halo. Each call creates new Paint objects.
        Paint fillStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillStyle.setStyle(Paint.Style.FILL);
        fillStyle.setColor(Color.BLUE);
        fillStyle.setAlpha(20);
        fillStyle.setStrokeWidth(5);
        fillStyle.setStrokeJoin(Paint.Join.ROUND);

        Paint strokeStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeStyle.setStyle(Paint.Style.STROKE);
        strokeStyle.setColor(Color.GREEN);
        strokeStyle.setAlpha(20);
        strokeStyle.setStrokeWidth(5);
        strokeStyle.setStrokeJoin(Paint.Join.ROUND);

        // text
        int fontSize = (int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textFillPaint.setColor(Color.DKGRAY);
        textFillPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setTextSize(fontSize);
        textFillPaint.setTextAlign(Paint.Align.CENTER);
        textFillPaint.setAlpha(255);
        textFillPaint.setStrokeWidth(1);

        Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textStrokePaint.setColor(Color.WHITE);
        textStrokePaint.setTextSize(fontSize);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setAlpha(255);
        textStrokePaint.setStrokeWidth(5);

        textFillPaint.setStrokeJoin(Paint.Join.ROUND);

        PathOverlay.RenderStyle renderStyle = new PathOverlay.RenderStyle();
        renderStyle.strokePaint = strokeStyle;
        renderStyle.fillPaint = fillStyle;
        renderStyle.textFillPaint = textFillPaint;
        renderStyle.textStrokePaint = textStrokePaint;
        // The name is the value that lookups put on a probe style before they binary-search
        // renderThemes, so it ties this style to the ways that use the token.
        renderStyle.name = token;

        return renderStyle;
    }

    /**
     * Creates a PathOverlay object based on a GeoJSON feature.
     *
     * @param feature GeoJSON feature object
     * @return a new path overlay
     */
    private PathOverlay parseJsonFeature(JSONObject feature) throws JSONException {
        // Reads one GeoJSON feature. It takes the properties into the path's fields, takes
        // LineString coordinates as points (which also grow bounds), resolves the icon through
        // iconCache and attaches a shared style from renderThemes. Geometry other than LineString
        // gives a path with no points.
        PathOverlay line = new PathOverlay();
        String osmIcon = null;
        List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
        line.label = "";
        String token = "default";
        // If "properties" is missing, getJSONObject throws JSONException. loadJsonMap catches it
        // outside its loop, so the features after this one are not added.
        JSONObject properties = feature.getJSONObject("properties");
        if (properties != null) {
            if (!properties.isNull("label"))
                line.label = properties.getString("label");
            if(!properties.isNull("chinese_t"))
                line.chineseTraditional=properties.getString("chinese_t");
            if(!properties.isNull("chinese_s"))
                line.chineseSimplified=properties.getString("chinese_s");
            if(!properties.isNull("english"))
                line.english=properties.getString("english");
            if(!properties.isNull("japanese"))
                line.japanese=properties.getString("japanese");
            if(!properties.isNull("type"))
                line.type=properties.getString("type");
            if(!properties.isNull("subtype"))
                line.subtype=properties.getString("subtype");
            if(!properties.isNull("icon_sails"))
                osmIcon=properties.getString("icon_sails");
            // stack is parsed from a string with Integer.parseInt. Non-numeric text throws
            // NumberFormatException, which loadJsonMap does not catch.
            if(!properties.isNull("stack"))
                line.stack=Integer.parseInt(properties.getString("stack"));
            // The cast to byte wraps values above 127. For example, level 130 becomes -126.
            if(!properties.isNull("level"))
                line.level=(byte)Integer.parseInt(properties.getString("level"));
            if(!properties.isNull("show_label"))
                line.showLabel=Boolean.parseBoolean(properties.getString("show_label"));
            if(!properties.isNull("show_region"))
                line.showRegion=Boolean.parseBoolean(properties.getString("show_region"));
            if(!properties.isNull("navi"))
                line.navi=Boolean.parseBoolean(properties.getString("navi"));
            if(!properties.isNull("errordistance"))
                line.errorDistance=Double.parseDouble(properties.getString("errordistance"));
            if(!properties.isNull("trilateration"))
                line.trilateration=Boolean.parseBoolean(properties.getString("trilateration"));
            if (!properties.isNull("render"))
                token = properties.getString("render");
			if(!properties.isNull("goto"))
			{
				// All whitespace is removed before the list is split, so "3, 5\n,7" gives the ids
				// 3, 5 and 7. An empty item such as the middle one in "3,,5" throws
				// NumberFormatException.
				String gotoList=properties.getString("goto");
				// Strip white space around items (including newlines)
				gotoList = gotoList.replaceAll("\\s","");
				String[] items= gotoList.split(",");
				for(String it:items)
				{
					it=it.replace(" ", "");
					line.gotoIds.add(Integer.parseInt(it));
				}
			}
        }
        // Retrieve the geometry object
        JSONObject geometry = feature.getJSONObject("geometry");
        // Retrieve the points
        if (geometry != null && geometry.get("type") != null
                && geometry.getString("type").equals("LineString")) {
            // Missing "coordinates" throws JSONException, like a missing "type" in the check
            // above.
            JSONArray coords = geometry.getJSONArray("coordinates");
            if (coords != null) {
                for (int i = 0; i < coords.length(); i++) {
                    JSONArray c = coords.getJSONArray(i);
                    // Only pairs of exactly two numbers count. A [lon, lat, altitude] triple is
                    // skipped without an error.
                    if (c != null && c.length() == 2) {
                        double lon = c.getDouble(0);
                        double lat = c.getDouble(1);
                        // bounds grows across every feature of every load that has not reset it.
                        // For example, a box with latitudes 10 to 20 becomes 10 to 25 after a
                        // point at latitude 25.
                        if (bounds != null) {
                            double minLat = bounds.minLatitude;
                            double maxLat = bounds.maxLatitude;
                            double minLon = bounds.minLongitude;
                            double maxLon = bounds.maxLongitude;
                            if (lat < bounds.minLatitude)
                                minLat = lat;
                            if (lat > bounds.maxLatitude)
                                maxLat = lat;
                            if (lon < bounds.minLongitude)
                                minLon = lon;
                            if (lon > bounds.maxLongitude)
                                maxLon = lon;
                            bounds = new BoundingBox(minLat, minLon,
                                    maxLat, maxLon);
                        } else {
                            // The first point seen while bounds is null starts a zero-size box at
                            // that point.
                            bounds = new BoundingBox(lat, lon, lat, lon);
                        }
                        // GeoJSON lists longitude first, but GeoPoint takes latitude first, so the
                        // order is swapped here.
                        geoPoints.add(new GeoPoint(lat, lon));
                    }
                }
            }
        }

        // load icon, if any
        if (osmIcon != null) {

            // A negative result from binarySearch encodes the insertion point as -(point)-1, so
            // -index-1 below keeps iconCache sorted. For example, -3 means insert at position 2.
            int index = Collections.binarySearch(iconCache, new IconEntry(osmIcon.toLowerCase(), null));
            if (index >= 0) {
                line.icon = iconCache.get(index).getIcon();
            } else {
                IconPatterns.class.getClassLoader();
                // The icon is read as a classpath PNG next to IconPatterns, named by the
                // lower-cased icon_sails value. If it is missing, the feature gets no icon and
                // nothing is cached, so the lookup is repeated for the next feature with that
                // name.
                InputStream is = IconPatterns.class
                        .getResourceAsStream(osmIcon.toLowerCase()
                                + ".png");
                if (is != null) {
                    Drawable d = Drawable.createFromStream(is, null);
                    IconEntry newEntry = new IconEntry(osmIcon.toLowerCase(),
                            d);
                    iconCache.add(-index - 1, newEntry);
                    line.icon = newEntry.getIcon();
                }

            }
        }

        PathOverlay.RenderStyle renderStyle = new PathOverlay.RenderStyle();
        renderStyle.name = token;

        // A token with no theme rule gets a generated style, which is stored under that token.
        // Later ways with the same token then share that style's Paint objects.
        int ptr = Collections.binarySearch(renderThemes, renderStyle);
        if (ptr < 0) {
            renderStyle = createRenderStyle(token);
            renderThemes.add(-ptr - 1, renderStyle);
        } else {
            renderStyle = renderThemes.get(ptr);
        }

        line.setRenderStyle(renderStyle);
        line.setPoints(geoPoints);

        return line;
    }

    /**
     * Returns null when no nodes have been parsed yet or the id is absent. It depends on nodes
     * being sorted by id, which parseOsm keeps.
     */
    private MapNode findNode(int nodeId) {
        MapNode myNode = null;
        if (nodes == null) {
            return myNode;
        }
        int nodesIndex = Collections.binarySearch(nodes,
                new MapNode(nodeId, 0, 0));
        if (nodesIndex >= 0) {
            myNode = nodes.get(nodesIndex);
        }
        return myNode;
    }

    /**
     * Creates a default rendering theme.
     */
    private void initDefaultTheme() {
        // This is called only from the constructor, when renderThemes is still empty, so a plain
        // add keeps the list sorted.
        defaultTheme = createRenderStyle("default");
        renderThemes.add(defaultTheme);
    }

    /**
     * Adds a given styled way unless an equal one is already present.
     *
     * @param way PathOverlay with style information
     */
    private void addWay(PathOverlay way) {
        // Keeps ways sorted by PathOverlay's ordering. A way that compares equal to one already
        // present is dropped, and the existing one is kept.
        int ptr = Collections.binarySearch(ways, way);
        if (ptr < 0) {
            ways.add(-ptr - 1, way);
        }
    }

    private int mapTop;
    private int mapBottom;
    /**
     * The union of all loaded points. While it is null, clampToBounds returns points unchanged and
     * isInsideBounds accepts every point.
     */
    private BoundingBox bounds;

    /**
     * Set when the view leaves the window and read in onAttachedToWindow to decide whether the
     * renderer must be recreated.
     */
    boolean detached = false;

    /**
     * Handler's no-argument constructor binds to the current thread's Looper. Because this
     * animator and the two below are created as fields, the view must be constructed on a thread
     * that has a Looper.
     */
    ZoomAnimator zoomAnimator = new ZoomAnimator(this);

    private MoveAnimator moveAnimator = new MoveAnimator(this);

    /**
     * The RotationAnimator constructor sets rotationReady on this view while it is still being
     * built and posts an empty first tick.
     */
    RotationAnimator rotationAnimator = new RotationAnimator(this);

    /**
     * Fills renderThemes from a theme stream. A parse error is logged, and the styles already
     * inserted before the error stay in the list. try-with-resources closes the reader, and with
     * it the stream.
     */
    private void readRenderTheme(InputStream theme) {
        XmlPullParser parser = Xml.newPullParser();
        try (InputStreamReader isr = new InputStreamReader(theme)) {
            parser.setInput(isr);
            // Moves to the root element, which parseRenderTheme requires to be "rendertheme".
            parser.nextTag();
            parseRenderTheme(parser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the whole stream as UTF-8 JSON and adds one way per feature. Unlike loadOsmMap, it
     * neither resets bounds nor fits the zoom, so bounds keeps growing from earlier loads.
     */
    private void loadJsonMap(InputStream in) {
        // force the layers to be rebuilt on the next pass
        lastZoomStep = 0;
        byte[] buffer;
        String json = "";
        try {
            // The buffer size comes from available(), which for a file stream is the number of
            // bytes left in the file.
            buffer = new byte[in.available()];
            in.read(buffer);
            in.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            JSONObject obj = new JSONObject(json);
            // A missing "features" array throws JSONException, so no ways are added.
            JSONArray features = obj.getJSONArray("features");
            if (features != null) {
                // Parse all features in the file.
                for (int i = 0; i < features.length(); ++i) {
                    addWay(parseJsonFeature(features.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When true, rebuildLayers darkens and fades the cached background ways and their labels and
     * icons.
     */
    protected boolean dimmedRendering = true;

    /**
     * The whole-number zoom of the last rebuild. Setting it to 0 forces the next rebuild, but only
     * when the current zoom is at least 1; below 1 the truncated zoom is also 0 and the rebuild is
     * skipped.
     */
    int lastZoomStep = 0;

    /**
     * Parses OSM XML into nodes and ways. While a background map is cached, the bounds from that
     * background stay in force and fitZoomToBounds is skipped, so the foreground map keeps the
     * background's extent and zoom.
     */
    private void loadOsmMap(InputStream in) {
        // force the layers to be rebuilt on the next pass
        lastZoomStep = 0;
        // start with no bounding box
        if (!usingCachedWays) {
            bounds = null;
        }
        InputStreamReader isr = new InputStreamReader(in);

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();
            parseOsm(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        if (!usingCachedWays) {
            // This does nothing before the first layout, because fitZoomToBounds needs a non-zero
            // view size.
            fitZoomToBounds();
        }
    }

    /**
     * Ways resolve their node references through findNode as soon as they are parsed, so nodes
     * must come before the ways that use them. References to nodes that appear later are dropped.
     * For duplicate node ids, the first node is kept.
     */
    private List<MapNode> parseOsm(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        nodes = new ArrayList<MapNode>();
        parser.require(XmlPullParser.START_TAG, "", "osm");

        // Each element parser consumes its own end tag, so the END_TAG that ends this loop is the
        // closing osm tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String name = parser.getName();
                if (name.equals("node")) {
                    MapNode myNode = parseNode(parser);
                    if (myNode != null) {
                        int nodesIndex = Collections.binarySearch(nodes, myNode);
                        if (nodesIndex < 0) {
                            nodes.add(-nodesIndex - 1, myNode);
                        }
                    }
                } else if (name.equals("way")) {
                    PathOverlay line = parseOsmWay(parser);
                    addWay(line);
                } else {
                    skipElement(parser);
                }
            }
        }
        return nodes;
    }

    /**
     * Shared styles, sorted by RenderStyle's ordering. Ways keep references to these objects, so
     * clearing the list does not change ways that are already parsed.
     */
    public List<PathOverlay.RenderStyle> renderThemes = new ArrayList<PathOverlay.RenderStyle>();
    /**
     * Sorted by key for binary search. Nothing in this class clears it, so icons stay cached
     * across map loads and resetWays.
     */
    private List<IconEntry> iconCache = new ArrayList<IconEntry>();

    /**
     * Also replaces nodes with an empty list, so the node lookup is reset. A rule whose name is
     * already present is ignored, and the first definition wins.
     */
    private void parseRenderTheme(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // This makes loading a theme discard any nodes parsed before it.
        nodes = new ArrayList<MapNode>();
        parser.require(XmlPullParser.START_TAG, "", "rendertheme");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String name = parser.getName();
                // Starts by looking for the render tag
                if (name.equals("render")) {
                    PathOverlay.RenderStyle line = parseRenderRule(parser);

                    int stylesIndex = Collections.binarySearch(renderThemes,
                            line);

                    if (stylesIndex < 0) {
                        renderThemes.add(-stylesIndex - 1, line);
                    }
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    public List<PathOverlay> ways = new ArrayList<PathOverlay>();
    public List<PathOverlay> cachedWays = new ArrayList<PathOverlay>();
    protected boolean usingCachedWays = false;

    /**
     * Reads one OSM way. The tag children set label, language, type, style, icon and navigation
     * fields. The nd children resolve nodes into points and grow bounds. Afterwards the icon and
     * render style are resolved through the shared caches.
     */
    private PathOverlay parseOsmWay(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        PathOverlay line = new PathOverlay();
        String osmIcon = null;
        List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
        String token = "default";
        line.label = "";
        // The size in dp for icons from app resources or the outsourcing directory. Classpath
        // icons use IconEntry's own 24 or 30 dp instead.
        int iconSize = 40;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String name = parser.getName();
                if (name.equals("tag")) {
                    // Tag attributes are read by position: the key at index 0 and the value at
                    // index 1. A tag whose attributes come in the other order is misread, and
                    // unknown keys are ignored.
                    if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
                        line.label = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("url")) {
                        line.url = parser.getAttributeValue(1);
                    } else
                        if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_t"))
                        {
                            line.chineseTraditional=parser.getAttributeValue(1);
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_s"))
                        {
                            line.chineseSimplified=parser.getAttributeValue(1);
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("english"))
                        {
                            line.english=parser.getAttributeValue(1);
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("japanese"))
                        {
                            line.japanese=parser.getAttributeValue(1);
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("type"))
                        {
                            line.type=parser.getAttributeValue(1);
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("subtype"))
                        {
                            line.subtype=parser.getAttributeValue(1);
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("stack"))
                        {
                            // Non-numeric stack, level, icon_size or self values throw
                            // NumberFormatException out of the parse. loadOsmMap does not catch
                            // it.
                            line.stack=Integer.parseInt(parser.getAttributeValue(1));
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("level"))
                        {
                            // Byte.parseByte accepts only -128 to 127; other values throw
                            // NumberFormatException.
                            line.level=Byte.parseByte(parser.getAttributeValue(1));
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("show_label"))
                        {
                            line.showLabel=Boolean.parseBoolean(parser.getAttributeValue(1));
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("show_region"))
                        {
                            line.showRegion=Boolean.parseBoolean(parser.getAttributeValue(1));
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("navi"))
                        {
                            line.navi=Boolean.parseBoolean(parser.getAttributeValue(1));
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("errordistance"))
                        {
                            line.errorDistance=Double.parseDouble(parser.getAttributeValue(1));
                        }
                        else if(parser.getAttributeValue(0).equalsIgnoreCase("trilateration"))
                        {
                            line.trilateration=Boolean.parseBoolean(parser.getAttributeValue(1));
                        }
                        else if (parser.getAttributeValue(0).equalsIgnoreCase(
                                "render")) {
                            token = parser.getAttributeValue(1);
                        } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                                "icon_sails")) {
                            osmIcon = parser.getAttributeValue(1);
                        } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                                "icon_center")) {
                            line.iconCenter = Boolean
                                    .parseBoolean(parser.getAttributeValue(1));
                        } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                                "icon_size")) {
                            iconSize = Integer.parseInt(parser.getAttributeValue(1));
                        } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                                "self")) {
                            line.selfId = Integer.parseInt(parser.getAttributeValue(1));
                        }else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
						// Unlike the JSON path, a bad goto item is printed and skipped. For
						// example, "4,x,6" gives 4 and 6.
						String gotoList = parser.getAttributeValue(1);
						// Strip white space around items (including newlines)
						gotoList = gotoList.replaceAll("\\s", "");
						String[] items = gotoList.split(",");
						for (String it : items) {
							try {
								line.gotoIds.add(Integer.parseInt(it));
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						}
					}
                    // Moves to the tag's END_TAG, so tag elements are expected to have no content.
                    parser.nextTag();
                } else if (name.equals("nd")) {
                    // The ref attribute is found by name, so its position does not matter here as
                    // it does for tag.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equals("ref")) {
                            // An unknown ref returns null and is skipped without a message, so
                            // that vertex is missing from the way.
                            MapNode myNode = findNode(Integer
                                    .parseInt(parser.getAttributeValue(i)));
                            if (myNode != null) {
                                if (bounds != null) {
                                    double minLat = bounds.minLatitude;
                                    double maxLat = bounds.maxLatitude;
                                    double minLon = bounds.minLongitude;
                                    double maxLon = bounds.maxLongitude;
                                    if (myNode.latitude < bounds.minLatitude)
                                        minLat = myNode.latitude;
                                    if (myNode.latitude > bounds.maxLatitude)
                                        maxLat = myNode.latitude;
                                    if (myNode.longitude < bounds.minLongitude)
                                        minLon = myNode.longitude;
                                    if (myNode.longitude > bounds.maxLongitude)
                                        maxLon = myNode.longitude;
                                    bounds = new BoundingBox(minLat, minLon,
                                            maxLat, maxLon);
                                } else {
                                    bounds = new BoundingBox(myNode.latitude,
                                            myNode.longitude, myNode.latitude,
                                            myNode.longitude);
                                }
                                // Points keep the document order of the nd elements.
                                geoPoints.add(new GeoPoint(myNode.latitude,
                                        myNode.longitude));
                            }
                        }
                    }
                    parser.nextTag();
                } else {
                    skipElement(parser);
                }
            }
        }

        // load icon, if any
        if (osmIcon != null) {

            // Icons are looked up in this order: the cache, a classpath PNG, an app drawable named
            // by the unmodified icon_sails value, then a PNG in outsourcingDir. The first source
            // found is cached under the lower-cased name, so later ways with that name reuse it,
            // even if they give a different icon_size.
            int index = Collections.binarySearch(iconCache, new IconEntry(osmIcon.toLowerCase(), null));
            if (index >= 0) {

                line.icon = iconCache.get(index).getIcon();
            } else {
                IconPatterns.class.getClassLoader();
                InputStream is = IconPatterns.class
                        .getResourceAsStream(osmIcon.toLowerCase() + ".png");
                if (is != null) {
                    Drawable d = Drawable.createFromStream(is, null);
                    IconEntry newEntry = new IconEntry(osmIcon.toLowerCase(),
                            d);
                    iconCache.add(-index - 1, newEntry);
                    line.icon = newEntry.getIcon();
                    // Classpath icons are always anchored at the bottom, which overrides any
                    // icon_center tag on this way.
                    line.iconCenter = false;
                } else {
                    // getIdentifier returns 0 when no resource has that name, which sends the
                    // search on to the outsourcing directory.
                    int id = getContext().getResources().getIdentifier("drawable/" + osmIcon, "drawable", getContext().getPackageName());
                    if (id > 0) {
                        Drawable d = getContext().getResources().getDrawable(id);
                        IconEntry newEntry = new IconEntry(osmIcon.toLowerCase(),
                                d, iconSize);
                        iconCache.add(-index - 1, newEntry);
                        line.icon = newEntry.getIcon();
                    } else if (outsourcingDir != null) {
                        File imgFile = new File(outsourcingDir, osmIcon.toLowerCase() + ".png");
                        if (imgFile.exists()) {
                            Bitmap bm = BitmapFactory.decodeFile(imgFile.toString());
                            Drawable d = new BitmapDrawable(getResources(), bm);
                            IconEntry newEntry = new IconEntry(osmIcon.toLowerCase(), d, iconSize);
                            iconCache.add(-index - 1, newEntry);
                            line.icon = newEntry.getIcon();
                        }
                    }
                }

            }

        }

        // This uses the same probe-and-insert lookup as the JSON path. An unknown token adds a
        // generated style that later ways share.
        PathOverlay.RenderStyle myTheme = new PathOverlay.RenderStyle();
        myTheme.name = token;

        int ptr = Collections.binarySearch(renderThemes, myTheme);
        if (ptr < 0) {
            myTheme = createRenderStyle(token);
            renderThemes.add(-ptr - 1, myTheme);
        } else {
            myTheme = renderThemes.get(ptr);
        }
        line.setRenderStyle(myTheme);
        line.setPoints(geoPoints);

        return line;
    }

    /**
     * Builds one style from the attributes of a render element. Colours start as transparent,
     * alphas as 1 and widths as 0. stroke-width and text-stroke-width are multiplied by
     * ScreenScale.scale, while text-size is multiplied by display density.
     */
    private PathOverlay.RenderStyle parseRenderRule(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        PathOverlay.RenderStyle renderStyle = new PathOverlay.RenderStyle();
        Paint fillStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint strokeStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double fillAlpha = 1;
        double strokeAlpha = 1;
        double textAlpha = 1;
        double lineWidth = 0;
        double textStrokeWidth = 0;
        int lineColor = Color.TRANSPARENT;
        int fillColor = Color.TRANSPARENT;
        int textFillColor = Color.TRANSPARENT;
        int textStrokeColor = Color.TRANSPARENT;
        // text-size is parsed with Integer.parseInt below, so a value such as "12.5" throws
        // NumberFormatException.
        double fontSize = 14; //default size for now
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("name")) {
                renderStyle.name = parser.getAttributeValue(i);
            } else if (parser.getAttributeName(i).equals("level")) {
                renderStyle.level = Byte.parseByte(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-level")) {
                renderStyle.textLevel = Byte.parseByte(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-size")) {
                fontSize = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-stroke-width")) {
                // text-stroke-width is also integer-only, while stroke-width accepts decimals.
                textStrokeWidth = Integer.parseInt(parser.getAttributeValue(i)) * ScreenScale.scale;
            } else if (parser.getAttributeName(i).equals("fill")) {
                fillColor = Color.parseColor(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("fill-alpha")) {
                fillAlpha = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("stroke")) {
                lineColor = Color.parseColor(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-fill")) {
                textFillColor = Color.parseColor(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-stroke")) {
                textStrokeColor = Color.parseColor(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("stroke-alpha")) {
                strokeAlpha = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-alpha")) {
                textAlpha = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("stroke-width")) {
                lineWidth = Double.parseDouble(parser.getAttributeValue(i)) * ScreenScale.scale;
            }
        }
        // Child tag elements are passed over, which leaves the parser on this render element's
        // END_TAG for the caller's loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String name = parser.getName();
                if (name.equals("tag")) {
                    parser.nextTag();
                } else {
                    skipElement(parser);
                }
            }
        }
        //Fill paint obj
        fillStyle.setStyle(Paint.Style.FILL);
        fillStyle.setColor(fillColor);
        // setAlpha runs after setColor and replaces the colour's own alpha. "#80FF0000" with
        // fill-alpha 0.5 ends with alpha 127, not 128 or 64. A transparent colour always gets
        // alpha 0.
        fillStyle.setAlpha(fillColor == Color.TRANSPARENT ? 0 : (int) (fillAlpha * 255));
        fillStyle.setStrokeWidth(5);
        fillStyle.setStrokeJoin(Paint.Join.MITER);
        //Stroke paint obj
        strokeStyle.setStyle(Paint.Style.STROKE);
        strokeStyle.setColor(lineColor);
        strokeStyle.setAlpha(lineColor == Color.TRANSPARENT ? 0 : (int) (strokeAlpha * 255));
        // Without a stroke-width attribute the width stays 0, which Paint draws as a hairline.
        strokeStyle.setStrokeWidth((float) lineWidth);
        strokeStyle.setStrokeCap(Paint.Cap.SQUARE);
        strokeStyle.setStrokeJoin(Paint.Join.MITER);
        //Common text paint obj props
        int fontSizeScaled = (int) ((int) fontSize * getContext().getResources().getDisplayMetrics().density + 0.5f);
        //Text paint obj stroke
        textStrokePaint.setStyle(Paint.Style.STROKE);
        // fontSize is truncated, multiplied by density and rounded. A text-size of 12 at density
        // 2.0 gives 24.5, which truncates to 24 px.
        textStrokePaint.setTextSize(fontSizeScaled);
        textStrokePaint.setColor(textStrokeColor);
        // The text stroke and text fill both use text-alpha.
        textStrokePaint.setAlpha(textStrokeColor == Color.TRANSPARENT ? 0 : (int) (255 * textAlpha));
        textStrokePaint.setStrokeWidth((float) textStrokeWidth);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        //Text paint object fill
        textFillPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setTextSize(fontSizeScaled);
        textFillPaint.setColor(textFillColor);
        textFillPaint.setAlpha(textFillColor == Color.TRANSPARENT ? 0 : (int) (textAlpha * 255));
        textFillPaint.setStrokeWidth(1);
        textFillPaint.setTextAlign(Paint.Align.CENTER);
        //Assign new paint objects to the rule
        renderStyle.fillPaint = fillStyle;
        renderStyle.strokePaint = strokeStyle;
        renderStyle.textStrokePaint = textStrokePaint;
        renderStyle.textFillPaint = textFillPaint;
        return renderStyle;
    }

    /**
     * Passes over the current element and all its children by counting depth. For <a><b/></a> the
     * depth goes 1, 2, 1, 0 and stops on a's END_TAG. Callers' next() then continues after it. If
     * the parser is not on a START_TAG, this throws IllegalStateException.
     */
    protected void skipElement(XmlPullParser parser) throws IOException,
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
     * Turns a screen point into the map's unrotated frame. The offset from the view centre is
     * divided by ScreenScale.scale, rotated by rotationAngle, and added back to the centre.
     */
    protected int[] rotateScreenPoint(float xPoint, float yPoint) {
        int[] displPoint = new int[2];
        // rotate point according to angle and center point
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        double x = (xPoint - centerX) / ScreenScale.scale;
        double y = (yPoint - centerY) / ScreenScale.scale;
        double cos = Math.cos(rotationAngle / 180d * Math.PI);
        double sin = Math.sin(rotationAngle / 180d * Math.PI);

        // At 90 degrees with scale 1, a point 100 px right of centre gives x = 100 and y = 0, so
        // xPrime is 0 and yPrime is -100, which lands 100 px above centre.
        double xPrime = x * cos + y * sin;
        double yPrime = y * cos - x * sin;
        displPoint[0] = (int) (xPrime + centerX);
        displPoint[1] = (int) (yPrime + centerY);

        return displPoint;
    }

    /**
     * Missing id, lon or lat attributes stay 0. Child elements are ignored. This method always
     * returns a node, never null.
     */
    protected MapNode parseNode(XmlPullParser parser) throws IOException, XmlPullParserException {
        MapNode myNode = null;
        double lon = 0;
        double lat = 0;
        int id = 0;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("id")) {
                id = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lon")) {
                lon = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lat")) {
                lat = Double.parseDouble(parser.getAttributeValue(i));
            }
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String name = parser.getName();
                if (name.equals("tag")) {
                    parser.nextTag();
                } else {
                    skipElement(parser);
                }
            }
        }
        myNode = new MapNode(id, lon, lat);
        return myNode;
    }

    /**
     * Fits the loaded bounds to the screen. It needs bounds and a laid-out view. It centres the
     * map on the bounds, then scans the zoom from 21 down in steps of 0.1 until the bounds lie
     * strictly inside the visible box at that zoom.
     */
    protected void fitZoomToBounds() {
        float bestZoom = 0;
        if (bounds == null || getWidth() == 0 || getHeight() == 0) {
            return;
        } else {
            getMapViewPosition().setCenter(bounds.getCenterPoint());
            float zoom;
            // The steps add float rounding, so the zooms tested are close to, but not exactly,
            // 21.0, 20.9, and so on.
            for (zoom = 21; zoom >= 0; zoom -= 0.1) {
                BoundingBox viewScreen = getMapViewPosition().getBoundingBoxAtZoom(zoom);
                if (bounds.minLatitude > viewScreen.minLatitude && bounds.maxLatitude < viewScreen.maxLatitude
                        && bounds.minLongitude > viewScreen.minLongitude
                        && bounds.maxLongitude < viewScreen.maxLongitude) {
                    break;
                }
            }
            // If no zoom fits, the loop ends just below 0, and the clamp below makes the minimum
            // zoom 0.
            bestZoom = zoom;
            // give it extra margin
            bestZoom -= 0.25;
            // For example, a fit at 15.3 gives a minimum zoom of 15.05, and the zoom is set to
            // 15.3. The user can then zoom out only 0.25 beyond the fitting view.
            if (bestZoom < 0) {
                bestZoom = 0;
            }
            getMapZoomControls().setZoomLevelMin(bestZoom);
            getMapViewPosition().setZoomLevel(bestZoom + .25f);
        }
    }

    /**
     * Animates the map so that all given points fit on the screen.
     *
     * @param points the points to show
     */
    protected void zoomToPoints(List<GeoPoint> points) {
        // Does nothing for an empty list or before layout. The box is measured around the points'
        // centre, not the current centre, because the move animation is still running.
        if (getWidth() != 0 && getHeight() != 0 && points.size() != 0) {
            GeoPoint first = points.get(0);
            double minLat = first.latitude;
            double maxLat = first.latitude;
            double minLon = first.longitude;
            double maxLon = first.longitude;
            for (GeoPoint point : points) {
                if (point.latitude > maxLat) {
                    maxLat = point.latitude;
                }
                if (point.latitude < minLat) {
                    minLat = point.latitude;
                }
                if (point.longitude > maxLon) {
                    maxLon = point.longitude;
                }
                if (point.longitude < minLon) {
                    minLon = point.longitude;
                }
            }
            BoundingBox area = new BoundingBox(minLat, minLon, maxLat, maxLon);
            setAnimationMoveMapTo(area.getCenterPoint());
            float zoom;
            // The scan starts at 22 here, one level higher than in fitZoomToBounds. The result is
            // clamped at 0, and setAnimationToZoom then clamps it to the control limits.
            for (zoom = 22; zoom >= 0; zoom -= 0.1) {
                BoundingBox viewScreen = getMapViewPosition().getBoundingBoxAround(
                        area.getCenterPoint().latitude, area.getCenterPoint().longitude, zoom);
                if (area.minLatitude > viewScreen.minLatitude && area.maxLatitude < viewScreen.maxLatitude
                        && area.minLongitude > viewScreen.minLongitude
                        && area.maxLongitude < viewScreen.maxLongitude) {
                    break;
                }
            }
            setAnimationToZoom(zoom < 0 ? 0 : zoom);
        }
    }

    /**
     * A subclass returns true to consume a tap, which stops onSingleTap. It receives raw screen
     * coordinates, while onSingleTap gets rotated ones.
     */
    protected boolean onTapHandled(int xPoint, int yPoint) {
        return false;
    }

    /**
     * Clamps a point to the map boundary.
     *
     * @param point the point to check
     * @return the point, moved inside the boundary if needed
     */
    public GeoPoint clampToBounds(GeoPoint point) {
        // Each coordinate is clamped on its own. With latitudes 10 to 20, a point at latitude 25
        // moves to 20, and its longitude is kept if it is inside the bounds. A new GeoPoint is
        // returned whenever bounds is set.
        if (bounds != null) {
            double newX = point.longitude;
            double newY = point.latitude;
            if (point.latitude < bounds.minLatitude) {
                newY = bounds.minLatitude;
            }
            if (point.latitude > bounds.maxLatitude) {
                newY = bounds.maxLatitude;
            }
            if (point.longitude < bounds.minLongitude) {
                newX = bounds.minLongitude;
            }
            if (point.longitude > bounds.maxLongitude) {
                newX = bounds.maxLongitude;
            }
            point = new GeoPoint(newY, newX);
        }
        return point;
    }

    /**
     * The comparisons are strict, so a point exactly on an edge counts as outside.
     */
    public boolean isInsideBounds(GeoPoint point) {
        return bounds == null || (point.latitude > bounds.minLatitude
                && point.latitude < bounds.maxLatitude && point.longitude > bounds.minLongitude
                && point.longitude < bounds.maxLongitude);
    }

    public void onScaleChanged(float scale) {
    }

    /**
     * downX and downY hold the previous event's rotated position and are updated on every pan
     * move. downPosition keeps the original touch-down point for tap checks.
     */
    private int downX, downY;
    private long downTime;
    private long lastTapTime;
    private int tapCount;

    /**
     * These hold the zoom, finger distance and angle at the start of a pinch. Each two-finger move
     * is measured against them.
     */
    private float initialZoom;

    private double initialPinchDistance;

    private double initialPinchAngle;

    private boolean rotating;

    /**
     * Set by a two-finger move and cleared on ACTION_UP. While it is set, single-finger moves do
     * not pan.
     */
    private boolean multiTouch;

    /**
     * Eases the map centre toward a target on the Handler's thread. It holds the view through a
     * WeakReference, and after the view has been collected, ticks do nothing.
     */
    private static class MoveAnimator extends Handler {

        /**
         * The target is copied when the move starts, so later changes to the caller's point do not
         * affect the animation.
         */
        private GeoPoint target;
        public boolean running = false;
        int stepCount = 0;
        private int unusedCount = 0;
        private double easing = 0.9;
        /**
         * The squared distance at the start of the move. Each tick measures its progress against
         * this value, which does not change during the move.
         */
        private double remainingDistance = 0;
        private WeakReference<MapView> mapView;

        MoveAnimator(MapView mapView) {
            this.mapView = new WeakReference<MapView>(mapView);
        }

        /**
         * easing is the share of the current centre kept at each tick, so 0.9 closes 10% of the
         * remaining gap every 10 ms. Other levels leave the value unchanged.
         */
        private void setEasing(int level) {
            switch (level) {
                case 0:
                    easing = 0.95;
                    break;
                case 1:
                    easing = 0.9;
                    break;
                case 2:
                    easing = 0.99;
                    break;
            }
        }

        public void start() {
            this.running = true;
            this.scheduleNext(0);
        }

        /**
         * Removes any queued tick before posting, so at most one tick is pending.
         */
        public void scheduleNext(long delay) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }

        /**
         * If the target equals the current centre, the squared distance is 0 and nothing starts.
         * Calling this again restarts the move from the current centre.
         */
        public void moveTo(GeoPoint point) {
            if (mapView.get() != null) {
                GeoPoint currentCenter = mapView.get().getMapViewPosition().getCenter();
                double distLatSquare = Math.pow((currentCenter.latitude - point.latitude), 2);
                double distLongSquare = Math.pow((currentCenter.longitude - point.longitude), 2);
                remainingDistance = distLatSquare + distLongSquare;
            }
            if (remainingDistance != 0) {
                this.target = new GeoPoint(point.latitude, point.longitude);
                stepCount = 0;
                setEasing(1);
                start();
            }
        }

        /**
         * Ticks still queued see running as false and do nothing. A pan calls this so the finger
         * takes over the centre.
         */
        public void stop() {
            this.running = false;
        }

        @Override
        public void handleMessage(Message msg) {
			MapView mathView = mapView.get();
            // Each tick sets the centre to 0.9 of the current centre plus 0.1 of the target. It
            // stops and snaps to the target once the squared distance falls below a millionth of
            // the starting one, which is about 0.9^66, or 66 ticks (roughly 0.66 s plus delivery
            // time).
            if (running && mathView != null) {
                GeoPoint currentCenter = mathView.getMapViewPosition().getCenter();
                GeoPoint newCenter = new GeoPoint(
                        currentCenter.latitude * easing + (1 - easing) * target.latitude,
                        currentCenter.longitude * easing + (1 - easing) * target.longitude);
                mathView.getMapViewPosition().setCenter(newCenter);
                running = true;
                double distLatSquare = Math.pow((newCenter.latitude - target.latitude), 2);
                double distLongSquare = Math.pow((newCenter.longitude - target.longitude), 2);
                double newDistance = distLatSquare + distLongSquare;

                if (newDistance / remainingDistance < 1e-6) {
                    running = false;
                    mathView.getMapViewPosition().setCenter(target);
                } else {
                    this.scheduleNext(10);
                }
            }
        }
    }

    /**
     * Used by zoomToPoints, and open to subclasses for animated recentering.
     */
    protected void setAnimationMoveMapTo(GeoPoint point) {
        moveAnimator.moveTo(point);
    }

    private boolean rotationReady;

    /**
     * Eases rotationAngle toward a target angle. The initial tick posted by the constructor does
     * nothing, because animating starts false.
     */
    static class RotationAnimator extends Handler {
        public int delay = 10;
        public boolean animating = false;
        private float targetAngle = 0;

        private WeakReference<MapView> mapView;

        RotationAnimator(MapView mapView) {
            mapView.rotationReady = true;
            this.mapView = new WeakReference<MapView>(mapView);
            scheduleNext(0);
        }

        /**
         * Replaces any target already set, so a new call redirects a running animation.
         */
        public void startRotation(float targetAngle) {
            this.targetAngle = targetAngle;
            animating = true;
            scheduleNext(0);
        }

        public void scheduleNext(long delay) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }


        /**
         * Each tick moves the angle 10% of the way to the target and notifies the view-changed
         * listener. The angle snaps to the target within 0.2 degrees. From 0 to 90 that takes 58
         * ticks, since 90 × 0.9^58 is below 0.2. Only the non-final ticks call refreshOverlays.
         */
        @Override
        public void handleMessage(Message message) {

            if (animating && mapView.get() != null) {
                MapView mathView = mapView.get();
                mathView.rotationAngle = mathView.rotationAngle * 0.9f
                        + targetAngle * 0.1f;
                mathView.getOverlayController()
                        .setAngle(mathView.rotationAngle);
                if (mathView.viewChangedListener != null) {
                    mathView.viewChangedListener.onViewChanged();

                }
                if (Math.abs(mathView.rotationAngle - targetAngle) < 0.2) {
                    mathView.rotationAngle = targetAngle;
                    mathView.getOverlayController()
                            .setAngle(mathView.rotationAngle);
                    animating = false;
                } else {
                    scheduleNext(delay);
                    mathView.refreshOverlays();
                }
            }
        }
    }

    /**
     * Shifts the current angle by 360 when needed, so the animation takes the shorter way round.
     * For example, from 170 to -170 the current angle becomes -190, and the animation turns 20
     * degrees instead of 340.
     */
    protected void setAnimatingToRotationAngle(float rotationAngle) {
        if (this.rotationAngle - rotationAngle > 180) {
            this.rotationAngle -= 360;
        } else if (this.rotationAngle - rotationAngle < -180) {
            this.rotationAngle += 360;
        }
        rotationAnimator.startRotation(rotationAngle);
    }

    /**
     * True while ZoomAnimator is moving toward targetZoom. It blocks tap detection, and it lets
     * zoomIn and zoomOut add to the pending target. A pinch move sets it false, which cancels the
     * animation.
     */
    private boolean zooming = false;

    /**
     * Animates to a target zoom level in small eased steps.
     */
    static class ZoomAnimator extends Handler {
        /**
         * The time in milliseconds between zoom ticks.
         */
        public int delay = 10;
        private WeakReference<MapView> mapView;
        private float targetZoom;

        ZoomAnimator(MapView mapView) {
            this.mapView = new WeakReference<MapView>(mapView);
        }

        float getTargetZoom() {
            return targetZoom;
        }

        /**
         * Clamps the target to the zoom controls' limits. If the clamped target already equals the
         * current level, it notifies zoomListener and starts nothing. If the view is gone, the
         * tick posted here does nothing.
         */
        void animateZoomTo(float zoom) {
            if (mapView.get() != null) {
                float maxZoom = mapView.get().getMapZoomControls()
                        .getZoomLevelMax();
                float minZoom = mapView.get().getMapZoomControls()
                        .getZoomLevelMin();
                // truncate limits
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                }
                if (zoom < minZoom) {
                    zoom = minZoom;
                }
                // return if no change
                if (zoom == mapView.get().getMapViewPosition().getZoomLevel()) {
                    targetZoom = zoom;
                    if (mapView.get().zoomListener != null) {
                        mapView.get().zoomListener.onZoomReached();
                    }
                    return;
                }
                mapView.get().zooming = true;
                targetZoom = zoom;
            }
            scheduleNext(0);
        }

        public void scheduleNext(long delay) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }

        /**
         * Each tick takes delta as 7% of the remaining gap, capped at ±0.05, and moves the zoom by
         * log2(1 + delta). With a gap of 2, the cap makes each step log2(1.05), about 0.07 levels.
         * The animation snaps to the target once |delta| is below 0.002, that is, when the gap is
         * under about 0.029.
         */
        @Override
        public void handleMessage(Message msg) {
            final float max = 0.05f;
            if (mapView.get() != null) {
                MapView mathView = mapView.get();
                if (mathView.zooming) {
                    float delta = (0.07f * (targetZoom - mathView
                            .getMapViewPosition().getZoomLevel()));
                    if (delta > max) {
                        delta = max;
                    }
                    if (delta < -max) {
                        delta = -max;
                    }
                    float newLevel = (float) (Math.log(1 + delta) / Math
                            .log(2));
                    if (Math.abs(delta) < 0.002) {
                        mathView.zooming = false;
                        mathView.getMapViewPosition().setZoomLevel(
                                targetZoom);
                        mathView.refreshOverlays();
                    } else {
                        mathView.getMapViewPosition().setZoomLevel(
                                newLevel
                                        + mathView.getMapViewPosition()
                                        .getZoomLevel());
                        mathView.refreshOverlays();
                        scheduleNext(delay);
                    }
                }
            }
        }
    }

    /**
     * Clamps to the same limits as animateZoomTo, which clamps again.
     */
    protected void setAnimationToZoom(float zoom) {
        if (zoom > getZoomLevelMax()) {
            zoom = getZoomLevelMax();
        } else if (zoom < getMapZoomControls().getZoomLevelMin()) {
            zoom = getMapZoomControls().getZoomLevelMin();

        }
        zoomAnimator.animateZoomTo(zoom);
    }

    /**
     * Stored in degrees and not normalised by pinch rotation or animation, so it can move outside
     * -180 to 180. getRotationAngle normalises it when read.
     */
    private float rotationAngle = 0;
    /**
     * Gates double-tap zoom, zoomIn and zoomOut, and pinch scaling. When it is false, a pinch
     * still rotates but keeps its starting zoom.
     */
    boolean doubleTapZoomEnabled = true;


    private float scaleFactor = 0;

    /**
     * A hook for subclasses. It is called about 195 ms after a tap that was not followed by a
     * second tap, with rotated coordinates, and only when onTapHandled returns false.
     */
    protected void onSingleTap(int xPoint, int yPoint) {
        return;
    }

    /**
     * Called on release after a touch held more than 500 ms that moved less than 20 px.
     */
    protected void onLongPress(int xPoint, int yPoint) {
        return;
    }

    /**
     * Called on every two-finger move while a pinch is rotating, after the angle and listener have
     * been updated.
     */
    protected void onRotate() {
        return;
    }


    /**
     * Called after each single-finger move has moved the centre, with rotated coordinates.
     */
    protected void onPan(int xPoint, int yPoint) {
        return;

    }

    /**
     * lastTapPosition holds the previous tap, so a second tap must land within 20 px of it to
     * count as a double tap.
     */
    private int[] downPosition = new int[2];
    private int[] lastTapPosition = new int[2];

    /**
     * Each call adds 0.7 levels. While a zoom is animating it adds to the target, so two quick
     * calls from 15 aim for 16.4 instead of 15.7.
     */
    protected void zoomIn() {
        if (doubleTapZoomEnabled) {
            if (zooming) {
                zoomAnimator.animateZoomTo(zoomAnimator
                        .getTargetZoom() + 0.7f);
            } else {
                zoomAnimator
                        .animateZoomTo(getMapViewPosition().getZoomLevel()
                                + 0.7f);
            }
        }
    }

    /**
     * The mirror of zoomIn, subtracting 0.7 levels, with the same build-up while zooming.
     */
    protected void zoomOut() {
        if (doubleTapZoomEnabled) {
            if (zooming) {
                zoomAnimator.animateZoomTo(zoomAnimator
                        .getTargetZoom() - 0.7f);
            } else {
                zoomAnimator
                        .animateZoomTo(getMapViewPosition().getZoomLevel()
                                - 0.7f);
            }
        }
    }

    /**
     * Set when one of several fingers lifts. The next two-finger move then takes a new baseline,
     * so the remaining or replaced finger does not make the zoom or angle jump.
     */
    private boolean pinchStarted = false;


    /**
     * Maximum zoom level for this view.
     *
     * @return maximum zoom level
     */
    float getZoomLevelMax() {
        return zoomControls.getZoomLevelMax();
    }

    /**
     * Implemented by callers that want to know when a requested zoom needs no animation.
     */
    interface OnZoomReachedListener {
        void onZoomReached();
    }

    /**
     * Notified on every rotation tick, on setRotationAngle, on each pinch-rotation move, and after
     * map loads when the map is rotated.
     */
    private OnViewChangedListener viewChangedListener = null;

    /**
     * Sets the callback that is notified when the view's rotation changes.
     *
     * @param listener any OnViewChangedListener
     */

    public void setViewChangedCallback(OnViewChangedListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.viewChangedListener = listener;
    }

    /**
     * A renderer interrupted in onDetachedFromWindow is replaced by a new one that is told to
     * rebuild. start is called on every attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached) {
            overlayController = new OverlayRenderer(this);
            overlayController.requestRebuild();
        }
        overlayController.start();
        detached = false;
    }


    /**
     * Set the bitmap that represents the map
     *
     * @param file the layer to show, or null to remove it
     */
    public void setJPGOverlay(Layer file) {
        // The container keeps only the latest layer, because it is cleared before each add.
        if (file != null) {
            if (jpgOverlayLayer == null) {
                jpgOverlayLayer = new OverlayContainer();
            }
            jpgOverlayLayer.getItems().clear();
            jpgOverlayLayer.getItems()
                    .add(file);
        }
        else
            jpgOverlayLayer = null;
    }

    /* Dynamic overlays */
    private final List<Overlay> dynamicOverlays;

    /**
     * @return the currently used list of dynamic overlays.
     */
    public List<Overlay> getDynamicOverlays() {
        return this.dynamicOverlays;
    }

    /**
     * @return the currently used JPG bitmap.
     */
    public Overlay getJPGOverlay() {
        return jpgOverlayLayer;
    }

    /**
     * @return the list of currently used map overlays.
     */
    public List<Overlay> getMapOverlays() {
        return this.mapOverlays;
    }

    /**
     * @return the MapViewPosition for this MapView.
     */
    public MapViewPosition getMapViewPosition() {
        return this.viewPosition;
    }

    /**
     * @return the MapZoomControls for this MapView.
     */
    public MapZoomControls getMapZoomControls() {
        return this.zoomControls;
    }

    /**
     * @return OverlayController for this MapView
     */
    public OverlayRenderer getOverlayController() {
        return this.overlayController;
    }

    /**
     * @return the currently used list of overlays.
     */

    public List<Overlay> getOverlays() {
        return this.overlays;
    }

    /**
     * @return the MapProjection for this MapView.
     */
    public MapProjection getProjection() {
        return this.projection;
    }

    /**
     * Removes the pan limit and the bounds check. The next OSM load without cached ways starts
     * collecting bounds again from nothing.
     */
    public void getRidOfMapBoundary() {
        bounds = null;
    }

    public boolean isDetached() {
        return detached;
    }

    /**
     * Returns the azimuth of the view in degrees (compass view)
     *
     * @return rotation angle in degrees, normalised to [-180, 180], 0 is up.
     */
    public float getRotationAngle() {

        // atan2 of sine and cosine wraps any angle into -180 to 180. For example, 190 is returned
        // as -170.
        return (float) Math.toDegrees(Math.atan2(
                Math.sin(Math.toRadians(rotationAngle)),
                Math.cos(Math.toRadians(rotationAngle))));
    }

    /**
     * Sets the rotation angle of the view in degrees.
     *
     * @param angle rotation angle in degrees
     */
    public void setRotationAngle(float angle) {
        // Stops any rotation animation, stores the normalised angle, passes it to the renderer,
        // redraws, and notifies the listener.
        rotationAngle = (float) Math.toDegrees(Math.atan2(
                Math.sin(Math.toRadians(angle)),
                Math.cos(Math.toRadians(angle))));
        rotationAnimator.animating = false;
        getOverlayController().setAngle(rotationAngle);
        refreshOverlays();
        if (viewChangedListener != null) {
            viewChangedListener.onViewChanged();
        }
    }

    /**
     * @param enable whether to show the built-in zoom controls.
     */
    public void setBuiltInZoomControls(boolean enable) {
        this.zoomControls.setShowZoomControls(enable);
    }

    /**
     * Sets a map file used as a background
     *
     * @param mapFile the map file (.json or OSM XML)
     */
    public void setMapFile(File mapFile) {
        {
            // Only ways are cleared here, so the styles from an earlier theme still apply. A name
            // containing ".json" anywhere is read as GeoJSON; anything else is read as OSM XML.
            try {
                ways.clear();
                InputStream in = new FileInputStream(mapFile);
                if (mapFile.getName().contains(".json")) {
                    loadJsonMap(in);
                } else {
                    loadOsmMap(in);
                }
                // Both loaders reset lastZoomStep, so this rebuilds unless the zoom is below 1.
                rebuildLayers();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the directory searched for icon images that are not bundled.
     *
     * @param path directory path
     */
    public void setOutsourcingPath(String path) {
        // A path that is not an existing directory turns off the outsourced icon search.
        outsourcingDir = new File(path);
        if (!outsourcingDir.isDirectory()) {
            outsourcingDir = null;
        }
    }

    /**
     * The renderer is created again on the next attach.
     */
    public void stopOverlayController() {
        overlayController.interrupt();
    }

    /**
     * Clears the list first, so calling this again does not add the containers twice.
     */
    public void initOverlays() {

        /* Add the way layer and the marker layer to the map overlays. */
        List<Overlay> mapOverlays = getMapOverlays();
        mapOverlays.clear();
        mapOverlays.add(overlayLayer);
        mapOverlays.add(markerLayer);

    }

    /**
     * Invalidates the view from the UI thread or posts an invalidate from
     * any other thread.
     */
    public void redraw() {
        // Android allows invalidate only on the UI thread. From other threads, postInvalidate
        // queues the same request.
        if (EnvironmentUtil.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Does nothing before layout. Otherwise it asks the renderer to redraw and then invalidates
     * the view.
     */
    public void refreshOverlays() {
        if (getWidth() > 0 && getHeight() > 0) {
            overlayController.requestRedraw();
            redraw();
        }
    }

    /** Called on every zoom change: the layers follow the styles' zoom levels. */
    protected void onZoomChanged(float zoom) {
        // rebuildLayers returns early unless the whole-number zoom has changed, so fractional
        // changes do not rebuild.
        rebuildLayers();
    }

    /**
     * Also removes the style objects and layers, but keeps cachedWays and iconCache. Resetting
     * lastZoomStep lets the rebuild clear the overlay layer when the zoom is at least 1.
     */
    public void resetWays() {
        renderThemes.clear();
        ways.clear();
        lastZoomStep = 0;
        rebuildLayers();
    }

    /**
     * Leaves the centre wherever the last tick placed it.
     */
    public void cancelMoveAnimation() {
        moveAnimator.stop();
    }

    /**
     * Loads a map file and an optional render theme file and shows the map.
     */
    public void loadMap(File mapFile, File themeFile) {
        // The theme is read first so that the map's ways find their rules. Clearing renderThemes
        // also drops the constructor's default style, so unknown tokens get new generated styles.
        // If the theme file is missing, this is logged and the map still loads.
        try {
            renderThemes.clear();
            if (themeFile != null) {
                readRenderTheme(new FileInputStream(themeFile));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            ways.clear();
            InputStream in = new FileInputStream(mapFile);
            if (mapFile.getName().contains(".json")) {
                loadJsonMap(in);
            } else {
                loadOsmMap(in);
            }
            rebuildLayers();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Lets a listener that depends on the angle update itself for the new map when the view is
        // rotated.
        if (rotationAngle != 0 && viewChangedListener != null) {
            viewChangedListener.onViewChanged();
        }
    }

    /**
     * Loads a map file and an optional render theme file as a dimmed
     * background map; the layers are built on the next rebuild.
     */
    public void loadBackgroundMap(File mapFile, File themeFile) {
        {
            // Loads a map as a dimmed background. The ways read are moved to cachedWays, and ways
            // becomes a new empty list. Nothing is rebuilt here; the loaders reset lastZoomStep,
            // so the next rebuild draws them.
            try {
                renderThemes.clear();
                if (themeFile != null) {

                    InputStream theme = new FileInputStream(themeFile);
                    readRenderTheme(theme);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                ways.clear();
                InputStream in = new FileInputStream(mapFile);
                if (mapFile.getName().contains(".json")) {
                    loadJsonMap(in);
                } else {
                    loadOsmMap(in);
                }
                cachedWays = ways;
                ways = new ArrayList<PathOverlay>();
                // This is set after loading, so this load itself resets bounds and fits the zoom.
                // Later foreground loads then keep those bounds and that zoom, until
                // clearCachedWays runs.
                usingCachedWays = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the map and its render theme from raw resources.
     *
     * @param mapId   raw resource id of the OSM map
     * @param themeId raw resource id of the render theme
     */
    public void loadFromRawResources(int mapId, int themeId) {
        // Clears styles and ways first, then reads the theme before the map, as loadMap does. The
        // streams come from raw resources, so the map is always parsed as OSM XML.
        resetWays();

        InputStream theme = getContext().getResources().openRawResource(themeId);
        readRenderTheme(theme);
        InputStream in = getContext().getResources().openRawResource(mapId);
        loadOsmMap(in);

        rebuildLayers();
        if (rotationAngle != 0 && viewChangedListener != null) {
            viewChangedListener.onViewChanged();
        }
    }

    /**
     * The background layers disappear only when the next rebuild runs.
     */
    public void clearCachedWays() {
        cachedWays.clear();
        usingCachedWays = false;
    }

    /**
     * Rebuilds only when the whole-number zoom changes: 14.2 to 14.9 does nothing, and 14.9 to
     * 15.0 rebuilds. A way is drawn when its style level is at or below the zoom and showRegion is
     * true. Closed ways become polygons and open ways polylines. Cached background ways are added
     * before the current ways.
     */
    protected void rebuildLayers() {
        float currentZoom = getMapViewPosition().getZoomLevel();
        if ((int) currentZoom - lastZoomStep == 0) {
            return;
        }
        lastZoomStep = (int) currentZoom;
        overlayItems.clear(); //Clear OverlayItemList
        if (usingCachedWays) {
            for (PathOverlay po : cachedWays) {
                if (!(po.getRenderStyle().level > getMapViewPosition().getZoomLevel())
                        && po.showRegion) {

                    GeoPath line = new GeoPath(po.getPoints());
                    List<GeoPath> lineCol = new ArrayList<GeoPath>();
                    lineCol.add(line);

                    if (po.isClosed()) {
                        // The paints are copied because styles are shared by many ways and lists.
                        // Dimming in place would also change the foreground ways and the next
                        // rebuild. With dimming, a channel of 200 becomes 160 and alpha 255
                        // becomes 85.
                        Paint fillPaint = new Paint(po.getRenderStyle().fillPaint);
                        Paint strokePaint = new Paint(po
                                .getRenderStyle().strokePaint);
                        if (dimmedRendering) {
                            fillPaint.setColor(darkenColor(
                                    fillPaint.getColor(), 0.2));
                            strokePaint.setColor(darkenColor(
                                    strokePaint.getColor(), 0.2));
                            fillPaint.setAlpha(fillPaint.getAlpha() / 3);
                            strokePaint.setAlpha(strokePaint.getAlpha() / 3);
                        }

                        overlayItems.add(new PolygonLayer(lineCol,
                                fillPaint, strokePaint));
                    } else {
                        Paint strokePaint = new Paint(po.getRenderStyle().strokePaint);
                        if (dimmedRendering) {
                            strokePaint.setColor(darkenColor(
                                    strokePaint.getColor(), 0.2));
                            strokePaint.setAlpha(strokePaint.getAlpha() / 3);
                        }
                        overlayItems
                                    .add(new PolylineLayer(line,
                                            strokePaint));
                    }
                }

            }
        }
        for (PathOverlay po : ways) {
            if (!(po.getRenderStyle().level > getMapViewPosition().getZoomLevel())
                    && po.showRegion) {
                GeoPath line = new GeoPath(po.getPoints());
                List<GeoPath> lineCol = new ArrayList<GeoPath>();
                lineCol.add(line);
                if (po.isClosed()) {
                    // Foreground ways use the shared style paints directly, so a change to a
                    // style's Paint shows up on every way that uses it.
                    overlayItems.add(new PolygonLayer(lineCol,
                            po.getRenderStyle().fillPaint, po.getRenderStyle().strokePaint));
                } else {
                    overlayItems
                                .add(new PolylineLayer(line,
                                        po.getRenderStyle().strokePaint));
                }
            }
        }
        // The marker layer is filled in this order: foreground labels, foreground icons, then
        // background labels and icons.
        markerLayer.getItems().clear();
        /* add labels */
        for (PathOverlay po : ways) {
            // A label is skipped when its style's textLevel is above the zoom or showLabel is
            // false. The check below also needs a non-empty label. It is placed at the way's
            // getEndX/getEndY point.
            if (po.getRenderStyle().textLevel > getMapViewPosition().getZoomLevel() || !po.showLabel) {
                continue;

            }
            if (po.showLabel
                    && po.label != null
                    && po.label.length() != 0) {
                ClusterOverlay cl = new ClusterOverlay(new GeoPoint(po.getEndX(),
                        po.getEndY()), po.label,
                        po.getRenderStyle().textFillPaint, po
                        .getRenderStyle().textStrokePaint);
                markerLayer.getItems()
                        .add(cl);
            }

        }
        /* add marker icons */
        for (PathOverlay po : ways) {
            // Icons use the style's level, not its textLevel, and ignore showRegion.
            if (po.icon != null
                    && !(po.getRenderStyle().level > getMapViewPosition().getZoomLevel())) {

                DrawableUtils cl = null;
                // Without iconCenter the icon is anchored at its bottom centre, and with it at its
                // centre.
                if (!po.iconCenter) {
                    cl = new DrawableUtils(
                            new GeoPoint(po.getEndX(), po.getEndY()),
                            DrawableUtils.boundCenterBottom(po.icon));
                } else {
                    cl = new DrawableUtils(
                            new GeoPoint(po.getEndX(), po.getEndY()),
                            DrawableUtils.boundCenter(po.icon));
                }
                markerLayer.getItems()
                        .add(cl);
            }
        }
        if (this.usingCachedWays) {
            for (PathOverlay po : cachedWays) {
                if (po.getRenderStyle().textLevel > getMapViewPosition().getZoomLevel() || !po.showLabel) {
                    continue;

                }
                if (po.showLabel
                        && po.label != null
                        && po.label.length() != 0) {
                    Paint fillPaint = new Paint(po.getRenderStyle().textFillPaint);
                    Paint strokePaint = new Paint(po
                            .getRenderStyle().textStrokePaint);
                    if (dimmedRendering) {
                        // Background labels keep two thirds of their alpha; 255 becomes 170.
                        fillPaint.setAlpha(fillPaint.getAlpha() * 2 / 3);
                        strokePaint.setAlpha(strokePaint.getAlpha() * 2 / 3);
                    }

                    ClusterOverlay cl = new ClusterOverlay(new GeoPoint(po.getEndX(),
                            po.getEndY()), po.label,
                            fillPaint, strokePaint);
                    markerLayer
                            .getItems()
                            .add(cl);
                }

            }
            /* add marker icons */
            for (PathOverlay po : cachedWays) {
                if (po.icon != null && !(po.getRenderStyle().level > getMapViewPosition().getZoomLevel())) {

                    DrawableUtils cl = null;
                    if (!po.iconCenter) {
                        cl = new DrawableUtils(
                                new GeoPoint(po.getEndX(), po.getEndY()),
                                DrawableUtils.boundCenterBottom(po.icon));
                        if (dimmedRendering) {
                            // Dimmed background icons are drawn at alpha 128.
                            cl.setAlpha(128);
                        }
                    } else {
                        cl = new DrawableUtils(new GeoPoint(
                                po.getEndX(), po.getEndY()),
                                DrawableUtils.boundCenter(po.icon));
                        if (dimmedRendering) {
                            cl.setAlpha(128);
                        }
                    }
                    markerLayer
                            .getItems()
                            .add(cl);
                }
            }

        }
        // Requests a new frame so the rebuilt layers are drawn.
        refreshOverlays();
    }

    /**
     * The renderer is interrupted, and detached tells onAttachedToWindow to build a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopOverlayController();
        detached = true;
    }

    /**
     * Draws the rendered overlays and then the dynamic overlays.
     *
     * @param canvas the canvas to draw on.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // The renderer's layers are drawn first, then every dynamic overlay with the box, zoom
        // level, half view size and angle taken before drawing. save and restore keep any canvas
        // changes made by overlays from carrying over.
        canvas.save();
        // store map's projection area, before any canvas manipulation
        MapPosition mapPosition = getMapViewPosition().getMapPosition();
        BoundingBox boundingBox = getMapViewPosition().getBoundingBox();
        overlayController.draw(canvas);

        float rotationRad = rotationAngle;
        float mapScaleFactor = mapPosition.zoomLevel;
        float alpha = 1;

        if (dynamicOverlays != null) {
            int width = getWidth();
            int height = getHeight();
            int halfW = width / 2;
            int halfH = height / 2;
            for (Overlay overlay : dynamicOverlays) {
                overlay.draw(boundingBox, mapScaleFactor, canvas, alpha, halfW, halfH, rotationRad);
            }
        }
        canvas.restore();
    }

    /**
     * Where to place the view
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the zoom controls are positioned, because they are the only child.
        this.zoomControls.onLayout(changed, l, t, r, b);
    }

    /**
     * Spec for the view
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The controls are measured with at most the offered size. The view takes the full offered
        // size, or the controls' size if that is larger.
        this.zoomControls.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.AT_MOST));

        setMeasuredDimension(
                Math.max(MeasureSpec.getSize(widthMeasureSpec), this.zoomControls.getMeasuredWidth()),
                Math.max(MeasureSpec.getSize(heightMeasureSpec), this.zoomControls.getMeasuredHeight()));
    }

    /**
     * Updates the map margins and the overlay renderer when the view size
     * changes.
     */
    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes are ignored. This does not call fitZoomToBounds, so an OSM map loaded before
        // layout is not fitted when the size arrives.
        if (w > 0 && h > 0) {
            mapTop = padding;
            mapBottom = h - padding;
            overlayController.requestRebuild();
            refreshOverlays();
        }
    }

    /**
     * Handles taps, long presses, panning, pinch zoom and rotation.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // actualPoint is the touch in the unrotated frame and is used for taps, long presses and
        // panning. touchPoint is the raw position, used for pinch geometry and onTapHandled. Every
        // event is consumed.
        int[] actualPoint = rotateScreenPoint(event.getX(), event.getY());
        int[] touchPoint = new int[2];
        touchPoint[0] = (int) event.getX();
        touchPoint[1] = (int) event.getY();
        int[] touchPoint2 = new int[2];
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
            downX = actualPoint[0];
            downY = actualPoint[1];
            downPosition[0] = actualPoint[0];
            downPosition[1] = actualPoint[1];
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
                && event.getPointerCount() > 1) {
            touchPoint2 = rotateScreenPoint(event.getX(1), event.getY(1));
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            long duration = event.getEventTime() - downTime;
            // A tap is a release within 200 ms of touch-down, moved less than 20 px, while no zoom
            // animation runs. A release between 200 and 500 ms is neither a tap nor a long press.
            if (duration < 200 && Math.abs(actualPoint[0] - downPosition[0]) < 20
                    && Math.abs(actualPoint[1] - downPosition[1]) < 20 && !zooming) {

                // A gap of more than 350 ms since the last tap restarts the count.
                if (event.getEventTime() - lastTapTime > 350) {
                    tapCount = 0;
                }
                tapCount++;
                lastTapTime = event.getEventTime();
                // When the double tap fires, the count is reset, so the pending single-tap check
                // does nothing.
                if (tapCount >= 2 && Math.abs(actualPoint[0] - lastTapPosition[0]) < 20 && Math.abs(actualPoint[1] - lastTapPosition[1]) < 20) {
                    zoomIn();
                    tapCount = 0;
                }
                lastTapPosition[0] = actualPoint[0];
                lastTapPosition[1] = actualPoint[1];
                final int x = actualPoint[0];
                final int y = actualPoint[1];
                final int clickx = touchPoint[0];
                final int clicky = touchPoint[1];
                // wait briefly so that a second tap can turn this into a double tap
                Handler handler = new Handler();
                // The check runs 195 ms after the tap and resets the count when it fires. A second
                // tap at 150 ms zooms in. A second tap at 250 ms comes after the reset, so it is
                // counted as a new single tap.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (tapCount == 1) {
                            tapCount = 0;

                            if (!onTapHandled(clickx, clicky)) {
                                onSingleTap(x, y);
                            }
                        }
                    }
                }, 195);
            } else if (duration > 500 && Math.abs(actualPoint[0] - downPosition[0]) < 20
                    && Math.abs(actualPoint[1] - downPosition[1]) < 20) {
                // The long press is reported on release, not while the finger is still held.
                onLongPress(actualPoint[0], actualPoint[1]);
            }
            if (multiTouch) {
                multiTouch = false;
            }
            rotating = false;
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // This re-baselines the pinch on the next two-finger move.
            pinchStarted = true;
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // A single finger pans only if no pinch happened during this gesture.
            if (event.getPointerCount() == 1) {
                if (!multiTouch) {
                    int centerX = getWidth() / 2;
                    int centerY = getHeight() / 2;
                    // The move since the last event, in the unrotated frame, shifts the centre the
                    // other way, so the map follows the finger. The new centre is clamped to
                    // bounds.
                    int moveX = actualPoint[0] - downX;
                    int moveY = actualPoint[1] - downY;
                    int newCenterX = centerX - moveX;
                    int newCenterY = centerY - moveY;
                    moveAnimator.stop();
                    GeoPoint newCenter = clampToBounds(getProjection().fromPixels(
                            newCenterX, newCenterY));
                    getMapViewPosition().setCenter(newCenter);
                    // Updating the reference point makes each move incremental. Without it, each
                    // pan would add the whole movement since touch-down again.
                    downX = actualPoint[0];
                    downY = actualPoint[1];
                    onPan(actualPoint[0], actualPoint[1]);

                }
            } else {
                // The distance and angle are computed from the raw positions of pointers 0 and 1.
                multiTouch = true;
                touchPoint2[0] = (int) event.getX(1);
                touchPoint2[1] = (int) event.getY(1);
                double touchPoint2Raw = Math.pow((touchPoint[0] - touchPoint2[0])
                        * (touchPoint[0] - touchPoint2[0])
                        + (touchPoint[1] - touchPoint2[1])
                        * (touchPoint[1] - touchPoint2[1]), 0.5);
                double touchPoint2Angle = Math.atan2(touchPoint[1] - touchPoint2[1], touchPoint[0]
                        - touchPoint2[0]);
                // The baseline is taken on the first two-finger move, or after a finger lifts.
                // Subtracting the current angle makes rotation continue from where it was: at 30
                // degrees with fingers at 0 rad, a later finger angle of 0.1 rad gives about 35.7
                // degrees.
                if (pinchStarted || initialPinchDistance == 0) {
                    initialPinchDistance = touchPoint2Raw;
                    initialZoom = getMapViewPosition().getZoomLevel();
                    initialPinchAngle = touchPoint2Angle
                            - ((rotationAngle / 180.0f) * Math.PI);
                    pinchStarted = false;
                    needsRecompute = true;
                    rotating = true;

                }
                // rotating stays true from the baseline until ACTION_UP, so every pinch both
                // rotates and scales.
                if (rotating) {
                    rotationAnimator.animating = false;
                    rotationAngle = (float) Math.toDegrees(touchPoint2Angle - initialPinchAngle);

                    overlayController.setAngle(
                            rotationAngle);
                    if (viewChangedListener != null) {
                        viewChangedListener.onViewChanged();
                    }
                    onRotate();
                }
                float newLevel = 0;
                double ratio = 1;
                // When the level is already outside the limits, the ratio stays 1 and the zoom
                // goes back to the pinch's starting level.
                if (getMapViewPosition().getZoomLevel() > getZoomLevelMax()
                        || getMapViewPosition().getZoomLevel() < getMapZoomControls()
                        .getZoomLevelMin()) {
                    // outside the zoom limits the pinch does not scale
                } else {
                    if (doubleTapZoomEnabled) {
                        // Setting zooming to false below cancels any running zoom animation,
                        // because its ticks check that flag.
                        ratio = (float) (touchPoint2Raw / initialPinchDistance);
                    }
                    zooming = false;
                }
                // The zoom changes by log2 of the distance ratio: fingers twice as far apart add
                // one level, and half as far remove one.
                newLevel = (float) (Math.log(ratio) / Math.log(2));
                getMapViewPosition().setZoomLevel(newLevel
                        + initialZoom);
                refreshOverlays();

            }

        }

        return true;
    }

    /**
     * Darkens a single colour channel by the given ratio.
     */
    private static int darkenChannel(int channel, double ratio) {
        // Gives channel × (1 − ratio), truncated and never below 0. For example, 255 with ratio
        // 0.2 gives 204.
        return (int) Math.max(channel - (channel * ratio), 0);
    }

}
