/*
 * Shows an indoor map screen with a sliding side menu, floor picker, routing and pin markers.
 * onCreate binds the views, creates a MapEngine, attaches a SailsMapView to the SAILSMap frame,
 * and posts a task that loads the map file for the building ID saved in shared preferences.
 * setupMap, setupRouting and populateGroups run only after that load succeeds; they register the
 * map, routing and floor listeners and fill the side menu with floors and their named stations.
 * The engine and map view are static fields that the listeners read directly. Region clicks start
 * routes, the action bar turns the location engine on and off, and route callbacks update three
 * text views and a stop button whose visibility the handlers keep in step.
 */
package com.fenrovia.buildngo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.MapEngine;
import com.fenrovia.engine.MapEngine.BuildingListener;
import com.fenrovia.engine.MapEngine.ReadyListener;
import com.fenrovia.engine.MarkerEvent.Pin;
import com.fenrovia.engine.PinMarkerManager.PinMarkerCallback;
import com.fenrovia.engine.PinMarkerManager.PinMarkerListener;
import com.fenrovia.engine.RouteNavigator;
import com.fenrovia.engine.RouteNavigator.RouteListener;
import com.fenrovia.engine.RouteNavigator.RouteStep;
import com.fenrovia.engine.SailsMapView;
import com.fenrovia.engine.SailsMapView.OnFloorChangedListener;
import com.fenrovia.engine.SailsMapView.OnModeChangedListener;
import com.fenrovia.engine.SailsMapView.OnRegionClickListener;
import com.fenrovia.engine.SailsMapView.OnRegionLongClickListener;
import com.fenrovia.engine.Station;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity whose view fields are bound in onCreate; the shared click listener tells views apart by
 * comparing them against these fields.
 */
public class SampleActivity extends Activity {
	/**
	 * Static, so the anonymous listeners reach the map view and engine through the class; onCreate
	 * assigns the engine first and the map view later.
	 */
	static SailsMapView mapView;
	static MapEngine sailsEngine;
	ImageView zoomInView, zoomOutView, lockCenterView;
	
	Button stopRouteButton,pinMarkerButton;
	ExpandableListView expandableListView;
	GroupChildAdapter gelAdapter;	
	Spinner spinner;
	ArrayAdapter<String> spinnerAdapter;
	TextView distanceView;
	TextView currentFloorDistanceView;
	TextView msgView;
	
	Vibrator vibrator;
	SlidingMenu lmenu;
	ActionBar actionBar;

	/**
	 * Saved in onFloorLeave and restored one second after onFloorEnter; stays 0 until the first
	 * floor change.
	 */
	float savedZoomLevel = 0;
	/**
	 * Shared by onRouteLost and onTargetChanged, which create it on first use and after that only
	 * change its text and show it again.
	 */
	Toast toast =null;
	
