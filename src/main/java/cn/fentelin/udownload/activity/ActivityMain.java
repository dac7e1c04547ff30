/*
 * Hosts a web page from a server chosen at login, using either credentials passed by the launching
 * screen or saved configuration, and links that page to native features. loadUrl sets up the web
 * view and registers this activity as the script object "udownload". It also answers HTTP auth
 * challenges from the base host with the stored user and password. When the page calls
 * addTorrentFile, a picker activity opens. onActivityResult checks the chosen file and sends its
 * name and Base64 content back through a javascript: URL. One Handler drives a repeating loading
 * animation while a page loads and also clears the double-press-to-exit flag; a draggable floating
 * button opens the logout popup.
 */
package cn.fentelin.udownload.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udownload.R;
import cn.fentelin.udownload.dialog.DialogAlert;
import cn.fentelin.udownload.popup.PopupLogout;
import cn.fentelin.udownload.util.Configurations;
import cn.fentelin.udownload.util.MyAnimationDrawable;
import cn.fentelin.udownload.util.URLConcatUtil;
import cn.fentelin.udownload.util.Utils;

import com.githang.statusbar.StatusBarCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ActivityMain extends Activity {
    private final static String TAG = "ActivityMain";
    private WebView webView;
    private Button btn_userInfo;

    private String address;
    private int port;
    private String user;
    private String password;
    private String baseHost;

    /**
     * Set by the first back press and cleared 500 ms later by a handler callback; while it is
     * true, a second back press finishes the activity.
     */
    private volatile boolean isBackPressed = false;

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; larger files are rejected before they are read into
     * memory and encoded.
     */
    private long TORRENT_SIZE_LIMIT = 2 * 1024 * 1024;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        StatusBarCompat.setStatusBarColor(this, Color.rgb(0, 0, 0), false);

        //android6.0权限:访问读取sdcard的权限 动态申请权限为6.0规范
        checkPermissions();
        // initView must run before initData, because initData ends by loading the URL into
        // webView, which is only assigned here.
        initView();
        initData();
    }

    /**
     * Returns the package versionName, or an empty string if the lookup fails; loadUrl appends it
     * to the first request as the version parameter.
     */
    public final String getAppVersion() {
        PackageManager pm = getPackageManager();
        String app_version = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            app_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_version;
    }

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Asks for both storage permissions only when write permission is missing; onCreate goes on to
     * load the page without waiting for the user's answer.
     */
    private void checkPermissions(){
        int permission = ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
    }

    private ViewGroup layout_loading;
    private ImageView iv_loading;
    private void initView(){
        layout_loading = findViewById(R.id.layout_loading);
        iv_loading = findViewById(R.id.iv_loading);
        webView = findViewById(R.id.webview);
        btn_userInfo = findViewById(R.id.btn_user_info);
        btn_userInfo.setOnClickListener(new UserInfoClickListener());
        btn_userInfo.setOnTouchListener(new ButtonTouchListener());
    }
    private void initData(){
        // With remember state off, values come from the intent extras and the port defaults to 80;
        // otherwise they are read from saved configuration.
        if (!Configurations.getRememberState(this)) {
            address = getIntent().getStringExtra("HOST_KEY");
            port = getIntent().getIntExtra("PORT_KEY", 80);
            user = getIntent().getStringExtra("USER_KEY");
            password = getIntent().getStringExtra("PASS_KEY");
        } else {
            address = Configurations.getAddress(this);
            port = Configurations.getPort(this);
            user = Configurations.getUser(this);
            password = Configurations.getPassword(this);
        }
        String url = URLConcatUtil.concatBaseURL(address, port, user);
        loadUrl(url);
    }
    private void loadUrl(String url) {
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Only methods marked @JavascriptInterface are callable from page script through this
        // name; in this class that is addTorrentFile alone.
        webView.addJavascriptInterface(this, "udownload");
        // Taken from the base URL before the query is appended; onReceivedHttpAuthRequest compares
        // against it so credentials go only to this host.
        baseHost = Uri.parse(url).getHost();
        String log_url = url + "?app=ufile&version=" + getAppVersion();
        webView.loadUrl(log_url);
    }
    private void logout() {
        View popupLogoutLayout = LayoutInflater.from(this).inflate(R.layout.popup_logout, null);
        final PopupLogout popupLogout = new PopupLogout(this, btn_userInfo, popupLogoutLayout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // Places the popup on the side with more room. Example: screen 1080 wide, button x 900 and
        // width 120 gives a centre of 960, which is greater than 540, so it opens to the left.
        if (btn_userInfo.getX() + btn_userInfo.getWidth() / 2 > Utils.getScreenWidth(this) / 2) {
            popupLogout.showAtLeft();
        } else {
            popupLogout.showAtRight();
        }

        TextView tv_address = popupLogoutLayout.findViewById(R.id.tv_address);
        // Addresses that URLConcatUtil reports as domain names are shown with a fixed domain
        // suffix; others are shown as entered.
        tv_address.setText(URLConcatUtil.isHostDomain(this.address)? this.address + ".myunas.com" : this.address);
        TextView tv_user = popupLogoutLayout.findViewById(R.id.tv_user);
        tv_user.setText(user);
        Button btn_logout = popupLogoutLayout.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLogout.dismiss();
                final DialogAlert.ConfirmCallback confirmCallback = new DialogAlert.ConfirmCallback(){
                    @Override
                    public void confirm() {
                        // Clears the remember flag and the saved password so the login screen asks
                        // again, then replaces this screen with it.
                        Configurations.removeRememberState(ActivityMain.this);
                        Configurations.removePassword(ActivityMain.this);
                        Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
                        startActivity(intent);
                        finish();
                    }
                };
                new DialogAlert.Builder(ActivityMain.this)
                        .setTitle(R.string.logout_prompt_confirm)
                        .setConfirmCallback(confirmCallback)
                        .show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed in both branches, so it never reaches default handling and does
        // not step back through web view history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isBackPressed) {
                isBackPressed = true;
                showShutdownToast();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showShutdownToast() {
        // The toast is cancelled together with the flag reset 500 ms later, so a second press
        // counts only inside that window.
        final Toast toast = Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT);
        toast.show();
        // 500ms 后重置返回键状态
        mHandler.postDelayed(new Runnable() {
            public void run() {
                isBackPressed = false;
                toast.cancel();
            }
        }, 500);

    }

    @JavascriptInterface
    public void addTorrentFile() {
        // The result comes back to onActivityResult under REQUEST_TORRENT_PATH; this is the bridge
        // entry the page script calls.
        Intent intent = new Intent(this, ActivityAddTorrent.class);
        startActivityForResult(intent, REQUEST_TORRENT_PATH);
    }

    private void setTorrentPath(final File file) {
        // Posting to the web view queues the script call on the UI thread, where the web view must
        // be used.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 转义文件名中的反斜杠和引号, 避免破坏 JS 字符串
                String name = file.getName().replace("\\", "\\\\").replace("\"", "\\\"");
                // Calls the page function setTorrentPath with two string arguments: the escaped
                // file name and the Base64 text from file2String.
                String url = "javascript:setTorrentPath(\"" + name + "\", \"" + file2String(file) + "\")";
                webView.loadUrl(url);
            }
        });
    }

    private static final int REQUEST_TORRENT_PATH = 1245;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on result code 1001 from the picker; any other result, such as the user
        // backing out, is ignored, and the KEY_PATH extra is expected when it matches.
        if (requestCode == REQUEST_TORRENT_PATH && resultCode == 1001){
            String torrentPath = data.getStringExtra("KEY_PATH");
            File file = new File(torrentPath);
            if (!file.exists()){
                Toast.makeText(this, R.string.torrent_not_exists, Toast.LENGTH_SHORT).show();
            } else if (file.length() > TORRENT_SIZE_LIMIT){
                Toast.makeText(this, R.string.torrent_size_too_large, Toast.LENGTH_SHORT).show();
            } else {
                setTorrentPath(file);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reads the file into a buffer sized by available() and encodes only the bytes that read
     * returned. It returns null if the file cannot be opened or read, and the finally block closes
     * the stream on every path.
     */
    public String file2String(File file) {
        String result = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[is.available()];
            int readLen = is.read(buffer);
            result = Base64.encodeToString(buffer, 0, readLen, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            handler.cancel();//证书无效时停止加载
            Log.i(TAG, "SSL ERROR");
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
            Log.i(TAG, "CLIENT CER REQUEST");
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only when the challenging host equals baseHost, ignoring
            // case; any other host, or a null on either side, falls back to the default handling.
            if (baseHost != null && host != null && baseHost.equalsIgnoreCase(host)) {
                handler.proceed(user, password);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
            Log.i(TAG, "HTTP AUTH REQUEST");
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
            Log.i(TAG, "LOGIN REQUEST");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Starts a self-repeating animation message; it keeps running until onPageFinished
            // or onDestroy removes it.
            mHandler.sendEmptyMessage(PLAY_ANIMATION);
            // Covers the page with the loading layout until onPageFinished hides it.
            layout_loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // removeMessages drops every pending PLAY_ANIMATION, so even several chains started by
            // repeated onPageStarted calls stop together.
            mHandler.removeMessages(PLAY_ANIMATION);
            layout_loading.setVisibility(View.GONE);
        }

    }

    /**
     * 延时刷新logo动画
     */
    private static final int PLAY_ANIMATION = 9999;
    private static final int ANIMATION_DURATION = 1700;
    /**
     * Created on the main thread, so messages run there. Each PLAY_ANIMATION replays the loading
     * drawable on iv_loading and queues the next one 1700 ms later, which repeats until the
     * message is removed.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PLAY_ANIMATION) {
                MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
                mHandler.sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        // The activity may close while a page is still loading, before onPageFinished runs.
        mHandler.removeMessages(PLAY_ANIMATION);
        super.onDestroy();
    }

    class UserInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Guards against the listener being attached to another view; only the user info
            // button opens the popup.
            if (view.getId() == btn_userInfo.getId()){
                logout();
            }
        }
    }
    /**
     * Lets the floating button be dragged. On release it snaps to the nearer side edge and is
     * clamped vertically, and a short, nearly still touch counts as a click. onTouch returns true
     * for every event, so the click listener runs only through performClick here.
     */
    class ButtonTouchListener implements View.OnTouchListener {
        private static final int TOUCH_SLOP = 20;
        private static final long CLICK_INTERVAL_MAX = 500;
        private static final long CLICK_INTERVAL_MIN = 20;
        private float downX;
        private float downY;
        private float originX;
        private float originY;
        private long touchStartTime;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    originX = view.getX();
                    originY = view.getY();
                    touchStartTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getRawX() - downX;
                    float deltaY = event.getRawY() - downY;
                    // Uses raw screen coordinates, because coordinates relative to the view would
                    // shift as the view itself moves; each move is measured from the position
                    // recorded on ACTION_DOWN.
                    view.setX(originX + (int) deltaX);
                    view.setY(originY + (int) deltaY);
                    break;
                case MotionEvent.ACTION_UP:
                    resetViewPosition(view);
                    long touchEndTime = System.currentTimeMillis();
                    long touchUsedTime = touchEndTime - touchStartTime;
                    // Example: a release 10 px from the down point after 200 ms is a click, while
                    // 30 px of travel or 600 ms held is not. This test uses raw event coordinates,
                    // so the snap just before it does not affect it.
                    if (Math.abs(event.getRawX() - downX) < TOUCH_SLOP &&
                            Math.abs(event.getRawY() - downY) < TOUCH_SLOP &&
                            touchUsedTime > CLICK_INTERVAL_MIN &&
                            touchUsedTime < CLICK_INTERVAL_MAX) {
                            view.performClick();
                    }
                    break;
            }
            return true;
        }
        private void resetViewPosition(View view) {
            // Compares the button centre with the screen centre. Example: width 1080, x 300 and
            // button width 120 give 360, which is less than 540, so the button snaps 5 dp from the
            // left edge.
            float endPos = view.getX() + view.getWidth() / 2;
            float center = Utils.getScreenWidth(view.getContext()) / 2;
            if (endPos < center) {
                view.setX(Utils.dip2px(view.getContext(), 5));
            } else {
                view.setX(Utils.getScreenWidth(view.getContext()) - view.getWidth() - Utils.dip2px(view.getContext(), 5));
            }
            // Keeps the button at least 100 dp from the top and no lower than the screen height
            // minus its own height, so it stays fully on screen.
            if (view.getY() < Utils.dip2px(view.getContext(), 100)){
                view.setY(Utils.dip2px(view.getContext(), 100));
            }
            if (view.getY() > (Utils.getScreenHeight(view.getContext()) - view.getHeight())) {
                view.setY((Utils.getScreenHeight(view.getContext()) - view.getHeight()));
            }
        }
    }

}
