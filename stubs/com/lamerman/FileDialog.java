package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovia.buildngo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the open-source file picker activity "android-file-dialog" (not served by a
 * registry). It lists the folders and the files with one of the FORMAT_FILTER extensions under
 * START_PATH; tapping a file returns it, tapping a folder opens it. The button returns the typed
 * file name in the current folder, or, with CAN_SELECT_DIR and no name, the folder itself. The
 * chosen path is returned as RESULT_PATH.
 */
public class FileDialog extends Activity {
    public static final String START_PATH = "START_PATH";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";

    private File folder;
    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        String start = getIntent().getStringExtra(START_PATH);
        folder = new File(start != null ? start : "/");
        ((ListView) findViewById(R.id.fileList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File chosen = entries.get(position);
                if (chosen.isDirectory()) {
                    folder = chosen;
                    showFolder();
                } else {
                    finishWith(chosen);
                }
            }
        });
        findViewById(R.id.fileSelectButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.fileNameEdit)).getText().toString().trim();
                if (name.length() > 0)
                    finishWith(new File(folder, name));
                else if (getIntent().getBooleanExtra(CAN_SELECT_DIR, false))
                    finishWith(folder);
            }
        });
        showFolder();
    }

    private void showFolder() {
        ((TextView) findViewById(R.id.filePathText)).setText(folder.getAbsolutePath());
        String[] formats = getIntent().getStringArrayExtra(FORMAT_FILTER);
        entries.clear();
        List<String> names = new ArrayList<String>();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("../");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (!f.isDirectory() && !hasFormat(f.getName(), formats))
                    continue;
                entries.add(f);
                names.add(f.getName() + (f.isDirectory() ? "/" : ""));
            }
        }
        ((ListView) findViewById(R.id.fileList)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private static boolean hasFormat(String name, String[] formats) {
        if (formats == null)
            return true;
        for (String format : formats)
            if (name.toLowerCase().endsWith("." + format.toLowerCase()))
                return true;
        return false;
    }

    private void finishWith(File chosen) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, chosen.getAbsolutePath()));
        finish();
    }
}
