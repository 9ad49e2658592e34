/*
 * Shows one floor of an indoor map from a MapEngine and draws the located user, a route line and
 * optional region shading over it. It also turns taps and long presses into region callbacks.
 * selectFloor loads either a vector map with the render.xml beside it or a downsampled JPG image,
 * and clears per-floor markers before each load. A RefreshHandler loop polls the engine every 20
 * ms (100 ms on a single-core device), moves the locator marker and, according to the mode bit
 * flags, recenters or rotates the map or switches floors. setSAILSEngine has to run first, since
 * it also stores the display density the offsets are measured in.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.CircleOverlay;
import com.fenrovia.engine.overlay.DrawableUtils;
import com.fenrovia.engine.overlay.GeoPath;
import com.fenrovia.engine.overlay.PolygonLayer;
import com.fenrovia.engine.overlay.JpgOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.PolylineLayer;
import com.fenrovia.engine.overlay.ScreenScale;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class SailsMapView extends MapView implements Serializable{

	
	
    /**
     * 导航模式：none，无任何效果
     *
     */
    public static int modeNone = 0;                     //0
    /**
     * 导航模式：locked，定位中心
     *
     */
    public static int modeCenterLock = 1;               //1
    /**
     * 导航模式：heading，跟随航向
     *
     */
    public static int modeFollowHeading = 2;            //2
    /**
     * 导航模式：自动切换到定位所在楼层
     *
     */
    public static int modeAutoFloor = 4;                //4
    /**
     * 导航模式：绑死模式
     */
    public static int modeLocked = 8;
    
    /**
     * Format the engine reports for a floor; VOID makes selectFloor return false without touching
     * the current floor.
     */
    public enum FloorFileType {
    	Vector,
    	JPG,
    	VOID
    }
    
    public interface FeedPathListener {
    	
    }
    
    /**
     * Bitmask of the mode flags above; starts at 0, the same as modeNone.
     */
    private int mode;
    
    private DrawableUtils goalMarker;
    private CircleOverlay locatorArrow;
    private MarkerEvent markerManager = new MarkerEvent(this);
    private RouteNavigator routingManager = null;
    private PinMarkerManager pinMarkerManager = new PinMarkerManager(this);
    
    MapEngine sailsEngine = null;
    /**
     * Placed at (0, 0) until the refresh loop moves it to the first usable fix.
     */
    private Marker locatorMarker = new  Marker(new GeoPoint(0, 0), null);
    private Bitmap locatorIcon = null;
    private Bitmap locatorIconMoving = null;
    /**
     * Holds the locator marker and its accuracy circle; added to and removed from the dynamic
     * overlays as the located floor matches or differs from the shown floor.
     */
    private OverlayContainer locatorOverlays = new OverlayContainer();
    private OverlayContainer goalOverlays = new OverlayContainer();
    private OverlayContainer pathOverlays = new OverlayContainer();
    private List<MapEngine.RoutePoint> routePoints = new ArrayList<MapEngine.RoutePoint>();
    private Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint locatorPaint;
    /**
     * Reused for every JPG floor; its bitmap is recycled before the next image is set.
     */
    public JpgOverlay jpgOverlay = new JpgOverlay(null);
    private PolylineLayer pathOverlay;
    private boolean useEngineHeading = false;
    /**
     * The floor drawn undimmed; every other floor selected is drawn with dimmedRendering on.
     */
    private String baseFloorName = "1";
    /**
     * Fraction of the view height by which applyNavigationOffset shifts the map center toward the
     * heading in centered heading-follow mode.
     */
    private double navigationYOffsetRatio = .28;
    
    OnMoveListener onMoveListener = null;
    OnModeChangedListener onModeChangedListener = null;
    OnZoomChangedListener onZoomChangedListener = null;
    OnRegionClickListener onRegionClickListener = null;
    OnRegionLongClickListener onRegionLongClickListener = null;
    OnClickNothingListener onClickNothingListener = null;
    OnFloorChangedListener onFloorChangedListener = null;
    OnMapClickListener onMapClickListener = null;
    
    private String currentFloor = "";
    private int maxFloorCount = Integer.MAX_VALUE;
    /**
     * Set by requestJpgReload so the next selectFloor treats the floor as JPG whatever format the
     * engine reports; cleared in the JPG branch.
     */
    private boolean forceJpgFloor = false;
    FeedPathListener feedPathListener = null;
    /**
     * Created during field initialisation, so the handler's implicit Handler() constructor binds
     * it to the looper of the thread that builds the view.
     */
    private RefreshHandler refreshHandler = new RefreshHandler(SailsMapView.this);
    /**
     * Saved by pauseNavigation and read back by resumeNavigation.
     */
    private boolean locatorWasActive = false;
    private boolean routingWasActive = false;
    final Context context;
    
    @Override
    public void onZoomChanged(float curZoom) {
    	super.onZoomChanged(curZoom);
    	if(this.onZoomChangedListener != null)
    		this.onZoomChangedListener.onZoomChanged(curZoom);
    	
    	// Only when centered and following heading: the map is recentered at the new zoom, because
    	// the navigation offset is measured in screen pixels and so covers a different ground
    	// distance after each zoom change.
    	if ((mode & modeCenterLock) == modeCenterLock && (mode & modeFollowHeading) == modeFollowHeading && sailsEngine != null && sailsEngine.isLocationReady()) {
    		double longitude = sailsEngine.getSnappedLongitude();
    		double latitude = sailsEngine.getSnappedLatitude();
			if (!(Double.isNaN(latitude) || Double.isNaN(longitude))) {
				// A position outside the map bounds leaves the map where it is.
				if (isInsideBounds(new GeoPoint(latitude, longitude))) {
					GeoPoint mapPoint = new GeoPoint(latitude, longitude);
					double targetMapBearing = sailsEngine.getTargetBearing();
					setAnimationMoveMapTo(applyNavigationOffset(mapPoint, targetMapBearing));
					// The rotation is the negated bearing, e.g. 90 becomes -90, the same sign rule
					// the refresh loop uses.
					setAnimatingToRotationAngle((float) -1 * (float) (targetMapBearing));
				}
			}
    	}
    }

    public SailsMapView(Context context) {
        this(context, null);
    }

    public SailsMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        // Route lines go into the regular overlays, while the locator and goal containers go into
        // the dynamic overlays that the refresh loop and floor changes add and remove.
        getOverlays().add(pathOverlays);
        getDynamicOverlays().add(locatorOverlays);
        getDynamicOverlays().add(goalOverlays);
        setJPGOverlay(jpgOverlay);
        jpgOverlay.mapView = this;

        //setLocatorPaints
        locatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        locatorPaint.setStyle(Paint.Style.FILL);
        // Default accuracy-circle paint, a filled light blue with alpha 40 of 255; setLocatorIcons
        // can replace it.
        locatorPaint.setColor(Color.rgb(53, 179, 229));
        locatorPaint.setAlpha(40);
        locatorPaint.setStrokeWidth(5f);
        locatorPaint.setStrokeJoin(Paint.Join.ROUND);
        if ("mainflavor".equals("partnerflavor")) {
        	useEngineHeading  = true;
        }
        
        // Reaching a zoom target asks the refresh loop to recenter on its next tick, so the
        // locator offset matches the new scale.
        this.zoomListener = new MapView.OnZoomReachedListener() {

			@Override
			public void onZoomReached() {
				requestRefresh();
			}
        	
        };
    }
    
    /**
     * Starting at 1, the sample size doubles while half the height and half the width, each
     * divided by it, both stay above the request, giving a power of two. Example: a 2000 x 3000
     * image with reqWidth 384 and reqHeight 512 has halves 1000 x 1500; 1500 > 512 and 1000 > 384
     * give 2, 750 and 500 give 4, then 375 fails, so 4 is returned and the image decodes at 500 x
     * 750. An image already within the request returns 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    /**
     * Decodes a raw resource at full size (sample 1); the stream is closed afterward and a failure
     * to close is ignored.
     */
    private Bitmap decodeRawResource(Context context, int resId){
		InputStream iconInputStream = context.getResources().openRawResource(resId);
		Bitmap icon = BitmapFactory.decodeStream(iconInputStream,null,sampleOptions(1));
		try {
			iconInputStream.close();
		} catch (java.io.IOException e) {
		}
		return icon;
    }
    
    /**
     * Scales to a square of baseDp density-independent pixels rounded to the nearest pixel,
     * ignoring the source aspect ratio; e.g. baseDp 25 at density 1.5 gives (int)(37.5 + 0.5) = 38
     * px. Without resources the density stays 1.
     */
    private Bitmap scaleBitmap(Bitmap origin, int baseDp) {
    	float displayDensity = 1;
		if (this.getResources() != null) {
			displayDensity = this.getResources().getDisplayMetrics().density;
		}
		
		int newSize = (int) (baseDp * displayDensity + 0.5f);
		origin = Bitmap.createScaledBitmap(origin, newSize, newSize, true);
		return origin;
    }
    
    /**
     * Reads the size first so the full-size image is never allocated; selectFloor calls it with
     * 384 x 512.
     */
    static Bitmap decodeSampledFile(File path, int reqWidth, int reqHeight) {
    	// First decode with inJustDecodeBounds=true to check dimensions
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path.getPath(), options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path.getPath(), options);
    }
    
    private BitmapFactory.Options sampleOptions(int sampleSize){
    	BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize=sampleSize;
		return opts;
    }
    
    /**
     * Shifts the point in screen pixels by navigationYOffsetRatio of the view height divided by
     * the density. Heading 0 moves it up (smaller y) and heading 90 moves it right (larger x).
     * Example: height 1920, density 3, ratio 0.28 gives 640 * 0.28 = 179.2, so y drops by about
     * 179. The int fields truncate the shift. Outside centered heading-follow mode the point is
     * returned unchanged.
     */
    private GeoPoint applyNavigationOffset(GeoPoint targetPoint, double heading) {
    	if ((mode & modeCenterLock) == modeCenterLock && (mode & modeFollowHeading) == modeFollowHeading) {
    		Point mapPixel = getProjection().toPixels(targetPoint, null);
			mapPixel.y += (-getHeight() / ScreenScale.scale * navigationYOffsetRatio * Math.cos(Math.toRadians(-heading)));
			mapPixel.x += (-getHeight() / ScreenScale.scale * navigationYOffsetRatio * Math.sin(Math.toRadians(-heading)));
			targetPoint = getProjection().fromPixels(mapPixel.x, mapPixel.y);
    	}
    	return targetPoint;
    }
    
    /**
     * Loads a background map from the engine's vector file for the name "-20" and the render.xml
     * in the same folder, only while cached ways are not in use; selectFloor calls it first every
     * time.
     */
    private void loadRenderSettings() {
    	if (!this.usingCachedWays) {
    		File vectorFileInfo = sailsEngine.getVectorFile("-20");
    		if (vectorFileInfo != null) {
    			File renderFileInfo = new File(vectorFileInfo.getParentFile(), "render.xml");
    			if (renderFileInfo.exists()) {
    				loadBackgroundMap(vectorFileInfo, renderFileInfo);
    			}
    		}
    	}
    } 
    
    public void setOnMoveListener(OnMoveListener listener) {
    	this.onMoveListener = listener;
    }
    
    public void setOnModeChangedListener(OnModeChangedListener listener) {
    	this.onModeChangedListener = listener;
    }
    
    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
    	this.onZoomChangedListener = listener;
    }
    
    public void setOnRegionClickListener(OnRegionClickListener listener) {
    	this.onRegionClickListener = listener;
    }
    
    public void setOnRegionLongClickListener(OnRegionLongClickListener listener) {
    	this.onRegionLongClickListener = listener;
    }
    
    public void setOnClickNothingListener(OnClickNothingListener listener) {
    	this.onClickNothingListener = listener;
    }
    
    public void setOnFloorChangedListener(OnFloorChangedListener listener) {
    	this.onFloorChangedListener = listener;
    }
    
    public void setOnMapClickListener(OnMapClickListener listener) {
    	this.onMapClickListener = listener;
    }
    
    /** Shows the points as the route line. */
    public void setPathPoints(List<GeoPoint> points) {
    	// pathOverlay is created lazily by setFeedPathListCallBack, which also clears any earlier
    	// route line from pathOverlays.
    	if (pathOverlay == null)
    		setFeedPathListCallBack(null);
    	pathOverlay.setPolyline(new GeoPath(points));
    	refreshOverlays();
    }
    
    public boolean isCenterLocked() {
    	return (mode & modeCenterLock) != 0;
    }
    
    /**
     * Returns true only when a vector or JPG map for floorName was loaded. onFloorLeave, the new
     * currentFloor, cleared markers and the center-lock change all happen before the files are
     * checked. A false return after that point therefore still leaves the new floor name in place
     * with an empty map.
     */
    public boolean selectFloor(String floorName) {
    	if (sailsEngine != null) {
    		loadRenderSettings();
    		FloorFileType floorFileType;
    		if (forceJpgFloor) {
    			floorFileType = FloorFileType.JPG;
    		} else {
    			floorFileType = sailsEngine.getFloorFormat(floorName);
    		}
        	if (floorFileType != FloorFileType.VOID) {
        		boolean floorChanged = true;
        		
        		// Reselecting the same floor still reloads it and fires leave and enter, but keeps
        		// any running move animation.
        		if (this.currentFloor.equals(floorName))
					floorChanged = false;
        		
        		if (floorChanged) {
    				cancelMoveAnimation();
    			}
        		
				// No leave callback on the very first selection, while currentFloor is still
				// empty.
				if (onFloorChangedListener != null && !currentFloor.equals(""))
					onFloorChangedListener.onFloorLeave(currentFloor);
        		
    			currentFloor = floorName;
    			
    			if (currentFloor.equals(this.baseFloorName)) {
    		    	this.dimmedRendering = false;
    		    } else {
    		    	this.dimmedRendering = true;
    		    }
    			
    			// Markers and pins belong to one floor and are dropped on every switch.
    			this.markerManager.clear();
    			this.pinMarkerManager.clear();
    			
    			// The locator container is kept only on the floor the engine locates the user on;
    			// browsing any other floor turns center lock off and notifies the mode listener.
    			if (sailsEngine.getCurrentFloorName().equals(currentFloor)) {
    				if (!this.getDynamicOverlays().contains(this.locatorOverlays)) {
    					this.getDynamicOverlays().add(this.locatorOverlays);
    				}
    			} else {
				    this.setCenterLock(false);
    			}
    			

	    		// Old ways and image are cleared before loading, so a failed load leaves no map
	    		// from the previous floor.
	    		this.resetWays();
    			this.setJPGOverlay(null);
    			this.refreshOverlays();
    			
				if (floorFileType == FloorFileType.Vector) {
					File vectorFile = sailsEngine.getVectorFile(floorName);
					if (vectorFile != null) {
						File renderSettingFile = new File(vectorFile.getParentFile(), "render.xml");
						if (renderSettingFile.exists()) {
							loadMap(vectorFile, renderSettingFile);
							this.setJPGOverlay(null);
							if (onFloorChangedListener != null)
								onFloorChangedListener.onFloorEnter(currentFloor);
							return true;
						}
					}
				} else if (floorFileType == FloorFileType.JPG) {
					// forceJpgFloor is consumed here even if the image file turns out to be
					// missing.
					forceJpgFloor = false;
					File imageFile = sailsEngine.getImageFile(floorName);
					if (imageFile != null) {
						if (this.jpgOverlay.hasBitmap()) {
							jpgOverlay.recycle();
						}
						// The image is downsampled toward 384 x 512 before display. The zoom range
						// is fixed at 14 to 22, and the view starts at zoom 15 on the image
						// center, unrotated.
						Bitmap tempBm = decodeSampledFile(imageFile, 384, 512);
						jpgOverlay.setBitmap(tempBm);
						this.setJPGOverlay(jpgOverlay);
						this.getRidOfMapBoundary();
						this.getMapZoomControls().setZoomLevelMin(14.0F);
						this.getMapZoomControls().setZoomLevelMax(22.0F);
						this.resetWays();
						this.rebuildLayers();
						
						this.getMapViewPosition().setMapPosition(new MapPosition(this.jpgOverlay.getCenter(), 15.0F));
						
						this.setRotationAngle(0);
						if (onFloorChangedListener != null)
							onFloorChangedListener.onFloorEnter(currentFloor);
						return true;
					}
				}
        	} 
    	}
    	return false;
    }
 
	@Override
    public void fitZoomToBounds() {
    	super.fitZoomToBounds();
    }
    
	@Override
	protected void onPan(int deltaX, int deltaY) {
		super.onPan(deltaX, deltaY);
		if ((mode & modeLocked) != modeLocked) {
			mode = mode & ~modeCenterLock;
			mode = mode & ~modeFollowHeading;
			if (this.onModeChangedListener != null) {
				this.onModeChangedListener.onModeChanged(mode);
			}
		}
		if (this.onMoveListener != null ) {
			onMoveListener.onMove(deltaX, deltaY);
		}
	}
	
	@Override
	protected boolean onTapHandled(int x, int y) {
		if (this.onMapClickListener != null) {
			return this.onMapClickListener.onMapClick(x, y);
		} else if (this.getPinMarkerManager().onPinClickListener != null) {
			MarkerEvent.Pin selectedMarker = this.getPinMarkerManager().findPinAt(x, y);
			if (selectedMarker != null) {
				this.getPinMarkerManager().onPinClickListener.onPinClick(selectedMarker);
			}
		}
		return false;
	}
	
	@Override
	protected void onSingleTap(int mapX, int mapY) {
		if (sailsEngine != null) {
			this.getPinMarkerManager().handleTap(mapX, mapY, sailsEngine);
			if (this.onRegionClickListener != null || this.onClickNothingListener != null) {
				List<Station> fences = sailsEngine.getBuildingsOnFloor(currentFloor);
				List<Station> activeFences = new ArrayList<Station>();
				if (fences != null) {
					GeoPoint tapPos = this.getProjection().fromPixels(mapX, mapY);
					for (Station fence : fences) {
						if (fence.containsPoint(tapPos.longitude, tapPos.latitude)) {
							// A null status counts as a clickable region.
							if (fence.status == null || 
									!(fence.status.equals("boundary") ||
											fence.status.equals("freedom") ||
											fence.status.equals("plaza") ||
											fence.status.equals("lock") ||
											fence.status.equals("parking"))) {
								activeFences.add(fence);
							}
						}
					}
					if (activeFences.size() > 0) {
						Collections.sort(activeFences, new Station.StationComparator());
						if (this.onRegionClickListener != null) {
							this.onRegionClickListener.onRegionClick(activeFences);
						}
					} else {
						if (this.onClickNothingListener != null) {
							this.onClickNothingListener.onClickNothing();
						}
					}
				}
			}			
		}
	}

	/** The regions of the floor shown, shaded once highlightRegions has been called. */
	private OverlayContainer regionOverlays = null;
	/** The floor whose regions regionOverlays holds, so they are built again only on a new floor. */
	private String regionFloor = null;

	/** Shades the regions of the floor shown, and of each floor shown after it, under the route. */
	public void highlightRegions() {
		// Each call inserts a new container directly before pathOverlays in the overlay list;
		// refreshOverlays then fills it for the current floor.
		regionOverlays = new OverlayContainer();
		getOverlays().add(getOverlays().indexOf(pathOverlays), regionOverlays);
		refreshOverlays();
	}

	@Override
	public void refreshOverlays() {
		// regions stays null, and nothing is rebuilt, until highlightRegions has run or while the
		// floor shown is the one already shaded. A refresh after a floor change is what rebuilds
		// the polygons.
		List<Station> regions = regionOverlays == null || sailsEngine == null || currentFloor.equals(regionFloor)
				? null : sailsEngine.getBuildingsOnFloor(currentFloor);
		if (regions != null) {
			regionFloor = currentFloor;
			List<GeoPath> shapes = new ArrayList<GeoPath>();
			for (Station region : regions) {
				List<GeoPoint> corners = new ArrayList<GeoPoint>();
				// Each region's route points become polygon corners, latitude first as GeoPoint
				// takes it.
				for (MapEngine.RoutePoint p : region.points)
					corners.add(new GeoPoint(p.lat, p.lon));
				shapes.add(new GeoPath(corners));
			}
			Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			fill.setColor(0x402196F3);
			Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
			outline.setStyle(Paint.Style.STROKE);
			outline.setColor(0xFF1565C0);
			// The container then holds a single PolygonLayer with every region of the floor,
			// replacing the previous floor's layer.
			regionOverlays.getItems().clear();
			regionOverlays.getItems().add(new PolygonLayer(shapes, fill, outline));
		}
		super.refreshOverlays();
	}

	@Override
	protected void onLongPress(int mapX, int mapY) {
		super.onLongPress(mapX, mapY);
		if (sailsEngine != null) {
			if (this.onRegionLongClickListener != null) {
				List<Station> fences = sailsEngine.getBuildingsOnFloor(currentFloor);
				List<Station> activeFences = new ArrayList<Station>();
				if (fences != null) {
					GeoPoint tapPos = this.getProjection().fromPixels(mapX, mapY);
					for (Station fence : fences) {
						if (fence.containsPoint(tapPos.longitude, tapPos.latitude)) {
							activeFences.add(fence);
						}
					}
					if (activeFences.size() > 0) {
						Collections.sort(activeFences, new Station.StationComparator());
						this.onRegionLongClickListener.onRegionLongClick(activeFences);
					}
				}
			}			
		}
	}

	@Override
	protected void onRotate() {
		if ((mode & modeLocked) != modeLocked) {
			mode = mode & ~modeFollowHeading;
			if (this.onModeChangedListener != null) {
				this.onModeChangedListener.onModeChanged(mode);
			}
		}
	}
	
	@Override
	public void zoomIn() {
		// 300 ms after the zoom step a recenter is requested, which makes the next refresh tick
		// recompute the offset position at the new zoom; new Handler() posts on the calling
		// thread's looper.
		super.zoomIn();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshHandler.requestCenterNow();
			}
			
		}, 300L);
	}

	public String getCurrentBrowseFloorName() {
		// null rather than an empty string when no floor has been selected yet.
		if (!currentFloor.equals("")) {
			return currentFloor;
		} else {
			return null;
		}
	}
	

	@Override
	public MapViewPosition getMapViewPosition() {
		return super.getMapViewPosition();
	}

	public MarkerEvent getMarkerManager() {
		return markerManager;
	}
	
	public int getMode() {
		return mode;
	}

	public PinMarkerManager getPinMarkerManager() {
		return pinMarkerManager;
	}

	@Override
	public float getRotationAngle() {
		return super.getRotationAngle();
	}
	
	/**
	 * @return RouteNavigator
	 */
	public RouteNavigator getRoutingManager() {
		return this.routingManager;
	}

	@Override
	public void zoomOut() {
		super.zoomOut();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshHandler.requestCenterNow();
			}
			
		}, 300L);
	}
	
	public boolean isOnBaseFloor() {
		// True when the floor shown is the floor the engine currently locates the user on.
		if (sailsEngine != null)
			return sailsEngine.getCurrentFloorName().equals(this.currentFloor);
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	public boolean switchToBaseFloor() {
		// If the located floor is already shown, returns true without reloading.
		if (currentFloor.equals(sailsEngine.getCurrentFloorName())) {
			return true;
		}
		return this.selectFloor(sailsEngine.getCurrentFloorName());
	}
	
	public void requestJpgReload() {
		// Takes effect on the next selectFloor call.
		this.forceJpgFloor = true;
	}
	
	public void resumeNavigation() {
		// Restores what pauseNavigation saved: sensing restarts only if the engine was active
		// then, and routing only if it was running, with its next update 2000 ms away. Without an
		// earlier pause nothing happens, since both flags start false.
		if (sailsEngine != null) {
			if (locatorWasActive) {
				sailsEngine.startSensing();
				this.setLocatorMarkerVisible(true);
			}
		}
		if (routingWasActive) {
			this.routingManager.running = true;
			this.routingManager.scheduleUpdate(2000L);
		}
	}
	
	public void pauseNavigation() {
		if (sailsEngine != null) {
			// Records whether the engine was active before sensing is stopped.
			locatorWasActive = sailsEngine.isActive();
			sailsEngine.stopSensing();
		}
		routingWasActive = false;
		if (routingManager != null && routingManager.running) {
			routingWasActive = true;
			routingManager.running =  false;
		}
	}

	@Override
	public void setAnimatingToRotationAngle(float animatingToRotationAngle) {
		super.setAnimatingToRotationAngle(animatingToRotationAngle);
	}

	@Override
	public void setAnimationMoveMapTo(GeoPoint animationMoveMapTo) {
		super.setAnimationMoveMapTo(animationMoveMapTo);
	}

	@Override
	public void setAnimationToZoom(float animatingToZoom) {
		super.setAnimationToZoom(animatingToZoom);
	}
	
	public void setAutoRefreshLocation(boolean autoRefresh) {
		// Only false has an effect, removing the engine's ready listener; true leaves it as it is.
		if (!autoRefresh) {
			sailsEngine.setReadyListener((MapEngine.ReadyListener) null);
		}
	}

	public void setBaseMapFloorName(String bfn) {
		this.baseFloorName = bfn;
	}
	
	public void setCenterLock(boolean centerLocked) {
		// The mode listener is notified on every call, even when the bit already had the requested
		// state.
		if (centerLocked) {
			mode = mode | modeCenterLock;
			if (this.onModeChangedListener != null) {
				this.onModeChangedListener.onModeChanged(mode);
			}
		} else {
			mode = mode & ~modeCenterLock;
			if (this.onModeChangedListener != null) {
				this.onModeChangedListener.onModeChanged(mode);
			}
		}
	}

	public void setFeedPathListCallBack(FeedPathListener listener) {
		// Restyles the shared route paint as a translucent red 5-pixel stroke and replaces any
		// earlier route line with a new empty PolylineLayer, so points have to be set again
		// afterward.
		this.feedPathListener = listener;
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setColor(Color.rgb(255, 0, 0));
		pathPaint.setAlpha(100);
		pathPaint.setStrokeWidth(5f);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathOverlay = new PolylineLayer(new GeoPath(null), pathPaint);
		pathOverlays.getItems().clear();
		pathOverlays.getItems().add(pathOverlay);
	}

	
	void setGoalMarkerVisible(boolean visible) {
		if (!visible) {
			// Both branches check membership first, so repeated calls never add a second copy, and
			// a null goalMarker is never added.
			if (goalOverlays.getItems().indexOf(goalMarker) >= 0) {
				goalOverlays.getItems().remove(goalMarker);
			}
		} else if (goalMarker != null && goalOverlays.getItems().indexOf(goalMarker) < 0) {
			goalOverlays.getItems().add(goalMarker);
		}
		
	}
	
	public void setLocatorIcons(int iconView, int arrowView, Paint paint, int baseDp) {
		// A resource id of 0 keeps the current icon and a null paint keeps the current circle
		// paint. A new paint only reaches the screen when setLocatorMarkerVisible builds a new
		// circle, i.e. when the marker was not already shown. Showing the locator also resumes the
		// refresh loop.
		if (0 != iconView) {
			this.locatorIcon = decodeRawResource(context,iconView);
			this.locatorIcon = scaleBitmap(this.locatorIcon, baseDp);
		}
		if (0 != arrowView) {
			this.locatorIconMoving = decodeRawResource(context,arrowView);
			this.locatorIconMoving = scaleBitmap(this.locatorIconMoving, baseDp);
		}
		if (paint != null) {
			this.locatorPaint = paint;
		}
		setLocatorMarkerVisible(true);
	}
	
	public void setLocatorMarkerVisible(boolean visible) {
	    // Hiding pauses the refresh loop; showing resumes it, which queues a tick at once.
	    if (!visible) {
			refreshHandler.pauseRefresh();
			if (locatorOverlays.getItems().indexOf(locatorMarker) >= 0) {
				locatorOverlays.getItems().remove(locatorMarker);
				locatorOverlays.getItems().remove(locatorArrow);
			}
		} else {
		    if (locatorMarker != null) {
		    	
		    	if(!this.getDynamicOverlays().contains(locatorOverlays))
		    		this.getDynamicOverlays().add(locatorOverlays);
		    	
				if (locatorOverlays.getItems().indexOf(locatorMarker) < 0) {
					
					// A newly added marker has no bitmap and the new circle has radius 0 until the
					// refresh loop assigns icon, rotation and radius on the first usable fix; the
					// circle is added before the marker.
					locatorMarker.setBitmap((Bitmap) null);
					locatorArrow = new CircleOverlay(new GeoPoint(0, 0), 0, locatorPaint, null);
					locatorArrow.setRadius(0);
					locatorOverlays.getItems().add(locatorArrow);
					locatorOverlays.getItems().add(locatorMarker);
				}
			}
			refreshHandler.resumeRefresh();
		}
	}	

	public void setMode(int m) {
		// No effect when m equals the current mode. Center lock without heading follow rotates the
		// map back to 0, and the next tick is forced to recenter.
		if (mode != m) {
			mode = m;
			
			if ((modeCenterLock & m) == modeCenterLock && (modeFollowHeading & m) != modeFollowHeading) {
				this.setAnimatingToRotationAngle(0);
			} 
			
			refreshHandler.requestCenterNow();
			
			if (this.onModeChangedListener != null) {
				this.onModeChangedListener.onModeChanged(m);
			}
		}
	}
	
	public void setNavigationModeYOffsetHeightRatio(double ratio) {
		// Example: 0.28 on a view 640 dp tall moves the center about 179 dp toward the heading.
		navigationYOffsetRatio = ratio;
	}
	
	void setPathVisible(boolean visible) {
		
		// Adds or removes the route line without ever holding two copies.
		if (!visible) {
			if (pathOverlays.getItems().indexOf(pathOverlay) >= 0) {
				pathOverlays.getItems().remove(pathOverlay);
			}
		} else if (pathOverlays.getItems().indexOf(pathOverlay) < 0) {
			pathOverlays.getItems().add(pathOverlay);
		}
	}
	
	@Override
	public void setRotationAngle(float rotationAngle) {
		super.setRotationAngle(rotationAngle);
	}
	
	public void setSAILSEngine(MapEngine sailsEngine) {
		// Links the engine back to this view only if it has no view yet, and creates the
		// RouteNavigator only once. It stores the display density in the shared ScreenScale.scale,
		// used by applyNavigationOffset and by the refresh loop's 10 dp threshold.
		this.sailsEngine = sailsEngine;
		if (this.sailsEngine.mapView == null)
			this.sailsEngine.mapView = this;
		if (this.routingManager == null) {
			this.routingManager = new RouteNavigator(this);
		}
		ScreenScale.scale = this.getResources().getDisplayMetrics().density;
	}
	
	public void setZoomLevelMin(byte zoomLevelMin) {
		this.getMapZoomControls().setZoomLevelMin(zoomLevelMin);
	}
	
	void startLocatorRefresh() {
		refreshHandler.resumeRefresh();
	}
	
	void stopLocatorRefresh() {
		refreshHandler.pauseRefresh();
	}
	
	void requestRefresh() {
		refreshHandler.requestCenterNow();
	}
	
	
	/**
	 * Self-rescheduling loop that drives the locator and camera, reaching the view through a
	 * WeakReference so a queued message does not keep it reachable. frameCounter counts ticks
	 * since the map last moved; forceRecenter makes the next heading-follow tick rotate.
	 */
	static class RefreshHandler extends Handler {
		
		public boolean enabled = true;
		/**
		 * Delay between ticks in milliseconds, raised to 100 when only one CPU is found.
		 */
		public int refreshDelay = 20;
		int frameCounter = 0;
		boolean forceRecenter = true;
		/**
		 * Despite its name, holds the smoothed accuracy-circle radius.
		 */
		private float smoothedHeading = 0;
		/**
		 * Bearing the map was last rotated to in heading-follow mode.
		 */
		private float lastHeading = 0;
		/**
		 * Consecutive ticks whose bearing drifted slightly from lastHeading without crossing the
		 * rotation threshold.
		 */
		private int headingStableCount = 0;
		private WeakReference<SailsMapView> owner; 
		
		/**
		 * Counts entries named cpu followed by digits under /sys/devices/system/cpu; any failure,
		 * including a directory that cannot be listed, leaves the count at 1.
		 */
		private int countCpus() {
			int corecount = 1;
			try{
				//Get the number of CPU cores from "/sys/devices/system/cpu/"
			    class CpuFilter implements FileFilter {
			        @Override
			        public boolean accept(File pathname) {
			            //Check if filename is "cpu", followed by one or more digits
			            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
			                return true;
			            }
			            return false;
			        }      
			    }
			    
		        //Get directory containing CPU info
		        File dir = new File("/sys/devices/system/cpu/");
		        //Filter to only list the devices we care about
		        File[] files = dir.listFiles(new CpuFilter());
		        //Return the number of cores (virtual CPU devices)
		        corecount = files.length;
			}
			catch (Exception e) { }
			return corecount;
		}
		
		RefreshHandler(SailsMapView sailsMapView) {
			owner = new WeakReference<SailsMapView>(sailsMapView);
			if (countCpus() == 1) {
				refreshDelay = 100;
			}
		}
		
		void requestCenterNow() {	
			// 1000 exceeds the 150-tick limit, so the next usable tick moves the map, and the flag
			// also makes it rotate when following heading.
			forceRecenter = true;
			frameCounter = 1000;
		}
		
		public void scheduleNext(long delayInMills) {
			// Removing the pending message first keeps at most one tick queued, so resumeRefresh
			// can be called repeatedly without multiplying the loop.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayInMills);
		}
		
		public void pauseRefresh() {
			enabled = false;			
		}

		public void resumeRefresh() {
			enabled = true;
			scheduleNext(0);
		}

		@Override
		public void handleMessage(Message msg) {
			
			 // Each tick with an active engine places the locator, adjusts the camera, may switch
			 // floor and then redraws; the next tick is queued whenever refresh is enabled, even
			 // if the view is gone or the engine is inactive.
			 SailsMapView sailsMapView = owner.get();
			 
			 if (sailsMapView != null && sailsMapView.sailsEngine != null && sailsMapView.sailsEngine.isActive()) {
	        	double longitude = sailsMapView.sailsEngine.getLongitude();
	        	double latitude = sailsMapView.sailsEngine.getLatitude();
	        	double snappedLongitude = sailsMapView.sailsEngine.getSnappedLongitude();
	        	double snappedLatitude = sailsMapView.sailsEngine.getSnappedLatitude();
	        	double accuracy = sailsMapView.sailsEngine.getAccuracy();
	        	// A fix is usable when longitude, latitude and accuracy are numbers and, indoors,
	        	// the raw position lies inside the map bounds.
	        	if (!(Double.isNaN(longitude) || Double.isNaN(latitude) || Double.isNaN(accuracy))
	        			&& (!sailsMapView.sailsEngine.isIndoor() || sailsMapView.isInsideBounds(new GeoPoint(Double.isNaN(latitude)? 0 : latitude, Double.isNaN(longitude)? 0 : longitude)))) {
        			// The locator is shown only while the shown floor is the located floor;
        			// otherwise its container leaves the dynamic overlays.
        			if (sailsMapView.sailsEngine.getCurrentFloorName().equals(sailsMapView.currentFloor)) {
			            if (!sailsMapView.getDynamicOverlays().contains(sailsMapView.locatorOverlays)) {
			            	sailsMapView.getDynamicOverlays().add(sailsMapView.locatorOverlays);
			            }
			            // The marker uses the snapped coordinates, while the check above used the
			            // raw ones.
			            GeoPoint mapPoint = new GeoPoint(snappedLatitude, snappedLongitude);
			            sailsMapView.locatorMarker.setGeoPoint(mapPoint);
			            if (sailsMapView.locatorArrow != null) {
				            sailsMapView.locatorArrow.setGeoPoint(mapPoint);
				            double estimate = sailsMapView.sailsEngine.getAccuracy();
				            // Exponential smoothing with weight 0.02 toward accuracy times map
				            // scale. Example: from 0 with accuracy 5 and map scale 10 the target
				            // is 50; the first tick gives 1.0, and after about 35 ticks the radius
				            // is near 25.
				            smoothedHeading = (float) (smoothedHeading * .98 + estimate * .02 * sailsMapView.sailsEngine.getMapScale());
				            sailsMapView.locatorArrow.setRadius(smoothedHeading);
			            }
			            float bearing = (float) sailsMapView.sailsEngine.getBearing();
			            // With a route ready the moving icon is used, otherwise the plain icon;
			            // both turn to the engine bearing.
			            if (sailsMapView.sailsEngine.isRouteReady()) {
				            sailsMapView.locatorMarker.setBitmap(sailsMapView.locatorIconMoving);
				            sailsMapView.locatorMarker.setRotation(bearing);
			            } else {
			            	sailsMapView.locatorMarker.setBitmap(sailsMapView.locatorIcon);
			            	sailsMapView.locatorMarker.setRotation(bearing);
			            }
			            
			            // The camera may follow the engine's target bearing instead, while the
			            // marker keeps the measured bearing.
			            if (sailsMapView.useEngineHeading)
			            	bearing = (float) sailsMapView.sailsEngine.getTargetBearing();
			            if ((sailsMapView.mode & modeCenterLock) == modeCenterLock) {
			            	
			            	boolean movedFlag = false;
			            	boolean rotationFlag = false;
			            	
			            	GeoPoint targetPoint = sailsMapView.applyNavigationOffset(mapPoint, bearing);
			            	Point pixel = sailsMapView.getProjection().toPixels(targetPoint, null);
			            	Point center = sailsMapView.getProjection().toPixels(sailsMapView.getMapViewPosition().getCenter(), null);
			            	double distance = Math.pow(Math.pow(pixel.x - center.x, 2) + Math.pow(pixel.y - center.y, 2), 0.5);
			            	// The map moves when the offset target is more than 10 dp from the
			            	// current center, or when more than 150 ticks (about 3 s at 20 ms)
			            	// have passed since the last move.
			            	if (distance / ScreenScale.scale > 10 || frameCounter > 150) {
			            		movedFlag = true;
			            		frameCounter = 0;
			            	}
			            	if ((sailsMapView.mode & modeFollowHeading) == modeFollowHeading && sailsMapView.sailsEngine.isRouteReady()) {
								// cos below 0.995 means the bearing differs from lastHeading by
								// more than about 5.7 degrees, which rotates and moves at once. A
								// difference between about 2.6 and 5.7 degrees only counts a
								// drifting tick, and after more than 20 in a row forceRecenter
								// makes the next tick rotate, so slow steady drift is still
								// followed. Smaller differences reset the count.
								if (Math.cos(Math.toRadians(lastHeading - bearing)) < 0.995 || forceRecenter) {
									lastHeading = bearing;
									rotationFlag = true;
									movedFlag = true;
									frameCounter = 0;
									headingStableCount = 0;
								}  else if (Math.cos(Math.toRadians(lastHeading - bearing)) < 0.999) {
									headingStableCount ++;
								} else {
									headingStableCount = 0;
								}
								// In every other case the flag is cleared, so a forced rotation
								// lasts a single tick.
								if (headingStableCount > 20) {
									headingStableCount = 0;
									forceRecenter = true;
								} else {
									forceRecenter = false;
			            		}
			            	}
			            	if (movedFlag)
								sailsMapView.setAnimationMoveMapTo(sailsMapView.applyNavigationOffset(mapPoint, bearing));    
			            	if (rotationFlag)
								sailsMapView.setAnimatingToRotationAngle(-1 * bearing);
			            } else {
			            	// Outside center lock the flag stays set, so regaining center lock
			            	// rotates the map on the first heading-follow tick.
			            	forceRecenter = true;
			            }
		            } else {
		            	if (sailsMapView.getDynamicOverlays().contains(sailsMapView.locatorOverlays))
		            		sailsMapView.getDynamicOverlays().remove(sailsMapView.locatorOverlays);
		            }
        		} else {
        			// Without a usable fix the marker and circle are hidden but stay in the
        			// overlays. frameCounter 100 (101 after this tick) makes a move due about 50
        			// usable ticks after the fix returns rather than 150.
        			if (sailsMapView.locatorMarker != null) {
        				sailsMapView.locatorMarker.setBitmap((Bitmap) null);
        			}
        			if (sailsMapView.locatorArrow != null) {
        				sailsMapView.locatorArrow.setRadius(0);
        			}
        			frameCounter = 100;
        		}
        		
        		// With modeAutoFloor set, a located floor that differs from the shown one, is not
        		// empty and comes with numeric coordinates makes the view switch to it.
        		if (!sailsMapView.sailsEngine.getCurrentFloorName().equals(sailsMapView.currentFloor) && (sailsMapView.mode & modeAutoFloor) == modeAutoFloor && !sailsMapView.sailsEngine.getCurrentFloorName().equals("") && !Double.isNaN(longitude) && !Double.isNaN(latitude)) {
		        	sailsMapView.switchToBaseFloor();
		        }
        		frameCounter += 1;
	        	sailsMapView.invalidate();
			}
			if (enabled) {
				scheduleNext(refreshDelay);
			}			
		}
	}
	
	public interface OnMapClickListener {
		/**
		 * Its result becomes the return value of onTapHandled, and while this listener is set pin
		 * clicks are not reported.
		 */
		boolean onMapClick(int x, int y);
	}
	
	public interface OnFloorChangedListener {
		/**
		 * Called for the previous floor before it is replaced, including when the same floor is
		 * reselected; onFloorEnter fires only after a map has loaded.
		 */
		void onFloorLeave(String floorName);
		void onFloorEnter(String floorName);
	}
	
	public interface OnMoveListener {
		public void onMove(int deltaX, int deltaY);
	}
	
	public interface OnModeChangedListener {
		public void onModeChanged(int mode);
	}

	public interface OnZoomChangedListener {
		public void onZoomChanged(float zoom);
	}

	public interface OnRegionClickListener {
		public void onRegionClick(List<Station> fences);
	}
	
	public interface OnRegionLongClickListener {
		public void onRegionLongClick(List<Station> fences);
	}
	
	public interface OnClickNothingListener {
		public void onClickNothing();
	}
	
}
