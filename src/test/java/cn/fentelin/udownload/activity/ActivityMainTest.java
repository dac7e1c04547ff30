/*
 * Robolectric tests of ActivityMain as seen from outside. They cover the URL loaded into the
 * WebView, how its WebViewClient answers HTTP auth and SSL errors, the loading overlay and its
 * frames, the draggable user button and its popup, logout through a confirm dialog, exiting with a
 * double Back, the storage permission request and the status bar. Most tests start ActivityMain
 * through ActivityLoginTest.login with extras. Tests that need stored values submit with remember
 * on and then build ActivityMain with no intent. Time moves only through idle and idleFor on the
 * main looper, so posted frames and delays run at known points.
 */
package cn.fentelin.udownload.activity;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.udownload.R;
import cn.fentelin.udownload.util.Configurations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private static WebView webView(ActivityMain main) {
        return main.findViewById(R.id.webview);
    }

    /** Records what ActivityMain's WebViewClient answers. */
    static class AuthHandler extends HttpAuthHandler {
        String answer;
        @Override public void proceed(String user, String password) { answer = user + ":" + password; }
        @Override public void cancel() { answer = "cancel"; }
    }

    /**
     * Only cancel is recorded, so a proceed call would leave cancelled false.
     */
    static class SslHandler extends SslErrorHandler {
        boolean cancelled;
        @Override public void cancel() { cancelled = true; }
    }

    @Test
    public void loadsTheNasPageAndAnswersOnlyItsOwnHost() {
        ActivityMain main = ActivityLoginTest.login("nas.example.com", "8080", "admin", "secret");
        assertEquals("http://admin@nas.example.com:8080?app=ufile&version=1.0",
                shadowOf(webView(main)).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        AuthHandler own = new AuthHandler();
        // The realm host is matched against the login host without regard to case, so
        // "NAS.example.com" still gets the stored credentials.
        client.onReceivedHttpAuthRequest(webView(main), own, "NAS.example.com", "realm");
        assertEquals("admin:secret", own.answer);
        AuthHandler other = new AuthHandler();
        // Any other host gets cancel, and the credentials are not handed over.
        client.onReceivedHttpAuthRequest(webView(main), other, "elsewhere.example.com", "realm");
        assertEquals("cancel", other.answer);
        SslHandler ssl = new SslHandler();
        // The error passed is null, so this passes only if the client cancels without reading the
        // error.
        client.onReceivedSslError(webView(main), ssl, null);
        assertTrue(ssl.cancelled);
    }

    @Test
    public void loadingAnimationPlaysUntilThePageHasLoaded() {
        ActivityMain main = ActivityLoginTest.login("nas", "80", "admin", "secret");
        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        View loading = main.findViewById(R.id.layout_loading);
        ImageView frame = main.findViewById(R.id.iv_loading);

        client.onPageStarted(webView(main), "http://x", null);
        // Runs the posted work so the overlay and the first frame are in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(R.drawable.loading_1, shadowOf(frame.getDrawable()).getCreatedFromResId());
        // loading_2 shows 425 ms after the start, and at 1700 ms loading_1 shows again, so the
        // frames start over while the page loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(425));
        assertEquals(R.drawable.loading_2, shadowOf(frame.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1275));
        assertEquals(R.drawable.loading_1, shadowOf(frame.getDrawable()).getCreatedFromResId());

        client.onPageFinished(webView(main), "http://x");
        // After onPageFinished and 4000 ms, the overlay is gone and loading_4 is the frame left on
        // the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(R.drawable.loading_4, shadowOf(frame.getDrawable()).getCreatedFromResId());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and up share one timestamp; events go straight to the button, with x and y given by
        // the caller.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the user button where it stands and returns the popup that it opens. */
    private static PopupWindow tap(ActivityMain main) throws InterruptedException {
        // Touches 10 px inside the button's current left edge, wherever an earlier drag left it.
        View button = main.findViewById(R.id.btn_user_info);
        float x = button.getX() + 10;
        touch(button, MotionEvent.ACTION_DOWN, x, 130);
        // Real time passes between down and up; with no move in between, this is the press that
        // opens the popup, unlike the drag above.
        Thread.sleep(50);
        touch(button, MotionEvent.ACTION_UP, x, 130);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void userButtonSnapsToAnEdgeAndOpensThePopup() throws InterruptedException {
        ActivityMain main = ActivityLoginTest.login("nas", "80", "admin", "secret");
        // Lets layout run so the button has a width and a position.
        shadowOf(Looper.getMainLooper()).idle();
        View button = main.findViewById(R.id.btn_user_info);
        // Drags from x 30 to x 250 and releases.
        touch(button, MotionEvent.ACTION_DOWN, 30, 130);
        touch(button, MotionEvent.ACTION_MOVE, 250, 130);
        touch(button, MotionEvent.ACTION_UP, 250, 130);
        // snapped to the right edge with a 5 dp margin (mdpi, 320 px wide), and no tap
        assertEquals(320 - button.getWidth() - 5, button.getX(), 0);
        // A drag does not count as a tap, so no popup has opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        PopupWindow popup = tap(main);
        assertTrue(popup.isShowing());
        // The popup shows the full host; a bare "nas" gets a suffix, which the test reads from the
        // popup and checks against the loaded URL instead of spelling it out.
        String shown = ((TextView) popup.getContentView().findViewById(R.id.tv_address)).getText().toString();
        assertEquals("http://admin@" + shown + ":80?app=ufile&version=1.0",
                shadowOf(webView(main)).getLastLoadedUrl());
        assertTrue(shown.startsWith("nas."));
        assertEquals("admin", ((TextView) popup.getContentView().findViewById(R.id.tv_user)).getText());
    }

    @Test
    public void logoutAsksAndConfirmReturnsToLogin() throws InterruptedException {
        ActivityLoginTest.submit("nas", "80", "admin", "secret", true);
        // Built with no intent, so it runs on the values that submit just stored.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        tap(main).getContentView().findViewById(R.id.btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Log out of this NAS?", ((TextView) dialog.findViewById(R.id.tv_title)).getText());
        // Cancel leaves the remember state and the activity as they were.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(Configurations.getRememberState(main));
        assertFalse(main.isFinishing());

        tap(main).getContentView().findViewById(R.id.btn_logout).performClick();
        // Confirm finishes, starts ActivityLogin, clears the remember state and leaves the
        // password as "".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(main.isFinishing());
        assertEquals(ActivityLogin.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Configurations.getRememberState(main));
        assertEquals("", Configurations.getPassword(main));

        // The form shows the stored address and user with an empty password; it also shows the
        // form at all, since the remember state is now off.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals("nas", ((TextView) login.findViewById(R.id.et_address)).getText().toString());
        assertEquals("admin", ((TextView) login.findViewById(R.id.et_user)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void backTwiceWithin500msExitsAndStopsTheLoadingAnimation() {
        // The controller is kept so the test can destroy the activity later.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class,
                ActivityLoginTest.submit("nas", "80", "admin", "secret", false)).setup();
        ActivityMain main = controller.get();
        // Starts the loading animation and never finishes the page.
        shadowOf(webView(main)).getWebViewClient().onPageStarted(webView(main), "http://x", null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        // After 500 ms the first press no longer counts, so the next press again only shows the
        // toast; a third press with no time in between exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // the page never finished loading: nothing may stay queued after destroy
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        // Duration.ZERO means nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void asksForStoragePermissionOnlyWhenWriteIsMissing() {
        ActivityMain main = ActivityLoginTest.login("nas", "80", "admin", "secret");
        // With nothing granted, request code 1 asks for both read and write.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // With only write granted, a new ActivityMain asks for nothing, so write alone decides.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = ActivityLoginTest.login("nas", "80", "admin", "secret");
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void statusBarIsBlack() {
        ActivityMain main = ActivityLoginTest.login("nas", "80", "admin", "secret");
        assertEquals(Color.BLACK, main.getWindow().getStatusBarColor());
        // The light-status-bar flag is cleared on the black bar.
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
