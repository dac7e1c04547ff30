/*
 * Tests the login form and provides helpers that the other activity tests use. submit builds a
 * fresh ActivityLogin, fills every field, clicks login and returns the intent that was started.
 * login hands that intent, with remember off, to ActivityMain and runs it through setup.
 */
package cn.fentelin.udownload.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.fentelin.udownload.R;
import cn.fentelin.udownload.util.Configurations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    /** Fills in and submits the login form; returns the Intent that it starts, or null. */
    static Intent submit(String address, String port, String user, String password, boolean remember) {
        // submit needs the remember state off; with it on, onCreate forwards without a layout and
        // the fields are not there.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.et_address)).setText(address);
        ((EditText) login.findViewById(R.id.et_port)).setText(port);
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_remember)).setChecked(remember);
        login.findViewById(R.id.btn_login).performClick();
        // Gives null when login refused the input and started nothing.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in through the form and starts ActivityMain as the app does. */
    static ActivityMain login(String address, String port, String user, String password) {
        // remember is false, so nothing reaches Configurations and later tests start from the
        // form.
        return Robolectric.buildActivity(ActivityMain.class,
                submit(address, port, user, password, false)).setup().get();
    }

    @Test
    public void loginOpensMainWithTheExtrasItReads() {
        Intent intent = submit("nas", "8080", "admin", "secret", false);
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        assertEquals("nas", intent.getStringExtra("HOST_KEY"));
        assertEquals(8080, intent.getIntExtra("PORT_KEY", 0));
        assertEquals("admin", intent.getStringExtra("USER_KEY"));
        assertEquals("secret", intent.getStringExtra("PASS_KEY"));
        // An unticked box writes nothing, the remember state included.
        assertFalse(Configurations.getRememberState(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void emptyAddressOrUserIsRefusedAndEmptyPortMeans80() {
        // The address is checked first, so only its toast shows.
        assertNull(submit("", "80", "admin", "secret", false));
        assertEquals("Please enter the NAS address", ShadowToast.getTextOfLatestToast());
        // " " trims to empty, so the user is refused.
        assertNull(submit("nas", "80", " ", "secret", false));
        assertEquals("Please enter the user", ShadowToast.getTextOfLatestToast());
        // An empty port field falls back to 80.
        assertEquals(80, submit("nas", "", "admin", "secret", false).getIntExtra("PORT_KEY", 0));
    }

    @Test
    public void rememberedLoginSkipsTheFormNextTime() {
        // Ticked, so the address, port, user, password and remember state are stored.
        submit("nas.example.com", "5000", "admin", "secret", true);
        ActivityLogin next = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The second form finishes at once; the intent it starts has no extras, so ActivityMain
        // must take the stored values.
        assertTrue(next.isFinishing());
        Intent intent = shadowOf(next).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // The address has dots, so it is used without a suffix, and "?app=ufile&version=1.0"
        // follows the port.
        assertEquals("http://admin@nas.example.com:5000?app=ufile&version=1.0",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
