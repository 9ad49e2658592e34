/*
 * Talks to a map cloud service over HTTP: it logs in, lists buildings and their floors, downloads
 * a building's map archive, asks the server to package one, and uploads beacon lists and per-floor
 * archives. A caller sets Credentials whose cookie is filled in, loads buildings, picks one with
 * setSelectedBuilding, then loads its floors; the floor uploads look up floor ids in that loaded
 * list. Each network method starts a new thread and reports through Callback from that thread. The
 * read and package methods treat a 302 as an ended session: reauthenticate posts the stored
 * username and password, replaces the cookie, and the method calls itself again.
 */
package com.fenrovia.cloud;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.Header;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.HeaderElement;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SailsCloudClient {

    private static final String TAG = SailsCloudClient.class.getSimpleName();
    /**
     * Absolute path of the device's external storage root, computed once when the class loads.
     */
    private static final String storageRoot = Environment
            .getExternalStorageDirectory().getAbsolutePath();


    /**
     * Shared across all instances; each constructor call replaces it with the context it was
     * given.
     */
    private static Context appContext;
    private Context context;

    /**
     * Filled lazily from the context's cache directory by downloadMapZip, which writes map.zip
     * there.
     */
    private File cacheDir = null;

    /**
     * Connection settings built once in the constructor and attached to this instance's GET
     * requests and upload posts.
     */
    private final BasicHttpParams httpParams;

    /** The server's base, read when each request is made; the setting cloud.server can change it. */
    private static String baseUrl() {
        return System.getProperty("cloud.server", "http://cloud.mapservice.example");
    }

    /**
     * Paths appended to baseUrl(). The floor list path ends in a query key, so the building id is
     * appended directly: building id b1 gives baseUrl() + /floor/list?buildingId=b1.
     */
    private static String buildingListPath = "/building/list";
    private static String floorListPath = "/floor/list?buildingId=";
    private static String floorReadPath = "/floor/read/";

    private static String authPath = "/authMobile";

    /**
     * Last token from a login response, shared by all instances; login and reauthenticate
     * overwrite it only when the response has a non-null token field.
     */
    private static String authToken = "";


    /**
     * Query prefixes that parseFloor joins with baseUrl() and the id from the floor JSON to form
     * full download URLs.
     */
    private static String mapUrl = "/floor/getMap?map=";
    private static String renderUrl = "/floor/getRender?render=";
    private static String regionUrl = "/floor/getRegion?region=";
    private static String pathUrl = "/floor/getPath?path=";


    /**
     * Joined in loadBuildings with baseUrl() and a building's mapzip value to build
     * FileConfig.mapZipUrl.
     */
    private static String mapzipUrl = "/building/getMapzip?mapzip=";

    private static String packageMapzipUrl = "/building/packageMapzip";

    private static String uploadRenderUrl = "/floor/uploadRenderAndRegion";

    private static String uploadMapzipUrl = "/floor/uploadMapzip";
    private static String uploadBtlezipUrl = "/floor/uploadBtlezip";

    private static String uploadBeaconUrl = "/building/uploadBeaconlist";

    /**
     * Cleared and refilled in place by loadBuildings and loadFloors from worker threads; the
     * getters hand out these same list objects.
     */
    private List<FileConfig> buildings = new ArrayList<FileConfig>();
    private List<Floor> floors = new ArrayList<Floor>();
    /**
     * Set only by the caller; loadFloors, downloadMapZip, packageBuildingMapZip and
     * uploadBeaconList read it and do not start a request while it is null.
     */
    private FileConfig selectedBuilding = null;

    private Floor selectedFloor = null;

    /**
     * Holds the login and the cookie sent with requests; loadBuildings and reauthenticate return
     * without doing anything while it is null.
     */
    private Credentials credentials = null;




    /**
     * Stores the context for cache access and sets 30-second connect and read timeouts. Redirects
     * are turned off so that a 302 reaches the status checks that treat it as an ended session,
     * instead of being followed.
     */
    public SailsCloudClient(Context context) {
        appContext = context;
        this.context = context;
        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        HttpClientParams.setRedirecting(httpParams, false);
    }


    /**
     * A new client is made on every call, so connections are not shared between requests; a null
     * argument yields a client built on empty BasicHttpParams.
     */
    public static HttpClient createHttpClient(HttpParams params) {
        if (params == null) {
            return new DefaultHttpClient(new BasicHttpParams());
        } else
            return new DefaultHttpClient(params);
    }


    /**
     * Synchronous login that blocks the calling thread, with 10 s to connect and 20 s per read.
     * Returns name/value pairs: success is true only when the status is 200 and at least one
     * Set-Cookie header came back, and then cookie holds the first such header's value; response
     * carries the body whenever one was read. An exception leaves the list empty, so a single
     * success=false pair is added at the end.
     */
    public static List<NameValuePair> login(String username,
                                       String password) {
        // Short timeouts for this call, attached to the request rather than the client.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        HttpPost post = new HttpPost(baseUrl() + authPath);
        post.setParams(httpParams);

        List<NameValuePair> result = new ArrayList<NameValuePair>();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));

        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));



            // Built with null params, so the client carries no settings of its own; the timeouts
            // above travel on the request.
            HttpClient client = createHttpClient(null);

            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                String json = EntityUtils.toString(response.getEntity());
                // The token is optional: a body that is not JSON or lacks it leaves authToken
                // unchanged and does not change the result pairs.
                try {
                    JSONObject res_obj = new JSONObject(json);
                    if (!res_obj.isNull("token")) {
                        authToken = res_obj.getString("token");
                    }
                } catch (Exception e) {
                }
                String cookie = null;
                Header[] cookies = response.getHeaders("Set-Cookie");
                // A 200 without a cookie still counts as failure, because the other requests need
                // the cookie header.
                if (cookies.length == 0) {
                    result.add(new BasicNameValuePair("success", "false"));
                    result.add(new BasicNameValuePair("response", json));
                } else {
                    // Only the first Set-Cookie header is kept, and its value is used whole.
                    cookie = cookies[0].getValue();
                    result.add(new BasicNameValuePair("success", "true"));
                    result.add(new BasicNameValuePair("cookie", cookie));
                    result.add(new BasicNameValuePair("response", json));
                }

            } else {
                String json = EntityUtils.toString(response.getEntity());
                result.add(new BasicNameValuePair("success", "false"));
                result.add(new BasicNameValuePair("response", json));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The list is still empty here only when one of the exceptions above was caught.
        if (result.isEmpty())
            result.add(new BasicNameValuePair("success", "false"));

        return result;

    }

    /**
     * Receives the results of the asynchronous methods on the worker thread that made the request,
     * not on the caller's thread; msg is empty on most successes and holds a server body or
     * exception text on failure.
     */
    public static interface Callback {
        void onSuccess(String msg);

        void onFailure(String msg);
    }

    /**
     * Keeps the username and password so reauthenticate can log in again, plus the Cookie header
     * attached to each request. The cookie stays null until setCookie is called.
     */
    public static class Credentials {
        private final String username;
        private final String password;

        private Header cookie;


        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Wraps the raw Set-Cookie value as a request header named Cookie. getElements returns an
         * empty array, so only the name and value carry information.
         */
        public void setCookie(final String v) {
            cookie = new Header() {

                @Override
                public String getName() {
                    return "Cookie";
                }

                @Override
                public String getValue() {
                    return v;
                }

                @Override
                public HeaderElement[] getElements() {
                    return new HeaderElement[0];
                }
            };
        }

    }

    /**
     * Returns the live list that loadBuildings clears and refills from another thread.
     */
    public List<FileConfig> getBuildings() {
        return buildings;
    }

    public void setSelectedBuilding(FileConfig building) {
        selectedBuilding = building;
    }

    /**
     * Fetches the selected building's map archive with the stored cookie and saves it as map.zip
     * in the app cache directory, overwriting an earlier download. On success the building's
     * mapZip points at that file and onSuccess gets an empty message; a 302 runs reauthenticate
     * and, if it succeeds, calls this method again, which starts a fresh thread; other statuses
     * pass the response body to onFailure, and I/O errors pass the exception text.
     */
    public void downloadMapZip(final Callback callback) {
        // Resolved on first use so the cache directory is looked up only when a download is
        // requested.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        // These checks run on the calling thread, so these two failures are reported before any
        // thread starts.
        if (selectedBuilding == null) {
            callback.onFailure("no building select");
        } else if (selectedBuilding.mapZipUrl == null) {
            callback.onFailure("no map zip in this building");
        } else {
            new Thread(new Runnable() {
                public void run() {
                    HttpClient client = createHttpClient(httpParams);
                    HttpGet req = new HttpGet(selectedBuilding.mapZipUrl);
                    req.setHeader(credentials.cookie);
                    try {
                        HttpResponse response = client.execute(req);

                        if (response.getStatusLine().getStatusCode() == 200) {
                            HttpEntity entity = response.getEntity();
                            // try-with-resources closes the file even if writing the entity fails;
                            // that IOException then reaches onFailure below.
                            try (BufferedOutputStream outputStream = new BufferedOutputStream(
                                    new FileOutputStream(cacheDir + "/map.zip"))) {
                                entity.writeTo(outputStream);
                                outputStream.flush();
                            }

                            // mapZip is set only after the stream has been closed, so the file is
                            // fully written when it is published.
                            selectedBuilding.mapZip = new File(cacheDir + "/map.zip");
                            callback.onSuccess("");
                            return;
                        } else if (response.getStatusLine().getStatusCode() == 302) {
                            // session expired: log in again, then retry the download
                            reauthenticate(new Callback() {
                                @Override
                                public void onSuccess(String msg) {
                                    downloadMapZip(callback);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    callback.onFailure(msg);
                                }
                            });
                            return;
                        } else {
                            String json = EntityUtils.toString(response.getEntity());
                            callback.onFailure(json);
                            return;
                        }
                    } catch (ClientProtocolException e1) {
                        e1.printStackTrace();
                        callback.onFailure(e1.toString());
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        callback.onFailure(e1.toString());
                        return;
                    }
                }
            }).start();
        }

    }

    /**
     * The request methods read the cookie from these credentials, so they need it set first.
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Posts the beacon list file as a multipart form, with the selected building's id in _id and
     * the file in the beaconlist part. A 200 gives onSuccess with an empty message; any other
     * status, a 302 included, passes the body to onFailure with no new login; exceptions end in
     * onFailure with "network error". The callback may be null.
     */
    public void uploadBeaconList(final File listfile, final Callback callback) {
        if (selectedBuilding == null) {
            if (callback != null)
                callback.onFailure("wrong building id");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(baseUrl() + uploadBeaconUrl);
                post.setParams(httpParams);
                post.addHeader(credentials.cookie);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("_id", selectedBuilding.id);

                builder.addPart("beaconlist", new FileBody(listfile));

                HttpEntity entity = builder.build();

                try {
                    post.setEntity(entity);

                    HttpClient client = createHttpClient(null);
                    HttpResponse response = client.execute(post);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        // The body is read and dropped so the entity is fully consumed.
                        EntityUtils.toString(response.getEntity());

                        if (callback != null)
                            callback.onSuccess("");
                        return;
                    } else {
                        String json = EntityUtils.toString(response.getEntity());

                        if (callback != null)
                            callback.onFailure(json);

                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reached only after one of the catches above, because both status branches
                // return.
                if (callback != null)
                    callback.onFailure("network error");
            }
        }).start();
    }


    /**
     * Checks floorId against the floors loaded by loadFloors, on the calling thread, so floors
     * must be loaded first; an unknown id fails at once with "wrong floor id". The upload then
     * sends _id and the file in the mapzip part, and reports results the same way uploadBeaconList
     * does.
     */
    public void uploadFloorMapZip(final File mapzip, final String floorId, final Callback callback) {
        // floor serves only this existence check; the request sends floorId itself.
        Floor floor = null;
        for (Floor fl : floors) {
            if (fl.id.equals(floorId)) {
                floor = fl;
                break;
            }
        }

        if (floor == null) {
            if (callback != null)
                callback.onFailure("wrong floor id");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(baseUrl() + uploadMapzipUrl);
                post.setParams(httpParams);
                post.addHeader(credentials.cookie);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("_id", floorId);

                builder.addPart("mapzip", new FileBody(mapzip));

                HttpEntity entity = builder.build();

                try {
                    post.setEntity(entity);

                    HttpClient client = createHttpClient(null);
                    HttpResponse response = client.execute(post);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        EntityUtils.toString(response.getEntity());

                        if (callback != null)
                            callback.onSuccess("");
                        return;
                    } else {
                        String json = EntityUtils.toString(response.getEntity());

                        if (callback != null)
                            callback.onFailure(json);

                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (callback != null)
                    callback.onFailure("network error");
            }
        }).start();
    }

    /**
     * Copies each field that is present and non-null in the JSON onto floor, leaving the other
     * fields untouched. map, path and render become full URLs, so a map value of m1 gives
     * baseUrl() + /floor/getMap?map=m1, while region and mapzip are stored as given. layer is read
     * with getInt, so a value that cannot be read as an int throws JSONException to the caller.
     */
    public void parseFloor(JSONObject res_obj, Floor floor) throws JSONException {
        if (!res_obj.isNull("name")) {
            floor.name = res_obj.getString("name");
        }

        if (!res_obj.isNull("_id")) {
            floor.id = res_obj.getString("_id");
        }

        if (!res_obj.isNull("desc")) {
            floor.description = res_obj.getString("desc");
        }

        if (!res_obj.isNull("map")) {
            floor.map = baseUrl() + mapUrl + res_obj.getString("map");
        }

        if (!res_obj.isNull("path")) {
            floor.path = baseUrl() + pathUrl + res_obj.getString("path");
        }

        if (!res_obj.isNull("render")) {
            floor.render = baseUrl() + renderUrl + res_obj.getString("render");
        }

        if (!res_obj.isNull("region")) {
            floor.region = res_obj.getString("region");
        }

        if (!res_obj.isNull("mapzip")) {
            floor.mapzip = res_obj.getString("mapzip");
        }

        if (!res_obj.isNull("layer")) {
            floor.layer = res_obj.getInt("layer");
        }
    }

    /**
     * With no building selected, a new empty list is returned instead of floors left from an
     * earlier building.
     */
    public List<Floor> getFloors() {
        if (selectedBuilding == null)
            return new ArrayList<Floor>();
        else
            return floors;
    }

    /**
     * Requests the floor list for the selected building and rebuilds floors from the JSON array,
     * linking each Floor to that building. With no building selected it returns without calling
     * the callback. The callback is invoked without a null check, so one must be given.
     */
    public void loadFloors(final Callback callback) {
        if (selectedBuilding == null)
            return;

        new Thread(new Runnable() {
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                HttpGet req = new HttpGet(baseUrl() + floorListPath + selectedBuilding.id);
                req.setHeader(credentials.cookie);
                try {
                    HttpResponse response = client.execute(req);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String json = EntityUtils.toString(response.getEntity());

                        JSONArray res_obj = new JSONArray(json);
                        // Cleared only after the whole body parsed as an array; if a later element
                        // fails, floors keeps the entries added so far and onFailure gets the JSON
                        // error.
                        floors.clear();
                        for (int i = 0; i < res_obj.length(); ++i) {
                            Floor f = new Floor();
                            f.building = selectedBuilding;
                            JSONObject floor_obj = res_obj.getJSONObject(i);

                            parseFloor(floor_obj, f);

                            floors.add(f);
                        }
                        callback.onSuccess("");
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        // Once a new cookie is installed, the whole method runs again and fetches
                        // the list on a new thread.
                        reauthenticate(new Callback() {
                            @Override
                            public void onSuccess(String msg) {
                                loadFloors(callback);
                            }

                            @Override
                            public void onFailure(String msg) {
                                callback.onFailure(msg);
                            }
                        });
                    } else {
                        String json = EntityUtils.toString(response.getEntity());
                        callback.onFailure(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(e.toString());
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                }
            }
        }).start();
    }

    /**
     * Same flow as uploadFloorMapZip, but posts to the btlezip upload path and sends the file in
     * the btlezip part.
     */
    public void uploadFloorBtleZip(final File btlezip, final String floorId, final Callback callback) {
        Floor floor = null;
        for (Floor fl : floors) {
            if (fl.id.equals(floorId)) {
                floor = fl;
                break;
            }
        }

        if (floor == null) {
            if (callback != null)
                callback.onFailure("wrong floor id");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(baseUrl() + uploadBtlezipUrl);
                post.setParams(httpParams);
                post.addHeader(credentials.cookie);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("_id", floorId);

                builder.addPart("btlezip", new FileBody(btlezip));

                HttpEntity entity = builder.build();

                try {
                    post.setEntity(entity);

                    HttpClient client = createHttpClient(null);
                    HttpResponse response = client.execute(post);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        EntityUtils.toString(response.getEntity());

                        if (callback != null)
                            callback.onSuccess("");
                        return;
                    } else {
                        String json = EntityUtils.toString(response.getEntity());

                        if (callback != null)
                            callback.onFailure(json);

                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (callback != null)
                    callback.onFailure("network error");
            }
        }).start();
    }

    public FileConfig getSelectedBuilding() {
        return selectedBuilding;
    }


    /**
     * Asks the server to build the selected building's map archive by posting its id as the form
     * field _id. A 200 calls onSuccess without reading the body; a 302 logs in again and repeats
     * the call; any other status sends the body to onFailure. The callback is null-checked only in
     * the missing-building branch.
     */
    public void packageBuildingMapZip(final Callback callback) {
        if (selectedBuilding == null) {
            if (callback != null) {
                callback.onFailure("no current building is set");
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(baseUrl() + packageMapzipUrl);
                post.setParams(httpParams);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("_id", selectedBuilding.id));
                // setHeader replaces any header of the same name, so only the current cookie is
                // sent.
                post.setHeader(credentials.cookie);

                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                    HttpClient client = createHttpClient(null);
                    HttpResponse response = client.execute(post);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        callback.onSuccess("");
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        reauthenticate(new Callback() {
                            @Override
                            public void onSuccess(String msg) {
                                packageBuildingMapZip(callback);
                            }

                            @Override
                            public void onFailure(String msg) {
                                callback.onFailure(msg);
                            }
                        });
                    } else {
                        String json = EntityUtils.toString(response.getEntity());
                        callback.onFailure(json);
                    }
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                }
            }
        }).start();
    }

    /**
     * Fetches the building list and rebuilds buildings from the JSON array. name, _id, desc,
     * upfloor, downfloor and pub are read with throwing getters, so an element lacking one ends
     * the call in onFailure with the JSON error. mapzip is optional and, when present, becomes a
     * full URL: a value z1 gives baseUrl() + /building/getMapzip?mapzip=z1. With no credentials it
     * returns without calling the callback.
     */
    public void loadBuildings(final Callback callback) {
        if (credentials == null)
            return;

        new Thread(new Runnable() {
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                HttpGet req = new HttpGet(
                        baseUrl() + buildingListPath);
                req.setHeader(credentials.cookie);
                try {
                    HttpResponse response = client.execute(req);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String json = EntityUtils.toString(response.getEntity());

                        JSONArray res_obj = new JSONArray(json);
                        // As in loadFloors, entries added before a failing element stay in the
                        // list.
                        buildings.clear();
                        for (int i = 0; i < res_obj.length(); ++i) {
                            FileConfig f = new FileConfig();
                            JSONObject building_obj = res_obj.getJSONObject(i);
                            f.name = building_obj.getString("name");
                            f.id = building_obj.getString("_id");
                            f.description = building_obj.getString("desc");
                            f.upFloors = building_obj.getInt("upfloor");
                            f.downFloors = building_obj.getInt("downfloor");
                            f.isPublic = building_obj.getBoolean("pub");

                            if (!building_obj.isNull("mapzip")) {
                                f.mapZipUrl = baseUrl() + mapzipUrl
                                        + building_obj.getString("mapzip");
                            }

                            buildings.add(f);
                        }
                        callback.onSuccess("");
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        reauthenticate(new Callback() {
                            @Override
                            public void onSuccess(String msg) {
                                loadBuildings(callback);
                            }

                            @Override
                            public void onFailure(String msg) {
                                callback.onFailure(msg);
                            }
                        });
                    } else {
                        String json = EntityUtils.toString(response.getEntity());
                        callback.onFailure(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(e.toString());
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                }
            }
        }).start();
    }

    /**
     * Logs in again with the stored username and password and, on a 200 with a Set-Cookie header,
     * installs the first cookie into credentials before calling onSuccess. The message passed on
     * is the token when the body has one, otherwise the raw body. A non-200 passes the body's
     * message field, or the whole body, to onFailure. A body that is not JSON, or any I/O error,
     * ends in onFailure with "error". With no credentials it returns and the callback is never
     * called.
     */
    public void reauthenticate(final Callback callback) {
        if (credentials == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(baseUrl() + authPath);
                // Uses this instance's 30-second timeouts, unlike the static login.
                post.setParams(httpParams);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", credentials.username));
                params.add(new BasicNameValuePair("password", credentials.password));

                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                    HttpClient client = createHttpClient(null);
                    HttpResponse response = client.execute(post);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String json = EntityUtils.toString(response.getEntity());
                        JSONObject res_obj = new JSONObject(json);
                        if (!res_obj.isNull("token")) {
                            json = res_obj.getString("token");
                            authToken = json;
                        }

                        String cookie = null;
                        Header[] cookies = response.getHeaders("Set-Cookie");

                        // A 200 without Set-Cookie is reported as failure, and the previous cookie
                        // stays in place.
                        if (cookies.length == 0) {
                            if (callback != null) {
                                callback.onFailure(json);
                            }
                        } else {
                            cookie = cookies[0].getValue();
                            // Replaces the header object; requests that were already built keep
                            // the header they were given.
                            credentials.setCookie(cookie);
                            if (callback != null) {
                                callback.onSuccess(json);
                            }
                        }
                        // Both status branches return, so the generic failure at the end runs only
                        // after a caught exception.
                        return;
                    } else {
                        String json = EntityUtils.toString(response.getEntity());
                        JSONObject res_obj = new JSONObject(json);
                        if (!res_obj.isNull("message")) {
                            json = res_obj.getString("message");
                        }
                        if (callback != null) {
                            callback.onFailure(json);
                        }
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (callback != null)
                    callback.onFailure("error");
            }
        }).start();
    }
}
