/*
 * Robolectric tests of the torrent round trip. Each test logs in through ActivityLoginTest.login
 * and starts the picker from ActivityMain.addTorrentFile, the first through the object registered
 * for page script as "udownload". The first test drives the picker by file names and feeds its
 * result back to ActivityMain; the second feeds hand-made results straight to ActivityMain. Files
 * are written under Robolectric's external storage directory with content that content() can
 * rebuild, so the expected Base64 can be recomputed.
 */
package cn.fentelin.udownload.activity;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udownload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddTorrentTest {

    /**
     * Byte i is i cut to 8 bits, so 300 bytes run 0..255 and then 0..43.
     */
    private static byte[] content(int size) {
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++) {
            content[i] = (byte) i;
        }
        return content;
    }

    private static File write(File file, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(content(size));
        out.close();
        return file;
    }

    /**
     * Finds a row by name rather than by position, since the picker sorts the entries; throws
     * AssertionError if the name is absent.
     */
    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void pickedTorrentGoesToThePage() throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "torrents");
        folder.mkdirs();
        // The quotes and space in the name test how ActivityMain escapes the name in its
        // javascript: call.
        File torrent = write(new File(folder, "b \"one\".torrent"), 300);
        // Sorts before the "b" file, which the check at index 0 relies on.
        write(new File(folder, "a.torrent"), 10);

        ActivityMain main = ActivityLoginTest.login("nas", "80", "admin", "secret");
        WebView webView = main.findViewById(R.id.webview);
        ((ActivityMain) shadowOf(webView).getJavascriptInterface("udownload")).addTorrentFile();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityAddTorrent.class.getName(), request.intent.getComponent().getClassName());

        ActivityAddTorrent picker = Robolectric.buildActivity(ActivityAddTorrent.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_files);
        TextView path = picker.findViewById(R.id.tv_path);
        click(list, "torrents");
        assertEquals("a.torrent", ((File) list.getItemAtPosition(0)).getName());
        // Back from "torrents" returns to the root, which the path label then shows.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), path.getText().toString());
        // Opening a folder clears the mark, so confirm must refuse and leave the picker open.
        click(list, "torrents");
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Please choose a torrent file", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        click(list, torrent.getName());
        picker.findViewById(R.id.btn_confirm).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(1001, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(torrent.getAbsolutePath(), result.getStringExtra("KEY_PATH"));

        shadowOf(main).receiveResult(request.intent, 1001, result);
        // Runs any work ActivityMain posted to the main looper before the loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected call carries the escaped file name and the Base64 of the same 300 bytes
        // that were written.
        assertEquals("javascript:setTorrentPath(\"b \\\"one\\\".torrent\", \""
                        + Base64.encodeToString(content(300), Base64.DEFAULT) + "\")",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void missingOrTooLargeTorrentIsRefused() throws IOException {
        ActivityMain main = ActivityLoginTest.login("nas", "80", "admin", "secret");
        main.addTorrentFile();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // 2 * 1024 * 1024 + 1 = 2,097,153 bytes, one byte past 2 MB.
        File large = write(new File(Environment.getExternalStorageDirectory(), "large.torrent"), 2 * 1024 * 1024 + 1);

        // A path with ".gone" appended does not exist, so the existence check answers before any
        // size check.
        shadowOf(main).receiveResult(request, 1001, new Intent().putExtra("KEY_PATH", large.getPath() + ".gone"));
        assertEquals("The torrent file does not exist", ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(request, 1001, new Intent().putExtra("KEY_PATH", large.getPath()));
        assertEquals("The torrent file is larger than 2 MB", ShadowToast.getTextOfLatestToast());
    }
}
