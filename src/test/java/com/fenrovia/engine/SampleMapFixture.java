package com.fenrovia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ScreenScale;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

/** A SailsMapView on the sample building, filling an activity's window, for the map and routing tests. */
abstract class SampleMapFixture {
    Activity activity;
    MapEngine engine;
    SailsMapView view;
    final List<String> events = new ArrayList<String>();

    @Before
    public void open() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new MapEngine(activity);
        engine.loadMapFile(MapEngineLoadTest.SAMPLE);
        view = new SailsMapView(activity);
        view.setSAILSEngine(engine);
        activity.setContentView(view);
        idle(0);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the renderer thread paint, then draws the view as the screen would show it. */
    Bitmap draw() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            idle(60);
        }
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        view.draw(c);
        return b;
    }

    /** The screen pixel of a point, with the map unrotated. */
    Point screen(double lat, double lon) {
        Point p = view.getProjection().toPixels(new GeoPoint(lat, lon), null);
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        return new Point((int) (cx + (p.x - cx) * ScreenScale.scale), (int) (cy + (p.y - cy) * ScreenScale.scale));
    }

    int pixel(Bitmap b, double lat, double lon) {
        Point p = screen(lat, lon);
        return b.getPixel(p.x, p.y);
    }
}
