/*
 * Shows the entries of the external storage root in a list; the user taps folders to go into them
 * and taps a file to mark it, and confirm returns the marked file's absolute path. openFolder
 * refills the files list in place, so the list positions, the adapter's selected index and files
 * stay in step. openFolder also uses adapter and tv_path, so it needs initView to have run first.
 * Back climbs one parent at a time and stops at the root.
 */
package cn.fentelin.udownload.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udownload.R;
import cn.fentelin.udownload.adapter.AdapterLocalFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user browse local folders and pick a torrent file; the path goes back to ActivityMain
 * with result code 1001 under "KEY_PATH".
 */
public class ActivityAddTorrent extends Activity {
    private TextView tv_path;
    private AdapterLocalFolder adapter;
    /**
     * Only cleared and refilled, never reassigned, so a list position always indexes the entry the
     * row shows.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * The folder Back stops at; folders are only reached by going down from here.
     */
    private File rootFolder;
    private File currentFolder;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_torrent);
        // Must come before openFolder, which would otherwise call into a null adapter and tv_path.
        initView();
        rootFolder = Environment.getExternalStorageDirectory();
        openFolder(rootFolder);
    }

    private void initView() {
        tv_path = findViewById(R.id.tv_path);
        ListView lv_files = findViewById(R.id.lv_files);
        adapter = new AdapterLocalFolder(this, files);
        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (files.get(position).isDirectory()) {
                    openFolder(files.get(position));
                } else {
                    // Tapping a file only marks it, and tapping another file moves the mark;
                    // nothing is returned until confirm.
                    adapter.setSelectedIndex(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
    }

    /**
     * Lists the folder's entries sorted by name and clears the selection.
     */
    private void openFolder(File folder) {
        currentFolder = folder;
        files.clear();
        // listFiles returns null when the folder cannot be read or is not a directory; the list
        // then stays empty rather than failing.
        File[] children = folder.listFiles();
        if (children != null) {
            files.addAll(Arrays.asList(children));
        }
        // Uses File's natural order, which compares path names, so "a.torrent" comes before "b
        // \"one\".torrent".
        Collections.sort(files);
        // The old index would point into the previous folder's list, so the mark is dropped on
        // every folder change.
        adapter.setSelectedIndex(-1);
        adapter.notifyDataSetChanged();
        tv_path.setText(folder.getAbsolutePath());
    }

    private void confirm() {
        // -1 means nothing is marked; the picker stays open and shows a toast.
        if (adapter.getSelectedIndex() < 0) {
            Toast.makeText(this, R.string.choose_torrent, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("KEY_PATH", files.get(adapter.getSelectedIndex()).getAbsolutePath());
        setResult(1001, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up one folder until the starting folder, where it closes the picker.
        if (keyCode == KeyEvent.KEYCODE_BACK && !currentFolder.equals(rootFolder)) {
            // currentFolder lies below rootFolder here, so its parent exists.
            openFolder(currentFolder.getParentFile());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
