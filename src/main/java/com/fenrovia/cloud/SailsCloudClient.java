package com.fenrovia.cloud;

import a.a.b.b.c.h;
import a.a.b.b.f_2;
import a.a.b.b.j;
import a.a.b.e_2;
import a.a.b.g.a.a.d;
import a.a.b.h.b.k;
import a.a.b.j.l;
import a.a.b.k.e;
import a.a.b.k_2;
import a.a.b.n.f;
import a.a.b.s;
import a.a.b.y;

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
    private static final String storageRoot = Environment
            .getExternalStorageDirectory().getAbsolutePath();


    private static Context appContext;
    private Context context;

    private File cacheDir = null;

    private final a.a.b.k.b_2 httpClient;

    private static String baseUrl = "http://cloud.mapservice.example";

    private static String buildingListPath = "/building/list";
    private static String floorListPath = "/floor/list?buildingId=";
    private static String floorReadPath = "/floor/read/";

    private static String authPath = "/authMobile";

    private static String authToken = "";


    private static String mapUrl = baseUrl + "/floor/getMap?map=";
    private static String renderUrl = baseUrl + "/floor/getRender?render=";
    private static String regionUrl = baseUrl + "/floor/getRegion?region=";
    private static String pathUrl = baseUrl + "/floor/getPath?path=";


    private static String mapzipUrl = baseUrl
            + "/building/getMapzip?mapzip=";

    private static String packageMapzipUrl = baseUrl + "/building/packageMapzip";

    private static String uploadRenderUrl = baseUrl
            + "/floor/uploadRenderAndRegion";

    private static String uploadMapzipUrl = baseUrl + "/floor/uploadMapzip";
    private static String uploadBtlezipUrl = baseUrl + "/floor/uploadBtlezip";

    private static String uploadBeaconUrl = baseUrl + "/building/uploadBeaconlist";

    private List<FileConfig> buildings = new ArrayList<FileConfig>();
    private List<Floor> floors = new ArrayList<Floor>();
    private FileConfig selectedBuilding = null;

    private Floor selectedFloor = null;

    private Credentials credentials = null;




    public SailsCloudClient(Context context) {
        appContext = context;
        this.context = context;
        httpClient = new a.a.b.k.b_2();
        a.a.b.k.c.c(httpClient, 30000);
        a.a.b.k.c.a(httpClient, 30000);

        a.a.b.b.d.b_2.a(httpClient, false);
    }


    public static j createHttpClient(e cookieStore) {
        if (cookieStore == null) {
            return new k(new a.a.b.k.b_2());
        } else
            return new k(cookieStore);
    }


    public static List<y> login(String username,
                                       String password) {
        a.a.b.k.b_2 cookieStore = new a.a.b.k.b_2();
        a.a.b.k.c.c(cookieStore, 10000);
        a.a.b.k.c.a(cookieStore, 20000);

        h post = new h(baseUrl + authPath);
        post.a(cookieStore);

        List<y> result = new ArrayList<y>();

        List<y> params = new ArrayList<y>();
        params.add(new l("username", username));
        params.add(new l("password", password));

        try {
            post.a(new a.a.b.b.b.a_2(params, "UTF-8"));



            j client = createHttpClient(null);

            s response = client.a(post);
            if (response.a().b() == 200) {
                String json = f.c(response.b());
                try {
                    JSONObject res_obj = new JSONObject(json);
                    if (!res_obj.isNull("token")) {
                        authToken = res_obj.getString("token");
                    }
                } catch (Exception e) {
                }
                String cookie = null;
                e_2[] cookies = response.b("Set-Cookie");
                if (cookies.length == 0) {
                    result.add(new l("success", "false"));
                    result.add(new l("response", json));
                } else {
                    cookie = cookies[0].b();
                    result.add(new l("success", "true"));
                    result.add(new l("cookie", cookie));
                    result.add(new l("response", json));
                }

            } else {
                String json = f.c(response.b());
                result.add(new l("success", "false"));
                result.add(new l("response", json));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (f_2 e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (result.isEmpty())
            result.add(new l("success", "false"));

        return result;

    }

    public static interface Callback {
        void onSuccess(String msg);

        void onFailure(String msg);
    }

    public static class Credentials {
        private final String username;
        private final String password;

        private e_2 cookie;


        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public void setCookie(final String v) {
            cookie = new e_2() {

                @Override
                public String a() {
                    return "Cookie";
                }

                @Override
                public String b() {
                    return v;
                }

                @Override
                public a.a.b.f_2[] c() {
                    return new a.a.b.f_2[0];
                }
            };
        }

    }

    public List<FileConfig> getBuildings() {
        return buildings;
    }

    public void setSelectedBuilding(FileConfig building) {
        selectedBuilding = building;
    }

    public void downloadMapZip(final Callback callback) {
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (selectedBuilding == null) {
            callback.onFailure("no building select");
        } else if (selectedBuilding.description == null) {
            callback.onFailure("no map zip in this building");
        } else {
            new Thread(new Runnable() {
                public void run() {
                    j client = createHttpClient(httpClient);
                    a.a.b.b.c.f req = new a.a.b.b.c.f(selectedBuilding.description);
                    req.b(credentials.cookie);
                    try {
                        s response = client.a(req);

                        if (response.a().b() == 200) {
                            k_2 entity = response.b();
                            BufferedOutputStream outputStream = new BufferedOutputStream(
                                    new FileOutputStream(cacheDir + "/map.zip"));
                            entity.a(outputStream);
                            outputStream.flush();
                            outputStream.close();

                            selectedBuilding.file = new File(cacheDir + "/map.zip");
                            callback.onSuccess("");
                            return;
                        } else if (response.a().b() == 302) {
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
                        } else {
                            String json = f.c(response.b());
                            callback.onFailure(json);
                            return;
                        }
                    } catch (f_2 e1) {
                        e1.printStackTrace();
                        callback.onFailure(e1.toString());
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        callback.onFailure(e1.toString());
                        return;
                    }

                    callback.onFailure("");
                }
            }).start();
        }

    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void uploadBeaconList(final File listfile, final Callback callback) {
        if (selectedBuilding == null) {
            if (callback != null)
                callback.onFailure("wrong building id");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                h post = new h(uploadBeaconUrl);
                post.a(httpClient);
                post.a(credentials.cookie);

                a.a.b.g.a.j builder = a.a.b.g.a.j.a();
                builder.a(a.a.b.g.a.e.BROWSER_COMPATIBLE);
                builder.a("_id", selectedBuilding.name);

                builder.a("beaconlist", new d(listfile));

                k_2 entity = builder.c();

                try {
                    post.a(entity);

                    j client = createHttpClient(null);
                    s response = client.a(post);

                    if (response.a().b() == 200) {
                        f.c(response.b());

                        if (callback != null)
                            callback.onSuccess("");
                        return;
                    } else {
                        String json = f.c(response.b());

                        if (callback != null)
                            callback.onFailure(json);

                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (f_2 e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (callback != null)
                    callback.onFailure("network error");
            }
        }).start();
    }


    public void uploadFloorMapZip(final File mapzip, final String floorId, final Callback callback) {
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
                h post = new h(uploadMapzipUrl);
                post.a(httpClient);
                post.a(credentials.cookie);

                a.a.b.g.a.j builder = a.a.b.g.a.j.a();
                builder.a(a.a.b.g.a.e.BROWSER_COMPATIBLE);
                builder.a("_id", floorId);

                builder.a("mapzip", new d(mapzip));

                k_2 entity = builder.c();

                try {
                    post.a(entity);

                    j client = createHttpClient(null);
                    s response = client.a(post);

                    if (response.a().b() == 200) {
                        f.c(response.b());

                        if (callback != null)
                            callback.onSuccess("");
                        return;
                    } else {
                        String json = f.c(response.b());

                        if (callback != null)
                            callback.onFailure(json);

                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (f_2 e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (callback != null)
                    callback.onFailure("network error");
            }
        }).start();
    }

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
            floor.map = mapUrl + res_obj.getString("map");
        }

        if (!res_obj.isNull("path")) {
            floor.path = pathUrl + res_obj.getString("path");
        }

        if (!res_obj.isNull("render")) {
            floor.render = renderUrl + res_obj.getString("render");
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

    public List<Floor> getFloors() {
        if (selectedBuilding == null)
            return new ArrayList<Floor>();
        else
            return floors;
    }

    public void loadFloors(final Callback callback) {
        if (selectedBuilding == null)
            return;

        new Thread(new Runnable() {
            public void run() {
                j client = createHttpClient(httpClient);
                a.a.b.b.c.f req = new a.a.b.b.c.f(baseUrl + floorListPath + selectedBuilding.name);
                req.b(credentials.cookie);
                try {
                    s response = client.a(req);
                    if (response.a().b() == 200) {
                        String json = f.c(response.b());

                        JSONArray res_obj = new JSONArray(json);
                        floors.clear();
                        for (int i = 0; i < res_obj.length(); ++i) {
                            Floor f = new Floor();
                            f.building = selectedBuilding;
                            JSONObject floor_obj = res_obj.getJSONObject(i);

                            parseFloor(floor_obj, f);

                            floors.add(f);
                        }
                        callback.onSuccess("");
                    } else if (response.a().b() == 302) {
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
                        String json = f.c(response.b());
                        callback.onFailure(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
                } catch (f_2 e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                }
            }
        }).start();
    }

    public void uploadFloorBtleZip(final File mapzip, final String floorId, final Callback callback) {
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
                h post = new h(uploadBtlezipUrl);
                post.a(httpClient);
                post.a(credentials.cookie);

                a.a.b.g.a.j builder = a.a.b.g.a.j.a();
                builder.a(a.a.b.g.a.e.BROWSER_COMPATIBLE);
                builder.a("_id", floorId);

                builder.a("btlezip", new d(mapzip));

                k_2 entity = builder.c();

                try {
                    post.a(entity);

                    j client = createHttpClient(null);
                    s response = client.a(post);

                    if (response.a().b() == 200) {
                        f.c(response.b());

                        if (callback != null)
                            callback.onSuccess("");
                        return;
                    } else {
                        String json = f.c(response.b());

                        if (callback != null)
                            callback.onFailure(json);

                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (f_2 e) {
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
                h post = new h(packageMapzipUrl);
                post.a(httpClient);

                List<y> params = new ArrayList<y>();
                params.add(new l("_id", selectedBuilding.name));
                post.b(credentials.cookie);

                try {
                    post.a(new a.a.b.b.b.a_2(params, "UTF-8"));

                    j client = createHttpClient(null);
                    s response = client.a(post);

                    if (response.a().b() == 200) {
                        callback.onSuccess("");
                    } else if (response.a().b() == 302) {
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
                        String json = f.c(response.b());
                        callback.onFailure(json);
                    }
                } catch (f_2 e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                }
            }
        }).start();
    }

    public void loadBuildings(final Callback callback) {
        if (credentials == null)
            return;

        new Thread(new Runnable() {
            public void run() {
                j client = createHttpClient(httpClient);
                a.a.b.b.c.f req = new a.a.b.b.c.f(
                        baseUrl + buildingListPath);
                req.b(credentials.cookie);
                try {
                    s response = client.a(req);
                    if (response.a().b() == 200) {
                        String json = f.c(response.b());

                        JSONArray res_obj = new JSONArray(json);
                        buildings.clear();
                        for (int i = 0; i < res_obj.length(); ++i) {
                            FileConfig f = new FileConfig();
                            JSONObject building_obj = res_obj.getJSONObject(i);
                            f.type = building_obj.getString("name");
                            f.name = building_obj.getString("_id");
                            f.filepath = building_obj.getString("desc");
                            f.count = building_obj.getInt("upfloor");
                            f.limit = building_obj.getInt("downfloor");
                            f.enabled = building_obj.getBoolean("pub");

                            if (!building_obj.isNull("mapzip")) {
                                f.description = mapzipUrl
                                        + building_obj.getString("mapzip");
                            }

                            buildings.add(f);
                        }
                        callback.onSuccess("");
                    } else if (response.a().b() == 302) {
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
                        String json = f.c(response.b());
                        callback.onFailure(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(e.toString());
                } catch (f_2 e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    callback.onFailure(e1.toString());
                }
            }
        }).start();
    }

    public void reauthenticate(final Callback callback) {
        if (credentials == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                h post = new h(baseUrl + authPath);
                post.a(httpClient);

                List<y> params = new ArrayList<y>();
                params.add(new l("username", credentials.username));
                params.add(new l("password", credentials.password));

                try {
                    post.a(new a.a.b.b.b.a_2(params, "UTF-8"));

                    j client = createHttpClient(null);
                    s response = client.a(post);
                    if (response.a().b() == 200) {
                        String json = f.c(response.b());
                        JSONObject res_obj = new JSONObject(json);
                        if (!res_obj.isNull("token")) {
                            json = res_obj.getString("token");
                            authToken = json;
                        }

                        String cookie = null;
                        e_2[] cookies = response.b("Set-Cookie");

                        if (cookies.length == 0) {
                            if (callback != null) {
                                callback.onFailure(json);
                            }
                        } else {
                            cookie = cookies[0].b();
                            credentials.setCookie(cookie);
                            if (callback != null) {
                                callback.onSuccess(json);
                            }
                        }
                        return;
                    } else {
                        String json = f.c(response.b());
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
                } catch (f_2 e) {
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
