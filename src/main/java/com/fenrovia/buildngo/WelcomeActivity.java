/*
 * Shows the start screen, whose visible buttons open CloudActivity with a boolean mode extra and
 * whose logo opens the about screen. It also shows the installed version name. On resume it may
 * show a device-capability dialog covering CPU core count, gyroscope, magnetic field sensor and
 * Bluetooth LE. Each missing feature gets a marker icon, and a verdict text is chosen from the
 * results. Ticking the dialog's checkbox before pressing OK stores a flag in this activity's
 * preferences that stops the dialog for good. dialogShown prevents it from showing twice in the
 * same activity instance.
 */
package com.fenrovia.buildngo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.regex.Pattern;

public class WelcomeActivity extends Activity {

    /**
     * The start and load buttons are hidden in onCreate, although the click listener still handles
     * them.
     */
    Button startButton;
    Button loadButton;
    Button feelMapButton;
    Button demoButton;
    ImageView aboutImage;
    /**
     * Held per instance, so it starts as false again whenever the activity is recreated.
     */
    boolean dialogShown = false;
    /**
     * Counts the entries in the sysfs CPU directory whose names are "cpu" followed by digits. For
     * example, cpu0 to cpu3 give 4, while entries such as cpufreq do not match. If listFiles
     * returns null or anything else throws, the count falls back to 1.
     */
    private int countCpuCores() {
        class CpuFileFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a number
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFileFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    /**
     * Tells the views apart by comparing references with the fields, so those fields must be
     * assigned in onCreate before any click arrives.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == startButton) {
                Intent w1 = new Intent(WelcomeActivity.this, MainActivity.class);
                w1.putExtra("START", true);
                startActivity(w1);
            } else if (v == loadButton) {
                Intent w1 = new Intent(WelcomeActivity.this, MainActivity.class);
                w1.putExtra("LOAD", true);
                startActivity(w1);
            } else if (v == feelMapButton) {
                Intent w1 = new Intent(WelcomeActivity.this, CloudActivity.class);
                w1.putExtra("FEELMAP", true);
                startActivity(w1);
            } else if (v == demoButton) {
                Intent w1 = new Intent(WelcomeActivity.this, CloudActivity.class);
                w1.putExtra("DEMO", true);
                startActivity(w1);
            } else if (v == aboutImage) {
                // The about screen opens only while BaseActivity.showDebugLog is false.
                if (!BaseActivity.showDebugLog) {
                    Intent i = new Intent(getBaseContext(), AboutUsActivity.class);
                    startActivity(i);

                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startButton = (Button) findViewById(R.id.button1);
        loadButton = (Button) findViewById(R.id.button2);
        feelMapButton = (Button) findViewById(R.id.button3);
        demoButton = (Button) findViewById(R.id.button4);
        startButton.setOnClickListener(clickListener);
        loadButton.setOnClickListener(clickListener);
        demoButton.setOnClickListener(clickListener);
        feelMapButton.setOnClickListener(clickListener);
        startButton.setVisibility(View.GONE);
        loadButton.setVisibility(View.GONE);
        // The feel-map button is relabelled with the cloud activity's title string.
        feelMapButton.setText(getString(R.string.title_activity_cloud));
        aboutImage = (ImageView) findViewById(R.id.imageView1);
        aboutImage.setOnClickListener(clickListener);


        // If the package lookup fails, the version text keeps its layout default.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            String version = pInfo.versionName;
            TextView t = (TextView)findViewById(R.id.textViewBuildTime);
            t.setText("v"+version);
        } catch (Exception e){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.welcome, menu);
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();

        // The dialog needs both checks to pass: the stored flag is still false, and it has not
        // already been shown by this instance.
        if (!getPreferences(MODE_PRIVATE).getBoolean("phone_features_is_shown", false) && !dialogShown) {
            dialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = getLayoutInflater().inflate(R.layout.smartphonefeature, null);
            builder.setView(dialogView);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckBox cb = (CheckBox) (dialogView.findViewById(R.id.checkBoxPhoneFeature));
                    // With the box unticked, nothing is saved, so the dialog returns the next time
                    // the activity is created.
                    if (cb.isChecked()) {
                        getPreferences(MODE_PRIVATE).edit().putBoolean("phone_features_is_shown", true).apply();
                    }
                }
            });

            boolean notVeryGood = false;
            ImageView iv;
            // CPU NUMBER CHECK
            int cpuCount = countCpuCores();
            TextView tv = ((TextView)dialogView.findViewById(R.id.textViewCores));
            tv.setText(Integer.toString(cpuCount));
            // Fewer than 2 cores marks the cores row and sets the overall poor verdict.
            if (cpuCount < 2) {
                iv = (ImageView) dialogView.findViewById(R.id.imageViewCores);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.noicon));
                notVeryGood = true;
            }

            boolean gyroExist = false;
            boolean magnExist = false;
            SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> deviceSensors = mSensorManager
                    .getSensorList(Sensor.TYPE_ALL);
            // Scans every sensor once, setting a flag for any gyroscope or magnetic field type it
            // finds.
            for (int k = 0; k < deviceSensors.size(); ++k) {
                if (deviceSensors.get(k).getType() == Sensor.TYPE_GYROSCOPE)
                    gyroExist = true;
                if (deviceSensors.get(k).getType() == Sensor.TYPE_MAGNETIC_FIELD)
                    magnExist = true;
            }
            if (!magnExist){
                iv = (ImageView) dialogView.findViewById(R.id.imageViewCompass);
                iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.noicon));
                notVeryGood = true;
            }

            if (!gyroExist){
                iv = (ImageView) dialogView.findViewById(R.id.imageViewGyro);
                iv.setImageDrawable(getResources().getDrawable(
                        R.drawable.noicon));
                notVeryGood = true;
            }
            if (notVeryGood){
                TextView t = (TextView) (dialogView.findViewById(R.id.textViewComment));
                t.setText(getString(R.string.not_very_good_for_this_app));
                t.setTextColor(0xffCC0000);
            }
            // A missing Bluetooth LE feature overrides the verdict text. It uses the wifi-only
            // poor message when earlier checks failed, and the no-BLE message otherwise. Both are
            // shown in red.
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                ImageView iv2 = (ImageView) dialogView.findViewById(R.id.imageViewBTLE);
                iv2.setImageDrawable(getResources().getDrawable(R.drawable.noicon));
                if (notVeryGood) {
                    TextView t = (TextView) (dialogView.findViewById(R.id.textViewComment));
                    t.setText(getString(R.string.not_very_good_for_this_app_wifi));
                    t.setTextColor(0xffCC0000);
                } else {
                    TextView t = (TextView) (dialogView.findViewById(R.id.textViewComment));
                    t.setText(getString(R.string.good_for_this_app_no_ble));
                    t.setTextColor(0xffCC0000);
                }

            }

            builder.show();
        }
    }

}
