/*
 * Fetches a building's details from a server and downloads that building's map zip into the app
 * cache, each on its own background thread, and reports results through listener callbacks. The
 * constructor builds the verifier from the app's signing certificate digest and package name.
 * initHeaders turns the verifier, a token and the engine version into three static headers that
 * both requests send, so it must run before either request. fetchBuilding fills the shared
 * building record, and downloadMapZip then reads that record's id and map zip URL, so a successful
 * fetch has to come first.
 */
package com.fenrovia.engine;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class BuildingClient {
    private static final String TAG = BuildingClient.class.getSimpleName();
    /** The server's base, read when each request is made; the setting engine.server can change it. */
    static String baseUrl() {
        return System.getProperty("engine.server", "http://cloud.indoorplatform.example");
    }
    /**
     * Relative paths appended to baseUrl(); fetching id "b1" requests baseUrl() +
     * "/building/read/b1".
     */
    private static String buildingPath = "/building/read/";
    private static String globalVersionPath = "/sdk/globalVersion/read";
    /**
     * Ends in a query parameter, so the server's mapzip value becomes that parameter's value.
     */
    private static String mapZipPath = "/building/getMapzip?mapzip=";
    /**
     * Static, so every instance sends the same three headers; initHeaders fills the slots, and
     * they stay null until it runs.
     */
    private static Header[] headers = new Header[3];
    private static String verifier = null;
    private static String apiKey = null;
    private File cacheDir = null;
    private File tempDir = null;
    /**
     * Replaced by a new record on each 200 response in fetchBuilding; downloadMapZip reads its id
     * and mapZipUrl.
     */
    DownloadRecord building = new DownloadRecord();
    File mapZipFile = null;
    /**
     * Checked after each buffer read; once true, the copy loop stops and the partly written zip is
     * left on disk.
     */
    boolean cancelled = false;

    private Context context;
    private final BasicHttpParams httpParams;

    public BuildingClient(Context c) {
        this.context = c;

        // set up HttpClient parameters
        this.httpParams = new BasicHttpParams();
        // Connect timeout 10 s, socket timeout 20 s. Redirects are turned off so a redirect status
        // reaches fetchBuilding's non-OK branch.
        HttpConnectionParams.setConnectionTimeout(this.httpParams, 10000);
        HttpConnectionParams.setSoTimeout(this.httpParams, 20000);
        HttpClientParams.setRedirecting(this.httpParams, false);
        try {
            // build the verifier from the apk signature hash and the package name
            Log.d("Package Name: ", this.context.getPackageName());
            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), PackageManager.GET_SIGNATURES);
            // The verifier is overwritten on each pass, so with several signatures only the last
            // one's digest is kept.
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("Hash key:", keyHash);
                // Base64.DEFAULT adds line breaks, which must be removed for a header value; the
                // result has the form "hash;package.name".
                verifier = keyHash.replace("\n","");
                verifier += ";" + this.context.getPackageName();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm",e.toString());
        } catch (Exception e) {
            Log.e("exception",e.toString());
        }
    }

    /**
     * fetchBuilding creates a new client per request, but all of them share httpParams, so
     * setTimeouts affects later fetches.
     */
    public static HttpClient createRequestExecutor(HttpParams params) {
        return new DefaultHttpClient(params);
    }

    /**
     * Zero keeps the current value. Only the HttpClient path uses these params; downloadMapZip
     * sets its own connect timeout.
     */
    void setTimeouts(int connectTimeout, int readTimeout) {
        if (connectTimeout != 0) {
            HttpConnectionParams.setConnectionTimeout(this.httpParams, connectTimeout);
        }

        if (readTimeout != 0) {
            HttpConnectionParams.setSoTimeout(this.httpParams, readTimeout);
        }

    }


    /**
     * download map.zip
     */
    void downloadMapZip(final MapEngine.DownloadListener progressListener) {
        // These two checks run on the caller's thread, so those failures are reported
        // synchronously; later failures arrive on the worker thread.
        if (!isNetworkAvailable()) {
            progressListener.onFailure("no internet");
            return;
        }
        //check cache dir
        if (this.cacheDir == null) {
            this.cacheDir = this.context.getCacheDir();
        }
        // Null before any fetch, and after a fetch whose response had a null or missing mapzip.
        if (this.building.mapZipUrl == null) {
            progressListener.onFailure("no map zip in this building");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //start download the stream from server
                    URL url = new URL(building.mapZipUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setConnectTimeout(20000);
                    // Needs initHeaders to have run first, or headers[0] is null.
                    urlConnection.setRequestProperty(headers[0].getName(), headers[0].getValue());
                    urlConnection.setRequestProperty(headers[1].getName(), headers[1].getValue());
                    urlConnection.setRequestProperty(headers[2].getName(), headers[2].getValue());
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConnection.getInputStream();
                        int contentLength = urlConnection.getContentLength();
                        // -1 means the server sent no Content-Length; 0 would divide by zero in
                        // the progress calculation.
                        if (contentLength == 0 || contentLength == -1) {
                            progressListener.onFailure("package length error");
                            return;
                        }
                        long totalLength = 0;
                        int bytes = 0;
                        String zipFileName = building.id + ".zip";
                        File zipFile = new File(cacheDir + "/" + zipFileName);
                        // The file name comes from the server's building id, so an id such as
                        // "../x" that resolves outside the cache is rejected.
                        if (!isInsideDir(cacheDir, zipFile)) {
                            is.close();
                            progressListener.onFailure("invalid map zip name");
                            return;
                        }
                        building.mapZip = zipFile;
                        mapZipFile = building.mapZip;
                        // both streams close also when the network drops mid-stream
                        try (is; OutputStream os = new FileOutputStream(mapZipFile)) {
                            byte[] buffer = new byte[4096];
                            while ((bytes = is.read(buffer)) != -1) {
                                if (cancelled) break;
                                os.write(buffer, 0, bytes);
                                totalLength += bytes;
                                // totalLength is a long, so multiplying by 100 does not overflow;
                                // with contentLength 10000, the first 4096 bytes report 40.
                                progressListener.onResult(false, (int) (totalLength * 100/contentLength));
                            }
                            //flush and report completion, or the cancel
                            os.flush();
                        }
                        // Runs after the try block has closed both streams, so a listener that
                        // sees completion can read the finished file.
                        if (!cancelled) progressListener.onResult(true, 100);
                        else progressListener.onFailure("cancelled");
                    }
                    else {
                        progressListener.onFailure("network error!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    progressListener.onFailure(e.toString());
                }
            }
        }).start();
    }

    /**
     * The trailing separator keeps a sibling such as /cache2/x from matching the base /cache.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The verifier and version are copied when this runs, so later changes to them are not seen
     * until it is called again.
     */
    void initHeaders(final String token) {
        final String verifierValue = verifier;
        final String version = MapEngine.versionString;
        //build the request headers
        headers[0] = new Header() {
            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                // The token is sent exactly as given, with no scheme prefix added.
                return token;
            }

            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };
        headers[1] = new Header() {
            @Override
            public String getName() {
                return "Verifier";
            }

            @Override
            public String getValue() {
                return verifierValue;
            }

            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };
        headers[2] = new Header() {
            @Override
            public String getName() {
                return "Version";
            }

            @Override
            public String getValue() {
                // For example, version "2.1" gives "android;2.1".
                return "android;" + version;
            }

            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };
    }
    /**
     * fetch building infos based on buildingId
     */
    void fetchBuilding(final String buildingId, final MapEngine.ResultListener responseListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh client per call; all clients share httpParams.
                HttpClient requestExecutor = createRequestExecutor(httpParams);
                HttpGet request = new HttpGet(baseUrl() + buildingPath + buildingId);
                request.setHeaders(headers);
                try {
                    HttpResponse response = requestExecutor.execute(request);
                    if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                        //read the response body as a string
                        String responseContent = EntityUtils.toString(response.getEntity());
                        // The record is replaced before parsing, so a JSONException partway
                        // through leaves building partly filled.
                        building = new DownloadRecord();

                        JSONObject jsonData = new JSONObject(responseContent);
                        // getString, getInt and getBoolean throw JSONException when a key is
                        // missing or has the wrong type; that error goes to onRequestError.
                        building.name = jsonData.getString("name");
                        building.id = jsonData.getString("_id");
                        building.description = jsonData.getString("desc");
                        building.upFloors = jsonData.getInt("upfloor");
                        building.downFloors = jsonData.getInt("downfloor");
                        building.isPublic = jsonData.getBoolean("pub");
                        if(!jsonData.isNull("mapzip")) {
                            // Turns a server value "m.zip" into baseUrl() +
                            // "/building/getMapzip?mapzip=m.zip".
                            building.mapZipUrl = baseUrl() + mapZipPath + jsonData.getString("mapzip");
                        }
                        if (!jsonData.isNull("mapzipUpdateTime")) {
                            building.mapZipUpdateTime = jsonData.getString("mapzipUpdateTime");
                        }
                        // The empty string only signals success; callers read the parsed data from
                        // building.
                        responseListener.onResponse("");
                    }
                    else {
                        // a redirect (302) or any other status: the body says why
                        final String responseContent =  EntityUtils.toString(response.getEntity());
                        responseListener.onRequestError(responseContent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onRequestError(e.toString());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    responseListener.onRequestError(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    responseListener.onRequestError(e.toString());
                }
            }
        }).start();
    }
    public boolean isNetworkAvailable() {
        Context context = this.context;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting also returns true while a network is still connecting, so a
        // download can start before the link is up.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
