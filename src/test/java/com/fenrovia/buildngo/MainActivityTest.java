package com.fenrovia.buildngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    static MainActivity open(String flow) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(flow, true);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Adds a floor through the add-floor dialog and attaches a JPG through the gallery result. */
    static void addFloorWithImage(MainActivity editor, int spinnerPosition) throws Exception {
        Spinner number = editor.addFloorDialog.findViewById(R.id.spinnerfloornumber);
        number.setSelection(spinnerPosition);
        shadowOf(Looper.getMainLooper()).idle();
        editor.addFloorDialog.findViewById(R.id.btnSave).performClick();
        editor.addMapDialog.findViewById(R.id.button_jpg).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;

        File jpg = new File(editor.getCacheDir(), "floor" + spinnerPosition + ".jpg");
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        Uri uri = Uri.parse("content://gallery" + jpg.getAbsolutePath());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery: each image's Uri path is its file. */
    public static class Gallery extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            row.addRow(new Object[] {uri.getPath()});
            return row;
        }
    }

    @Test
    public void aNewBuildingGetsItsPackageAndFloorsWithMaps() throws Exception {
        MainActivity editor = open("START");
        File pack = new File(editor.getFilesDir(), "SAILS");
        for (String name : new String[] {"index.xml", "buildingaplist.xml", "floorlist.xml", "beaconlist.xml"})
            assertTrue(name, new File(pack, name).isFile());

        addFloorWithImage(editor, 11);
        assertEquals(1, editor.mapEngine.activeDataset.floors.size());
        assertTrue(editor.mapView.imageLayer.hasBitmap());

        // the same number again is refused
        Spinner floors = editor.findViewById(R.id.spinnerFloor);
        floors.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) editor.addFloorDialog.findViewById(R.id.spinnerfloornumber)).setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) editor.addFloorDialog.findViewById(R.id.spinnerfloornumber)).setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.addFloorDialog.findViewById(R.id.btnSave).isEnabled());
    }
}