	/**
	 * Side-menu child click; childPosition indexes the adapter's childrenByGroup, and each child
	 * map stores its Station under the key "child".
	 */
	OnChildClickListener onChildClickListener = new OnChildClickListener() {
		public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
                int childPosition,
                long id) {
			Station childSelected = (Station)gelAdapter.childrenByGroup.get(groupPosition).get(childPosition).get("child");
			
			// Changes floor before the animated move, so the move happens on the station's floor;
			// the zoom reset to 19 and the floor-label toast happen only when the floor actually
			// changes.
			if(!childSelected.getZoneName().equals(mapView.getCurrentBrowseFloorName())){
				mapView.selectFloor(childSelected.getZoneName());
				mapView.getMapViewPosition().setZoomLevel(19);
				Toast.makeText(getBaseContext(), sailsEngine.getFloorLabel(childSelected.getZoneName()), Toast.LENGTH_SHORT).show();
			}
			GeoPoint center = new GeoPoint(childSelected.getLatitude(),childSelected.getLongitude());
			mapView.setAnimationMoveMapTo(center);
			// Closes the sliding menu so the map is visible again; returning false leaves the
			// click unconsumed.
			lmenu.showContent();
			return false;
		}		
	};
	
	/**
	 * One listener for five views, chosen by reference equality against the fields bound in
	 * onCreate.
	 */
	OnClickListener clickListener = new OnClickListener(){
		public void onClick(View view) {
			if(view==zoomInView){
				mapView.zoomIn();
			}else if(view==zoomOutView){
				mapView.zoomOut();
			}else if(view==lockCenterView){
				
				// The lock button does nothing but show a toast unless the engine has both a
				// location fix and is active.
				if(sailsEngine.hasLocationFix()&&sailsEngine.isActive()){
					
					// Three-way choice: if the map is unlocked and off the base floor, go back to
					// the base floor first; if it is locked, toggle follow-heading; otherwise turn
					// on center lock. For example, a mode with only modeCenterLock gains
					// modeFollowHeading on one press and loses it on the next, keeping the lock.
					if(!mapView.isCenterLocked()&&!mapView.isOnBaseFloor()){
						mapView.switchToBaseFloor();
						Toast.makeText(getBaseContext(), "Go Back to Locating Floor First.",
					              Toast.LENGTH_SHORT).show();
					}else if(mapView.isCenterLocked()){
						if((mapView.getMode()&SailsMapView.modeFollowHeading)==SailsMapView.modeFollowHeading){
							// The "&~" clears only the follow-heading bit and keeps center lock
							// and any other bits.
							mapView.setMode(mapView.getMode()&~SailsMapView.modeFollowHeading);
						}else{
							mapView.setMode(mapView.getMode()|SailsMapView.modeFollowHeading);
						}
					}else{
						mapView.setMode(mapView.getMode()|SailsMapView.modeCenterLock);
					}					
				}else{
					Toast.makeText(getBaseContext(), "Location Not Found or Location Engine Turn Off.",
				              Toast.LENGTH_SHORT).show();
				}				
			}else if (view==stopRouteButton){
				// Hides the same views that onRegionClick shows, then stops the routing manager.
				stopRouteButton.setVisibility(View.INVISIBLE);
				distanceView.setVisibility(View.INVISIBLE);
				currentFloorDistanceView.setVisibility(View.INVISIBLE);
				msgView.setVisibility(View.INVISIBLE);
				mapView.getRoutingManager().stop();
			}else if (view==pinMarkerButton){
				Toast.makeText(getApplication(), "Please Touch Map and Set PinMarker.", Toast.LENGTH_SHORT).show();
				// Asks the pin manager for a pin the user places by touch, using the parking icon
				// anchored at its bottom center; the callback only confirms with a toast.
				mapView.getPinMarkerManager().requestPinMarker(DrawableUtils.boundCenterBottom(getResources().getDrawable(R.drawable.parking_target)), new PinMarkerCallback() {
					@Override
					public void onPinMarkerGenerated(Pin point) {
						Toast.makeText(getApplication(), "One PinMarker Generated.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};
	
	/**
	 * Wires the engine to the view, shows the first floor, highlights regions, and registers the
	 * region, pin, floor, mode and spinner listeners. It reads floor names and codes from the
	 * engine, so it has to run after loadMapFile.
	 */
	void setupMap() {
        mapView.setSAILSEngine(sailsEngine);
        
      	// setup map
        mapView.setLocatorIcons(R.drawable.circle2, R.drawable.arrow2, null, 35);
        mapView.setLocatorMarkerVisible(true);//show/hide user location marker
        mapView.selectFloor(sailsEngine.getFloorNames().get(0));

        // highlight region
        actionBar.setTitle("Map POIs");
        mapView.highlightRegions();     
        
        // setup routing Listener
        mapView.setOnRegionClickListener(new OnRegionClickListener() {
           @Override
            public void onRegionClick(List<Station> pois) {
        	   Station selectedRegion = pois.get(0);
                if(sailsEngine.isActive()){
                	mapView.getRoutingManager().setStartPoint(RouteNavigator.currentLocation);
                	mapView.getRoutingManager().setTargetIcon(DrawableUtils.boundCenterBottom(getResources().getDrawable(R.drawable.destination)));
                	mapView.getRoutingManager().getBorderPaint().setColor(0xff35b3e5);
                	stopRouteButton.setVisibility(View.VISIBLE);
                	currentFloorDistanceView.setVisibility(View.VISIBLE);
                	msgView.setVisibility(View.VISIBLE);                 	
                }else {
                	mapView.getRoutingManager().setTargetIcon(DrawableUtils.boundCenterBottom(getResources().getDrawable(R.drawable.map_destination)));
                	mapView.getRoutingManager().getBorderPaint().setColor(0xff85b038);
                    if(mapView.getRoutingManager().getStartPoint()!=null){
                    	stopRouteButton.setVisibility(View.VISIBLE);
                    }
                }
                // Both branches set the target and start routing; the total-distance view appears
                // only when start() produced a route.
                mapView.getRoutingManager().setTargetPoint(selectedRegion);
                mapView.getRoutingManager().start();
                if(mapView.getRoutingManager().hasRoute()){
                	distanceView.setVisibility(View.VISIBLE);
                }
            }
        });
        
        mapView.getPinMarkerManager().setPinMarkerListener(new PinMarkerListener(){
			@Override
			public void onPinMarkerPlaced(Pin point) {
				// Shows the placed pin's latitude and longitude as "(lat,lon)".
				Toast.makeText(getApplication(), "("+Double.toString(point.position.getLatitude())+","+Double.toString(point.position.getLongitude())+")", Toast.LENGTH_SHORT).show();
			}
        	
        });
        
        
        // Acts only while the engine is off. A 70 ms vibration confirms the press, earlier markers
        // are cleared, and the first POI becomes the manual start point, marked with the start
        // icon.
        mapView.setOnRegionLongClickListener(new OnRegionLongClickListener(){
			@Override
			public void onRegionLongClick(List<Station> pois) {
				if(!sailsEngine.isActive()){
					vibrator.vibrate(70);
					mapView.getMarkerManager().clear();
					mapView.getRoutingManager().setStartPoint(pois.get(0));
					mapView.getMarkerManager().add(pois.get(0),DrawableUtils.boundCenter(getResources().getDrawable(R.drawable.start_point)));
				}
			}        	
        });
        
        
        mapView.setOnFloorChangedListener(new OnFloorChangedListener() {        	
        	@Override
			public void onFloorLeave(String floorName){
		        // Remembers the zoom of the floor being left so that onFloorEnter can restore it.
		        savedZoomLevel = mapView.getMapViewPosition().getZoomLevel();
			}

        	@Override
        	public void onFloorEnter(String floorName) {
        		// Runs 1000 ms later on a Handler created here. The zoom is restored only if, when
        		// the task runs, the engine is active and the map is on the base floor.
        		Runnable runnable = new Runnable() {
        			public void run() {
        				if(sailsEngine.isActive()&&mapView.isOnBaseFloor()){
        					mapView.setAnimationToZoom(savedZoomLevel);
        				}
        			}
        		};
        		Handler handler = new Handler();
        		handler.postDelayed(runnable, 1000);
        		//recover zoom level        		        		
                int i = 0;        		                
                // The spinner shows floor codes, but its positions are used as indexes into
                // getFloorNames here and in onItemSelected, so the code relies on the two lists
                // lining up.
                for(String x: sailsEngine.getFloorNames()){
                	if(x.equals(floorName)) break;
                	i++;
                }        		
                // Keeps the spinner in step with the entered floor; the equality check in
                // onItemSelected stops this from selecting a floor that is already being browsed.
                spinner.setSelection(i);
        	}
        });

        mapView.setOnModeChangedListener(new OnModeChangedListener() {
			@Override
			public void onModeChanged(int newMode) {
				// Picks the lock button icon from the mode bits: lock plus heading gives center3,
				// lock alone gives center2, anything else gives center1. The two-bit test must
				// come first because a mode with both bits also passes the lock-only test.
				if(((SailsMapView.modeCenterLock&newMode)==SailsMapView.modeCenterLock)&&((SailsMapView.modeFollowHeading&newMode)==SailsMapView.modeFollowHeading)){
					lockCenterView.setImageDrawable(getResources().getDrawable(R.drawable.center3));
				}else if((SailsMapView.modeCenterLock&newMode)==SailsMapView.modeCenterLock){
					lockCenterView.setImageDrawable(getResources().getDrawable(R.drawable.center2));					
				}else{
					lockCenterView.setImageDrawable(getResources().getDrawable(R.drawable.center1));
				}
			}
        });
        
        
        spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sailsEngine.getFloorCodes());
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Calls selectFloor only when the chosen floor differs from the one being browsed,
                // for example not on the initial selection or on a sync from onFloorEnter.
                if(!mapView.getCurrentBrowseFloorName().equals(sailsEngine.getFloorNames().get(pos)))
                	mapView.selectFloor(sailsEngine.getFloorNames().get(pos));                
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });	  	
     }

	/**
	 * Sets default start and target icons and one RouteListener that feeds route points, distances
	 * and per-floor hints into the views. onRegionClick replaces the target icon for each route.
	 */
	void setupRouting() {
        // setup routing draw
        mapView.getRoutingManager().setStartIcon(
                DrawableUtils.boundCenter(getResources().getDrawable(R.drawable.start_point)));

        mapView.getRoutingManager().setTargetIcon(
                DrawableUtils.boundCenterBottom(getResources().getDrawable(R.drawable.map_destination)));

        RouteListener listener = new RouteListener() {

            @Override
            public void onRouteStart() {
                // Draws every point of the new route on the map as its path.
                List<GeoPoint> basepoints = mapView.getRoutingManager().getAllPoints();
                mapView.setPathPoints(basepoints);
            }

            // distance to destination
            @Override
            public void onStateChanged(int dist) {
                distanceView.setText("Total Routing Distance: "+Integer.toString(dist)+" (m)");
            }

            // distance to current floor target
            @Override
            public void onDistanceToStep(int dist, int type) {            
            	// The labels show the codes in use: 5 is stairs, 6 escalator, 7 elevator and 8
            	// destination. Any other type leaves the text unchanged.
            	switch(type){
            		case 5:
            			currentFloorDistanceView.setText("To Nearest Stair Distance: "+Integer.toString(dist)+" (m)");
                        break;
                        
            		case 6:
            			currentFloorDistanceView.setText("To Nearest Escalator Distance: "+Integer.toString(dist)+" (m)");  
                        break;
                	    
            		case 7: 
            			currentFloorDistanceView.setText("To Nearest Elevator Distance: "+Integer.toString(dist)+" (m)");  
                        break;
                        
            		case 8:
            			currentFloorDistanceView.setText("To Destination Distance: "+Integer.toString(dist)+" (m)");  
                        break;
            	}
                
            }

            @Override
            public void onArrive() {   
            }

            @Override
            public void onRouteLost() {
            	 // Creates the shared toast on first use; after that it reuses the toast and only
            	 // resets its text.
            	 if(toast == null){
     	            toast = Toast.makeText(getApplication(), "Route Fail." , Toast.LENGTH_SHORT);
     	            toast.show();
     	         }else{
     	            toast.setText("Route Fail.");
     	            toast.show();
     	         }
            }

            @Override
            public void onRouteReset() {
            }

			@Override
			public void onTargetChanged(Station target) {
				 if(toast == null){
			            toast = Toast.makeText(getApplication(), "Arrive." , Toast.LENGTH_SHORT);
			            toast.show();
			         }else{
			            toast.setText("Arrive.");
			            toast.show();
			         }
				
			}

			@Override
			public void onStepsUpdated(List<RouteStep> steps, int currentFloor) {
				// Adds a transfer icon at the floor point of each step whose direction is not 3.
				// Markers are only added here; they are cleared by the long-click handler.
				for(RouteStep x : steps){
					if(x.direction!=3){
						mapView.getMarkerManager().add(x.floor,DrawableUtils.boundCenter(getResources().getDrawable(R.drawable.transfer_point)));
					}					
				}	
				
				// currentFloor is an index into steps, and -1 means there is no current step. The
				// hint uses the same type codes as onDistanceToStep, with direction 1 or 2
				// choosing the up or down wording plus the floor label. Type 8 names the step's
				// floor point, and any other direction or type leaves msgView as it was.
				if(currentFloor!=-1){
					RouteStep z = steps.get(currentFloor);
			        switch(z.stepType){
				    case 5:
				    	if(z.direction == 1){
				    		msgView.setText("導航提示: \n請走樓梯上樓至"+sailsEngine.getFloorLabel(z.label));
				    	}else if(z.direction == 2){
				    		msgView.setText("導航提示: \n請走樓梯下樓至"+sailsEngine.getFloorLabel(z.label));
				    	}
					    break;
						 
					case 6:
						if(z.direction == 1){
				    		msgView.setText("導航提示: \n請搭手扶梯上樓至"+sailsEngine.getFloorLabel(z.label));
				    	}else if(z.direction == 2){
				    		msgView.setText("導航提示: \n請搭手扶梯下樓至"+sailsEngine.getFloorLabel(z.label));
				    	}  
					    break;
						     
				    case 7: 
				    	if(z.direction == 1){
				    		msgView.setText("導航提示: \n請搭電梯上樓至"+sailsEngine.getFloorLabel(z.label));
				    	}else if(z.direction == 2){
				    		msgView.setText("導航提示: \n請搭電梯下樓至"+sailsEngine.getFloorLabel(z.label));
				    	}
					    break;
					     
					case 8:
						msgView.setText("導航提示: \n前往"+z.floor.getDisplayName()); 
					    break;              		
			        }
				}			
			}            	
        };
        mapView.getRoutingManager().setListener(listener);
    }
		
	/**
	 * Builds the side-menu data on the UI thread: one group per floor, labelled with its floor
	 * label, and under each group one child map per station on that floor. Group and child indexes
	 * follow getFloorNames order, which onChildClick relies on.
	 */
	void populateGroups() {
		SampleActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
				List<List<Map<String, Station>>> childlist = new ArrayList<List<Map<String, Station>>>();
				for (String groupName :sailsEngine.getFloorNames()) {
	                Map<String, String> curGroupMap = new HashMap<String, String>();
	                groups.add(curGroupMap);
	                curGroupMap.put("group", sailsEngine.getFloorLabel(groupName));

	                List<Station> currents = sailsEngine.getBuildingsOnFloor(groupName);
	                Iterator<Station> itr = currents.iterator();
	                List<Map<String, Station>> children = new ArrayList<Map<String, Station>>();
                    while(itr.hasNext()){
	                    Station currentChild = itr.next();
	                    // Stations with a null or empty display name are left out, so a child
	                    // position is not the station's index in getBuildingsOnFloor.
	                    if(currentChild.getDisplayName()!=null&&currentChild.getDisplayName().length()!=0){ 
	                    Map<String, Station> curChildMap = new HashMap<String, Station>();
	                    children.add(curChildMap);
	                    curChildMap.put("child", currentChild);
	                    }
	                }
	                childlist.add(children);
	            }
				// A new adapter is created on each call; gelAdapter stays null until this runs,
				// which is why onOptionsItemSelected checks it.
				gelAdapter = new GroupChildAdapter(SampleActivity.this.getBaseContext(), groups, childlist);
		        expandableListView.setAdapter(gelAdapter);
			}
		});
	}
	
    /**
     * Adapter over the parallel lists built in populateGroups; group maps hold the label under
     * "group" and child maps hold the Station under "child".
     */
    class GroupChildAdapter extends BaseExpandableListAdapter {
    	private Context context;

        List<Map<String, String>> groups;
        List<List<Map<String, Station>>> childrenByGroup;
        
        public GroupChildAdapter(Context context, List<Map<String, String>> groupsS,
                List<List<Map<String, Station>>> childrenS) {
            super();
            this.context = context;
            this.groups = groupsS;
            this.childrenByGroup = childrenS;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return childrenByGroup.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Inflates a new child row on every call instead of using the view passed in; the label is
         * the station's display name, which the filter in populateGroups keeps non-empty.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View view, ViewGroup parent) {

            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.child, null);
            Map<String,Station> curMap = (Map<String,Station>)getChild(groupPosition,childPosition);
                     
            Station station = curMap.get("child");
            TextView tv = (TextView) ll.findViewById(R.id.child_tv);
            tv.setText(station.getDisplayName());
            ImageView iv = (ImageView) ll.findViewById(R.id.child_iv);
            iv.setImageResource(R.drawable.expand_item);
            return ll;
        }

        public int getChildrenCount(int groupPosition) {
            return childrenByGroup.get(groupPosition).size();
        }

        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        public int getGroupCount() {
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group rows show the floor label in white on holo_blue_dark and are inflated the same way
         * as child rows.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.group, null);

            Map<String, String> curMap = (Map<String, String>) getGroup(groupPosition);
            String curFloor = curMap.get("group");

            TextView tv = (TextView) ll.findViewById(R.id.group_tv);
            tv.setText(curFloor);
            ll.setBackgroundColor(getResources().getColor(
                    (android.R.color.holo_blue_dark)));
            tv.setTextColor(getResources().getColor(android.R.color.white));

            return ll;
        }

        /**
         * Ids are just positions, so they are not stable when the data changes.
         */
        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) { 
            return true;
        }
    };
    
	/**
	 * Finishes this screen, removes the map view from the SAILSMap frame, and opens CloudActivity.
	 */
	public void onBackPressed() {
	    this.finish();
	    super.onBackPressed();
	    FrameLayout cloudMap = (FrameLayout) this.findViewById(R.id.SAILSMap);
	    cloudMap.removeAllViews();
	    Intent intent = new Intent(getBaseContext(), CloudActivity.class);
	   	startActivity(intent);					
     }
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: views and listeners are bound first, the engine and its listeners are
		// set up before the map view exists, and map loading is posted to the map view so it runs
		// after the view is added to the frame.
		setContentView(R.layout.activity_sample);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		// set up slidingMenu
		lmenu = new SlidingMenu(this);
		lmenu.setMode(SlidingMenu.LEFT);
		lmenu.setTouchModeAbove(2);
		lmenu.setFadeDegree(0f);
		lmenu.attachToActivity(this, 1);
		lmenu.setMenu(R.layout.expantablelist);
		
		// setup vibrator
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		// setup actionbar
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		// event view binding
        
		zoomInView=(ImageView)findViewById(R.id.zoomin);
        zoomOutView=(ImageView)findViewById(R.id.zoomout);
        lockCenterView=(ImageView)findViewById(R.id.lockcenter);  
        stopRouteButton=(Button)findViewById(R.id.stopRoute);
        pinMarkerButton=(Button)findViewById(R.id.pinMarker);
        distanceView=(TextView)findViewById(R.id.distanceView);     
        distanceView.setVisibility(View.INVISIBLE); // invisible when app run
        
        currentFloorDistanceView=(TextView)findViewById(R.id.currentFloorDistanceView);     
        currentFloorDistanceView.setVisibility(View.INVISIBLE); // invisible when app run
        
        msgView=(TextView)findViewById(R.id.msgView);     
        msgView.setVisibility(View.INVISIBLE); // invisible when app run
        spinner=(Spinner)findViewById(R.id.spinner);
        
        // event listener assigned
        zoomInView.setOnClickListener(clickListener);
        zoomOutView.setOnClickListener(clickListener);  
        lockCenterView.setOnClickListener(clickListener);
        stopRouteButton.setOnClickListener(clickListener);
        stopRouteButton.setVisibility(View.INVISIBLE);
        pinMarkerButton.setOnClickListener(clickListener);
        pinMarkerButton.setVisibility(View.VISIBLE);
        expandableListView=(ExpandableListView)findViewById(R.id.expandableListView);
        // Clicks on side-menu children move the map; the adapter itself is only set once
        // populateGroups runs.
        expandableListView.setOnChildClickListener(onChildClickListener);

        Station.displayMode = 2;

        sailsEngine = new MapEngine(SampleActivity.this);
        // engine mode depends on whether the building was opened in build mode
        if(getIntent().getExtras().getBoolean("BuildMode")){
        	// The engine mode constant depends on the BuildMode extra, so the launching intent
        	// must carry extras or getExtras() returns null.
        	sailsEngine.setMode(288);
        }else{
        	sailsEngine.setMode(258);
        }
        sailsEngine.setListReversed(true);
        
        // When the engine becomes ready while the map is center-locked on a different floor,
        // switches back to the base floor at zoom 19 and toasts its label. This needs a non-empty
        // current floor name and a location fix.
        sailsEngine.setReadyListener(new ReadyListener() {
			@Override
			public void onReady() {
				if(mapView.isCenterLocked()&&!mapView.isOnBaseFloor()){
					if(!sailsEngine.getCurrentFloorName().equals("")&&sailsEngine.hasLocationFix()){					
						mapView.switchToBaseFloor();
						mapView.getMapViewPosition().setZoomLevel(19);
						Toast.makeText(getBaseContext(), sailsEngine.getFloorLabel(sailsEngine.getCurrentFloorName()), Toast.LENGTH_SHORT).show();
					}					
				}	
			}
        });
               
        sailsEngine.setBuildingListener(new BuildingListener() {
			@Override
			public void onBuildingEntered(final Beacon e) {
				
					// Posts the toast through runOnUiThread so it shows on the main thread
					// whatever thread calls onBuildingEntered.
					SampleActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							 Toast.makeText(getApplication(), e.pushName, Toast.LENGTH_SHORT).show();
						}
					});
				
			}

            public void onReset() {                
            }     
        });
        mapView =  new SailsMapView(this);   
        FrameLayout sailsMap = (FrameLayout) this.findViewById(R.id.SAILSMap);
        sailsMap.addView(mapView);	
        
        mapView.post(new Runnable(){
        	@Override
			public void run() {
        		// The building ID comes from the "saved_cloud_building" preferences and defaults
        		// to "0"; the map package is read from SAILSMap/<id> under the app's files
        		// directory.
        		SharedPreferences storeBuilding = getSharedPreferences("saved_cloud_building", Context.MODE_PRIVATE);
        		String buildingID = storeBuilding.getString("buildingID", "0");        	        		
        		File configFile = new File(getFilesDir(), "SAILSMap/"+ buildingID);
				try {
					sailsEngine.loadMapFile(configFile);
					setupMap();
	                setupRouting();
	                populateGroups();
	            } catch (Exception e) {
					Toast.makeText(getBaseContext(), "load package fail", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}	
			}       	
        });
     }
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
	         // Toggles the side menu and collapses every group so it opens folded; the loop is
	         // skipped until populateGroups has created the adapter.
	         if(lmenu.isMenuShowing()){lmenu.showContent();}else{lmenu.showMenu();}            
	         if(gelAdapter!=null){
	        	 for(int x=0;x<gelAdapter.groups.size();x++){
	        		 expandableListView.collapseGroup(x);
	        	 }
	         }
	        return true;
		case R.id.start_location_engine:		
			if(!sailsEngine.isActive()){
				sailsEngine.startSensing();
				mapView.setLocatorMarkerVisible(true);
				Toast.makeText(this,"Start Location Engine", Toast.LENGTH_SHORT).show();
				
				// Starting the engine turns on both center lock and follow-heading, so the mode
				// listener switches the lock button to center3.
				mapView.setMode(SailsMapView.modeCenterLock|SailsMapView.modeFollowHeading);
				lockCenterView.setVisibility(View.VISIBLE);
				
				stopRouteButton.setVisibility(View.INVISIBLE);
			}
			return true;

		case R.id.stop_location_engine:
			// Undoes the start: the marker is hidden, all mode bits are cleared, routing stops,
			// and every route view is hidden while the pin button stays visible.
			if(sailsEngine.isActive()){
				sailsEngine.stopSensing();
				mapView.setLocatorMarkerVisible(false);
				
				mapView.setMode(SailsMapView.modeNone);
				mapView.getRoutingManager().stop();
				
				pinMarkerButton.setVisibility(View.VISIBLE);
			    stopRouteButton.setVisibility(View.INVISIBLE);
			    distanceView.setVisibility(View.INVISIBLE);
			    currentFloorDistanceView.setVisibility(View.INVISIBLE);
			    msgView.setVisibility(View.INVISIBLE);
				
				Toast.makeText(this,"Stop Location Engine", Toast.LENGTH_SHORT).show();				
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses map navigation together with the activity; onResume resumes it.
		mapView.pauseNavigation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.resumeNavigation();
	}
     
}
