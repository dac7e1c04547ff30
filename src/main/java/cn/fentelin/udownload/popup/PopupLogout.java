/*
 * Wraps a given content view in a focusable, touchable popup with the app's popup background,
 * placed beside an anchor view either toward its left or just past its right edge.
 */
package cn.fentelin.udownload.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import cn.fentelin.udownload.R;
import cn.fentelin.udownload.util.Utils;

public class PopupLogout extends PopupWindow {

    private Context context;
    private View contentView;
    private View anchorView;

    public PopupLogout(Context context, View anchorView, View contentView,
                       int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.context = context;
        this.anchorView = anchorView;
        this.contentView = contentView;
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popup));
        this.setTouchable(true);
        this.setFocusable(true);
    }

    public void showAtLeft() {
        int x = (int) anchorView.getX();
        int y = (int) anchorView.getY();
        // With Gravity.END the x offset counts from the right screen edge, so screen width minus
        // the anchor's x lines the popup up with the anchor's x position; for example a width of
        // 1080 and an x of 900 give 180.
        x = Utils.getScreenWidth(context) - x;
        this.showAtLocation(anchorView, Gravity.TOP | Gravity.END, x, y);
    }

    public void showAtRight() {
        int x = (int) anchorView.getX();
        int y = (int) anchorView.getY();
        // With Gravity.START the x offset counts from the left, so adding the anchor's width
        // places the popup just past its right edge.
        this.showAtLocation(anchorView, Gravity.TOP | Gravity.START, x + anchorView.getWidth(), y);
    }

}
