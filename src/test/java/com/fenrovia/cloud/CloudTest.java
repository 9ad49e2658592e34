/*
 * Tests the cloud client, the sign-in and cloud-settings activities, the building picker and the
 * engine's map download against a CloudServer started fresh for each test. The server serves stub
 * data from stubs/cloud and writes packages and uploads into a temporary work folder, which the
 * tests then inspect. Its base URL reaches the code under test through the cloud.server and
 * engine.server system properties. Asynchronous outcomes are recorded as strings such as "floors
 * ok" or "floors failed <message>" in a shared list. await polls that list while idling the main
 * looper so that callbacks posted there get to run.
 */
package com.fenrovia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovia.buildngo.CloudSettingsActivity;
import com.fenrovia.buildngo.R;
import com.fenrovia.cloudserver.CloudServer;
import com.fenrovia.engine.MapEngine;
import com.fenrovia.sailscloud.BuildingSelectDialog;
import com.fenrovia.sailscloud.ResourceIds;
import com.fenrovia.sailscloud.SignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud jobs, against the local cloud server started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The account the stub server accepts; with the password "nope" it answers with its "wrong
     * password" message instead.
     */
    static final String USER = "demo@fenrovia.example", PASSWORD = "demo1234";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    CloudServer server;
    /**
     * The server's output folder; packaging and upload tests check for files under it.
     */
    File work;
    Context app;
    /**
     * Filled only through record callbacks and cleared by tests that need results.get(0) to be the
     * newest outcome.
     */
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        work = temp.newFolder("work");
        // Port 0 lets the system choose a free port, so baseUrl is the only way to learn the
        // address.
        server = new CloudServer(0, new File("stubs/cloud"), work);
        server.start();
        // The client and engine take their server addresses from these properties;
        // anExpiredSessionIsRenewed later points cloud.server at a second server mid-test.
        System.setProperty("cloud.server", server.baseUrl());
        System.setProperty("engine.server", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Clearing the properties keeps one test's address, including the short-lived second
        // server's, out of the next test.
        server.stop();
        System.clearProperty("cloud.server");
        System.clearProperty("engine.server");
    }

    /** Waits, running the main looper, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // otherwise 200 rounds of 25 ms allow about five seconds. Each round also idles the main
        // looper so results posted there are delivered, and the last check fails with "timed out".
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Builds a callback that appends "<name> ok" or "<name> failed <message>"; a success message
     * is dropped.
     */
    SailsCloudClient.Callback record(final String name) {
        return new SailsCloudClient.Callback() {
            public void onSuccess(String msg) {
                results.add(name + " ok");
            }

            public void onFailure(String msg) {
                results.add(name + " failed " + msg);
            }
        };
    }

    /**
     * Matching on the name plus a space keeps "floors" from matching a "floorzip ok" entry.
     */
    void awaitResult(final String name) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (String r : results)
                    if (r.startsWith(name + " "))
                        return true;
                return false;
            }
        });
    }

    /**
     * Types the address and password into the form and presses sign-in with a null view; it
     * returns without waiting for the server.
     */
    SignInActivity signIn(String user, String password) throws Exception {
        final SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(ResourceIds.ViewIds.editTextEmail)).setText(user);
        ((EditText) activity.findViewById(ResourceIds.ViewIds.editTextPwd)).setText(password);
        activity.onSignInClick(null);
        return activity;
    }

    @Test
    public void signInKeepsTheAccountAndReturnsTheSession() throws Exception {
        final SignInActivity activity = signIn(USER, PASSWORD);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The activity finishes only once sign-in has gone through, so finishing is the
                // signal to check its result.
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The session comes back as a cookie extra on the result intent.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("cookie").startsWith("sid="));
        SharedPreferences prefs = app.getSharedPreferences("signin", 0);
        assertEquals(USER, prefs.getString("username", ""));
        assertEquals("", prefs.getString("password", "")); // the password is not kept
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndEmptyFieldsAToast() throws Exception {
        final SignInActivity activity = signIn(USER, "nope");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // ProgressDialog extends AlertDialog, so a progress dialog is excluded; otherwise
                // the wait could end on it before the error dialog appears.
                return ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("wrong password", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        // An empty address is rejected before any request, so its toast can be checked right away
        // without await.
        signIn("", PASSWORD);
        assertEquals(app.getString(ResourceIds.StringIds.wrongemail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cloudSettingsLogsOutAndSignsInAgain() throws Exception {
        // Seeding the stored account makes the settings screen show it as the account title.
        app.getSharedPreferences("signin", 0).edit().putString("username", USER).putString("password", PASSWORD).commit();
        ActivityController<CloudSettingsActivity> controller = Robolectric.buildActivity(CloudSettingsActivity.class).setup();
        CloudSettingsActivity settings = controller.get();
        // The preference fragment is looked up in the activity's content container.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen account = (PreferenceScreen) fragment.findPreference("account");
        assertEquals(USER, account.getTitle().toString());

        // The listener is called directly rather than through a click on the list.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        // The negative button logs out: the stored username is cleared and the sign-in activity is
        // started for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work that the button posts to the main looper before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default "x" makes the check require that "" is actually stored, not just that the
        // key is missing.
        assertEquals("", app.getSharedPreferences("signin", 0).getString("username", "x"));
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

        // Returning RESULT_OK from sign-in makes settings finish and report userChanged.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertTrue(settings.isFinishing());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("userChanged", false));
    }

    /**
     * The client has credentials but no session, so its first request must go through a sign-in.
     */
    SailsCloudClient client() {
        SailsCloudClient client = new SailsCloudClient(app);
        client.setCredentials(new SailsCloudClient.Credentials(USER, PASSWORD));
        return client;
    }

    @Test
    public void listsTheAccountsBuildingsInTheSelectDialog() throws Exception {
        SailsCloudClient client = client();
        // no session yet: the server's redirect makes the client sign in and ask again
        client.loadBuildings(record("buildings"));
        awaitResult("buildings");
        // Exactly one entry shows that the retry after signing in reports to the callback once,
        // not twice.
        assertEquals("[buildings ok]", results.toString());
        assertEquals(2, client.getBuildings().size());

        BuildingSelectDialog dialog = new BuildingSelectDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setOnShowListener(null);
        dialog.show();
        dialog.setBuildings(client.getBuildings());
        TextView count = (TextView) dialog.findViewById(ResourceIds.ViewIds.searchCountText);
        assertEquals("Total: 2 buildings", count.getText().toString());
        assertEquals(2, dialog.listView.getAdapter().getCount());
        // the rows show the names; a search keeps the matching ones
        assertTrue(dialog.getBuilding(0).name.equals("Annex") || dialog.getBuilding(1).name.equals("Annex"));
        // Typing a filter narrows the rows, and the count text switches from "Total: N buildings"
        // to "N Buildings Found"; "mall" matches "Demo Mall" despite the case.
        dialog.searchEdit.setText("mall");
        assertEquals("1 Buildings Found", count.getText().toString());
        assertEquals("Demo Mall", dialog.getBuilding(0).name);
    }

    /**
     * Loads the account's buildings and returns the one with id 1001; it throws AssertionError if
     * there is none.
     */
    FileConfig demoMall(SailsCloudClient client) throws Exception {
        client.loadBuildings(record("buildings"));
        awaitResult("buildings");
        for (FileConfig b : client.getBuildings())
            if (b.id.equals("1001"))
                return b;
        throw new AssertionError();
    }

    @Test
    public void floorsMapZipPackagingAndUploadsReachTheServer() throws Exception {
        SailsCloudClient client = client();
        client.setSelectedBuilding(demoMall(client));
        client.loadFloors(record("floors"));
        awaitResult("floors");
        List<String> names = new ArrayList<String>();
        for (Floor f : client.getFloors())
            names.add(f.name);
        // The floors come in the server's order, and "-20" is listed like any other floor.
        assertEquals("[1F, 2F, -20]", names.toString());
        // A floor's map field is a server URL that names the building, floor and file.
        assertTrue(client.getFloors().get(0).map.endsWith("/floor/getMap?map=1001/1F/map.xml"));

        client.downloadMapZip(record("zip"));
        awaitResult("zip");
        // downloadMapZip saves the archive as map.zip in the app's cache folder.
        try (ZipFile zip = new ZipFile(new File(app.getCacheDir(), "map.zip"))) {
            assertTrue(zip.getEntry("1F/region.xml") != null);
        }

        client.packageBuildingMapZip(record("package"));
        awaitResult("package");
        // The package is built on the server and stored under packages/<building id>.zip.
        assertTrue(new File(work, "packages/1001.zip").exists());

        // One small file serves for all three uploads.
        File list = temp.newFile("beaconlist.xml");
        try (FileOutputStream out = new FileOutputStream(list)) {
            out.write("<osm/>".getBytes());
        }
        // The three uploads start without waiting for each other, so their results may arrive in
        // any order; hence each is awaited and containsAll is used.
        client.uploadBeaconList(list, record("beacons"));
        client.uploadFloorMapZip(list, "-1", record("floorzip"));
        client.uploadFloorBtleZip(list, "-2", record("btlezip"));
        for (String name : new String[] {"beacons", "floorzip", "btlezip"})
            awaitResult(name);
        assertTrue(results.toString(), results.containsAll(java.util.Arrays.asList("beacons ok", "floorzip ok", "btlezip ok")));
        // Uploads are stored under uploads/<kind>/<action>/<id>/<field>. The building upload uses
        // the selected building's 1001, and the floor uploads use the ids passed in, -1 and -2.
        assertTrue(new File(work, "uploads/building/uploadBeaconlist/1001/beaconlist").exists());
        assertTrue(new File(work, "uploads/floor/uploadMapzip/-1/mapzip").exists());
        assertTrue(new File(work, "uploads/floor/uploadBtlezip/-2/btlezip").exists());
    }

    @Test
    public void anExpiredSessionIsRenewed() throws Exception {
        SailsCloudClient client = client();
        client.setSelectedBuilding(demoMall(client));
        // Dropping the server's sessions makes the client's cookie stale, so loadFloors has to
        // sign in again and repeat its request.
        server.expireSessions();
        client.loadFloors(record("floors"));
        awaitResult("floors");
        assertTrue(results.contains("floors ok"));
        assertEquals(3, client.getFloors().size());

        // a floor list that is not JSON fails, with no endless new logins
        com.sun.net.httpserver.HttpServer odd = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        odd.createContext("/", x -> {
            x.getResponseHeaders().add("Set-Cookie", "sid=odd");
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes());
            x.close();
        });
        odd.start();
        System.setProperty("cloud.server", "http://localhost:" + odd.getAddress().getPort());
        // Clearing the list makes results.get(0) the outcome of this call alone.
        results.clear();
        client.loadFloors(record("floors"));
        awaitResult("floors");
        // The second server is stopped before the assertion, so it is gone even when the assertion
        // fails.
        odd.stop(0);
        assertTrue(results.get(0), results.get(0).startsWith("floors failed"));
    }

    @Test
    public void theEngineDownloadsABuildingOnceAndLoadsIt() throws Exception {
        // The token is read from the JSON in the "response" pair of the login result; it stays
        // null if no such pair comes back.
        String token = null;
        for (NameValuePair v : SailsCloudClient.login(USER, PASSWORD))
            if (v.getName().equals("response"))
                token = new JSONObject(v.getValue()).getString("token");
        MapEngine engine = new MapEngine(Robolectric.buildActivity(Activity.class).setup().get());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The test records onDone as "local", a completed onResult as "downloaded" and failures
        // with their message.
        MapEngine.DownloadListener listener = new MapEngine.DownloadListener() {
            public void onDone() {
                events.add("local");
            }

            public void onFailure(String message) {
                events.add("failed " + message);
            }

            public void onResult(boolean completed, int progress) {
                if (completed)
                    events.add("downloaded");
            }
        };
        engine.downloadMap(token, "1001", listener);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("downloaded");
            }
        });
        // The building is unpacked under the files folder in SAILSMap/<building id>.
        File dir = new File(app.getFilesDir(), "SAILSMap/1001");
        assertTrue(new File(dir, "2F/rss.xml").exists());
        assertEquals("[1F, 2F]", engine.getFloorNames().toString());

        File zip = new File(app.getCacheDir(), "1001.zip");
        // The zip's modification time is how the test tells that a second request did not download
        // again.
        long downloaded = zip.lastModified();
        events.clear();
        engine.downloadMap(token, "1001", listener);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("local");
            }
        });
        // The half-second pause gives a late "downloaded" event time to show up before the list is
        // checked for exactly one entry.
        Thread.sleep(500);
        assertEquals("[local]", events.toString());
        assertEquals(downloaded, zip.lastModified());

        events.clear();
        // A building id the server does not know ends in a failure with this message.
        engine.downloadMap(token, "9999", listener);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals("[failed failed to get building info on network]", events.toString());
    }
}
