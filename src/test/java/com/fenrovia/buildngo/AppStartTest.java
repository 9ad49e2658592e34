/*
 * Drives the app end to end from its launcher screens against a local CloudServer, started before
 * each test on port 0 from the stubs/cloud directory. The system properties cloud.server and
 * engine.server point the app at that server and are cleared afterwards. Each test builds the
 * first activity itself, then uses next() to follow the intent that activity started, so screens
 * are chained as the user would reach them. Real work runs on the app's own threads, so tests poll
 * with await or with loops that sleep in real time and advance the main looper in turn. picture()
 * saves PNG screenshots under target/ along the way.
 */
package com.fenrovia.buildngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenrovia.cloud.CloudTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovia.cloudserver.CloudServer;
import com.fenrovia.engine.Station;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.DrawableUtils;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.sailscloud.ResourceIds;
import com.fenrovia.sailscloud.SignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The app from its launcher, with the local cloud server started and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * A fresh temporary folder per test gives the server an empty data directory, so uploads or
     * state from one test never reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    CloudServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed to the server, whose baseUrl() is then published for the app; building
        // data is served from stubs/cloud.
        server = new CloudServer(0, new File("stubs/cloud"), temp.newFolder());
        server.start();
        System.setProperty("cloud.server", server.baseUrl());
        System.setProperty("engine.server", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Granted up front so no runtime permission prompt interrupts the flows.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        // Clearing both properties keeps a stale server URL from leaking into other test classes
        // in the same JVM.
        server.stop();
        System.clearProperty("cloud.server");
        System.clearProperty("engine.server");
    }

    /**
     * Renders the view through the native graphics mode into a bitmap and writes it as
     * target/<name>.png; the view must already be laid out, because a zero width or height makes
     * createBitmap fail.
     */
    static void picture(View view, String name) throws Exception {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // start and a second call for the same start finds nothing.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The new activity is built from the very intent that was started, so its extras reach it
        // as in the app.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void theStartShowsTheCapabilitiesOnceTheVersionAndAbout() throws Exception {
        // Enabling BLE leaves the compass and gyroscope as the missing capabilities that the
        // verdict depends on.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        picture(welcome.getWindow().getDecorView(), "welcome");
        // The build-time label is expected to show the version string instead of a time.
        assertEquals("v1.0", ((TextView) welcome.findViewById(R.id.textViewBuildTime)).getText().toString());

        // Robolectric's device has no compass or gyroscope: those rows are marked and the verdict is red
        AlertDialog features = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cores row must parse as an integer, and at least 1, whatever the host machine has.
        int cores = Integer.parseInt(((TextView) features.findViewById(R.id.textViewCores)).getText().toString());
        assertTrue(cores >= 1);
        assertEquals(welcome.getString(R.string.not_very_good_for_this_app), ((TextView) features.findViewById(R.id.textViewComment)).getText().toString());
        ((CheckBox) features.findViewById(R.id.checkBoxPhoneFeature)).setChecked(true);
        features.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset clears the last dialog seen, so a null below shows that the second launch
        // opened none.
        ShadowDialog.reset();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(null, ShadowDialog.getLatestDialog());

        again.findViewById(R.id.imageView1).performClick();
        // The image view is a link to the About screen.
        assertEquals(AboutUsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCloudButtonOpensTheExperienceMap() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button3).performClick();
        CloudActivity cloud = next(welcome, CloudActivity.class);
        // The cloud screen opens the map editor, which must arrive with the FEELMAP flag set and
        // with ways already loaded.
        MainActivity map = next(cloud, MainActivity.class);
        assertTrue(map.getIntent().getBooleanExtra("FEELMAP", false));
        assertFalse(map.mapView.ways.isEmpty());
    }

    /**
     * Sends a down and an up event at the same point, with the up event time set hold ms after the
     * down; 700 ms acts as a long press and 50 ms as a tap in these tests.
     */
    void tap(View view, Point at, long hold) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Advancing 300 ms of looper time lets the delayed gesture handlers fire before the next
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** The screen point of the middle of the floor's region whose name starts so. */
    static Point centre(SampleActivity map, String floor, String name) {
        // The first region whose name starts with the prefix is used, so "Shop C" matches a region
        // named "Shop C1" as well.
        for (com.fenrovia.engine.Station region : map.sailsEngine.getBuildingsOnFloor(floor))
            if (region.name != null && region.name.startsWith(name)) {
                double lat = 0, lon = 0;
                for (com.fenrovia.engine.MapEngine.RoutePoint p : region.points) {
                    // Each point adds lat / n, so the sum ends as the plain mean; for example, two
                    // points at 25.0400 and 25.0404 give 25.0402.
                    lat += p.lat / region.points.size();
                    lon += p.lon / region.points.size();
                }
                return map.mapView.getProjection().toPixels(new GeoPoint(lat, lon), null);
            }
        // Fails the test outright if no region on that floor matches the prefix.
        throw new AssertionError(name + " not on " + floor);
    }

    @Test
    public void theDemoSignsInDownloadsTheSampleBuildingAndRoutesInIt() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button4).performClick();
        final CloudActivity cloud = next(welcome, CloudActivity.class);

        // sign in: a wrong password first gives the server's message
        Intent signInIntent = shadowOf(cloud).getNextStartedActivityForResult().intent;
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(ResourceIds.ViewIds.editTextEmail)).setText("demo@fenrovia.example");
        ((EditText) signIn.findViewById(ResourceIds.ViewIds.editTextPwd)).setText("nope");
        signIn.onSignInClick(null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A ProgressDialog is itself an AlertDialog, so it is excluded; the condition
                // holds only once the server's error dialog has replaced the progress one.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
            }
        });
        assertEquals("wrong password", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((EditText) signIn.findViewById(ResourceIds.ViewIds.editTextPwd)).setText("demo1234");
        signIn.onSignInClick(null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return signIn.isFinishing();
            }
        });
        // Robolectric does not deliver the result on its own; this call passes the sign-in's
        // result intent back to the cloud screen.
        shadowOf(cloud).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());

        // the account's buildings; the sample building is picked
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.buildingDialog != null && cloud.buildingDialog.listView.getCount() > 0;
            }
        });
        picture(cloud.buildingDialog.getWindow().getDecorView(), "buildings");
        int sample = 0;
        // Walks the list until it reaches building "1001", the sample building in the stub data.
        while (!"1001".equals(cloud.buildingDialog.getBuilding(sample).id))
            sample++;
        cloud.buildingDialog.listView.performItemClick(null, sample, sample);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.isFinishing();
            }
        });
        // The download is complete once the building's floor list is saved under the app's files
        // directory.
        assertTrue(new File(app.getFilesDir(), "SAILSMap/1001/floorlist.xml").isFile());
        final SampleActivity map = next(cloud, SampleActivity.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Taps need a laid-out map, and centre() needs the floors, so both must be ready
                // first.
                return map.mapView.getWidth() > 0 && !map.sailsEngine.getFloorNames().isEmpty();
            }
        });

        // from a long-pressed start region to a tapped one, on the floor shown
        String floor = map.sailsEngine.getFloorNames().get(0);
        // The long press sets the start region and the tap after it sets the destination.
        tap(map.mapView, centre(map, floor, "Shop C"), 700);
        tap(map.mapView, centre(map, floor, "Shop D"), 50);
        final TextView distance = map.findViewById(R.id.distanceView);
        assertEquals(View.VISIBLE, distance.getVisibility());
        // Runs at least 10 rounds and at most 100, stopping early once the distance text appears;
        // real sleeps give the routing thread time while the looper delivers its posted update.
        for (int i = 0; i < 100 && (i < 10 || distance.getText().length() == 0); i++) { // the route is drawn on its own thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        picture(map.getWindow().getDecorView(), "sample-route");
        assertTrue(distance.getText().toString().startsWith("Total Routing Distance: "));

        // a pin
        map.findViewById(R.id.pinMarker).performClick();
        // In pin mode, a tap at the map's centre must toast the point's coordinates, which begin
        // "(25.040" for the sample building.
        tap(map.mapView, new Point(map.mapView.getWidth() / 2, map.mapView.getHeight() / 2), 50);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("(25.040"));

        // the side menu: a region of the other floor
        shadowOf(map).clickMenuItem(android.R.id.home);
        assertTrue(map.lmenu.isMenuShowing());
        android.widget.ExpandableListView regions = map.findViewById(R.id.expandableListView);
        // Index 1 is the ground floor because the groups follow the floor order, upper first.
        int ground = 1; // the groups follow the floors: upper, ground
        regions.expandGroup(ground);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // performItemClick takes a flat list position, so the packed child position of the first
        // region is converted first.
        regions.performItemClick(null, regions.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(ground, 0)), 0);
        assertFalse(map.lmenu.isMenuShowing());
        // Choosing a region on the other floor closes the menu and switches the map to that floor.
        assertEquals("1F", map.mapView.getCurrentBrowseFloorName());
        map.onBackPressed();
        // Back from the map returns to the cloud screen, not to the launcher.
        assertEquals(CloudActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lets the route update and the map draw its layers on their own threads. */
    static void settle() throws InterruptedException {
        // 20 rounds take about 600 ms of real time and advance the looper by 1000 ms in all,
        // giving both the worker threads and the posted UI work a chance to finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The regions under the icon markers of the floor picked ("?" for a marker on none of its regions). */
    static String markers(SampleActivity map, int floor) throws Exception {
        ((Spinner) map.findViewById(R.id.spinner)).setSelection(floor);
        settle();
        picture(map.getWindow().getDecorView(), "route-" + map.mapView.getCurrentBrowseFloorName());
        List<String> shown = new ArrayList<String>();
        for (Overlay overlay : map.mapView.getOverlays())
            if (overlay instanceof OverlayContainer)
                for (Object item : ((OverlayContainer) overlay).getItems())
                    if (item instanceof DrawableUtils) {
                        String under = "?";
                        // A region matches only when its latitude and longitude equal the marker's
                        // GeoPoint exactly, so a marker placed anywhere else stays "?".
                        for (Station region : map.sailsEngine.getBuildingsOnFloor(map.mapView.getCurrentBrowseFloorName()))
                            if (new GeoPoint(region.getLatitude(), region.getLongitude()).equals(((DrawableUtils) item).getGeoPoint()))
                                under = region.name;
                        shown.add(under);
                    }
        Collections.sort(shown);
        return shown.toString();
    }

    @Test
    public void aRouteAcrossFloorsShowsEachMarkerOnItsOwnFloor() throws Exception {
        // Copies the stub building into the files directory, as a finished download would leave
        // it, so the map opens without any cloud round trip.
        Path from = new File("stubs/cloud/buildings/1001").toPath();
        for (Path f : (Iterable<Path>) Files.walk(from)::iterator)
            if (!Files.isDirectory(f)) {
                File to = new File(app.getFilesDir(), "SAILSMap/1001/" + from.relativize(f));
                to.getParentFile().mkdirs();
                Files.copy(f, to.toPath());
            }
        // The saved building ID tells SampleActivity which package to load.
        app.getSharedPreferences("saved_cloud_building", 0).edit().putString("buildingID", "1001").commit();
        SampleActivity map = Robolectric.buildActivity(SampleActivity.class,
                new Intent(app, SampleActivity.class).putExtra("BuildMode", false)).setup().get();
        settle();
        // from the upper floor's Shop C, shown first, down the stairs to the ground floor's Cafe
        tap(map.mapView, centre(map, "2F", "Shop C"), 700);
        ((Spinner) map.findViewById(R.id.spinner)).setSelection(1);
        settle();
        tap(map.mapView, centre(map, "1F", "Cafe"), 50);
        settle();
        // A fixed position and zoom 19 keep both floors' markers on screen for the checks below.
        map.mapView.getMapViewPosition().setMapPosition(new MapPosition(new GeoPoint(25.0402, 121.5003), 19));
        // The ground floor must show only the destination, while the upper floor shows the start
        // and the stairs that lead down.
        assertEquals("[Cafe]", markers(map, 1));
        assertEquals("[Shop C, Stairs 2F]", markers(map, 0));
    }

    @Test
    public void aFailedDownloadShowsTheBuildingsAgain() throws Exception {
        // With stored credentials the cloud screen signs in by itself and goes straight to the
        // building list.
        app.getSharedPreferences("signin", 0).edit().putString("username", "demo@fenrovia.example").putString("password", "demo1234").commit();
        final CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.buildingDialog != null && cloud.buildingDialog.listView.getCount() > 0;
            }
        });
        // the annex has no map package on the server
        int annex = "1002".equals(cloud.buildingDialog.getBuilding(0).id) ? 0 : 1;
        cloud.buildingDialog.listView.performItemClick(null, annex, annex);
        shadowOf(Looper.getMainLooper()).idle();
        // The server's error is shown in the status line and the building list stays open for
        // another pick.
        assertEquals("no map zip in this building", cloud.statusText.getText().toString());
        assertTrue(cloud.buildingDialog.isShowing());
        // 1 - annex is the other row; this relies on the list holding exactly these two buildings.
        cloud.buildingDialog.listView.performItemClick(null, 1 - annex, 1 - annex);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.isFinishing();
            }
        });
        assertEquals(SampleActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCloudMenuOpensSettingsTheMonitorAndTheEditor() throws Exception {
        app.getSharedPreferences("signin", 0).edit().putString("username", "demo@fenrovia.example").putString("password", "demo1234").commit();
        final CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.buildingDialog != null;
            }
        });
        shadowOf(cloud).clickMenuItem(R.id.menu_cloud_settings);
        Intent settings = shadowOf(cloud).getNextStartedActivityForResult().intent;
        assertEquals(CloudSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // logged out there: back here, the sign-in comes again
        app.getSharedPreferences("signin", 0).edit().putString("username", "").commit();
        // Returning with userChanged true makes the cloud screen start the sign-in again.
        shadowOf(cloud).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("userChanged", true));
        assertEquals(SignInActivity.class.getName(), shadowOf(cloud).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(cloud).clickMenuItem(R.id.menu_beacon_monitor);
        assertEquals(BeaconScanActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
        shadowOf(cloud).clickMenuItem(R.id.menu_editor);
        assertEquals(MainActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
    }
}
