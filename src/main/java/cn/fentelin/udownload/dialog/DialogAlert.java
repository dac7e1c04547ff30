/*
 * Shows a modal alert with a title, an optional subtitle and cancel and confirm buttons,
 * configured through a fluent Builder. The Builder setters only record values. Builder.show picks
 * a constructor by theme, each constructor copies the recorded values into the dialog, and the
 * views are filled in onCreate when the dialog is first shown. A click on either button dismisses
 * the dialog and then runs the matching callback if one was set, and the overridden show applies
 * the requested window width and height.
 */
package cn.fentelin.udownload.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.fentelin.udownload.R;
import cn.fentelin.udownload.widgets.TextButton;

public class DialogAlert extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView tv_title;
    private CharSequence title;

    private TextView tv_subtitle;
    private boolean hideSubTitle = false;
    private CharSequence subtitle;

    private boolean showBoldText = true;

    private TextButton btn_cancel;
    private TextButton btn_confirm;

    private int width;
    private int height;

    private CharSequence confirmPrompt;
    private CharSequence cancelPrompt;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;

    /**
     * Used when Builder.show sees a theme resource id above zero.
     */
    private DialogAlert(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    private DialogAlert(Context context, Builder builder) {
        super(context);
        readValueFromBuilder(builder);
    }

    /**
     * Copies every setting so that the dialog no longer reads from the builder after construction;
     * themeResId is not copied because it has already been passed to super.
     */
    private void readValueFromBuilder(Builder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.hideSubTitle = builder.hideSubTitle;
        this.showBoldText = builder.showBoldText;
        this.height = builder.height;
        this.width = builder.width;
        this.confirmPrompt = builder.confirmPrompt;
        this.cancelPrompt = builder.cancelPrompt;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be dropped before setContentView, since window features cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        initView();
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        // Null text keeps whatever the layout provides for the title; the same rule holds for the
        // subtitle and both button labels below.
        if (title != null) {
            tv_title.setText(title);
        }
        if (showBoldText) {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        tv_subtitle = findViewById(R.id.tv_subtitle);
        if (subtitle != null) {
            tv_subtitle.setText(subtitle);
        }
        // Visibility is set in both directions, so the subtitle shows unless hideSubTitle was
        // requested.
        if (hideSubTitle) {
            tv_subtitle.setVisibility(View.GONE);
        } else {
            tv_subtitle.setVisibility(View.VISIBLE);
        }

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        if (cancelPrompt != null) {
            btn_cancel.setText(cancelPrompt);
        }
        if (confirmPrompt != null) {
            btn_confirm.setText(confirmPrompt);
        }
    }

    @Override
    public void onClick(View view) {
        // Each button dismisses first and then calls its callback; without a callback the click
        // just closes the dialog.
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.cancel();
                }
                break;
            case R.id.btn_confirm:
                dismiss();
                if (confirmCallback != null) {
                    confirmCallback.confirm();
                }
                break;
        }
    }

    public static class Builder {
        private Context context;
        /**
         * -1 means no theme; Builder.show treats any value not above zero the same way, so 0 also
         * falls back to the constructor without a theme.
         */
        private int themeResId = -1;
        private CharSequence title;
        private CharSequence subtitle;
        private boolean hideSubTitle = false;

        private boolean showBoldText = true;

        /**
         * Both default to WRAP_CONTENT, so the window fits its content unless setWidth or
         * setHeight is called.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;

        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Takes a string resource id, which is resolved at once through the builder's context; the
         * other int overloads work the same way.
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder hideSubTitle() {
            this.hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        /**
         * Also clears any earlier hideSubTitle call, so the last call wins: hideSubTitle() then
         * showSubTitle("x") shows "x", while the reverse order hides it.
         */
        public Builder showSubTitle(CharSequence subTitle) {
            this.subtitle = subTitle;
            this.hideSubTitle = false;
            return this;
        }

        public Builder showSubTitle(int subtitle) {
            this.subtitle = context.getString(subtitle);
            this.hideSubTitle = false;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setConfirmPrompt(int prompt) {
            this.confirmPrompt = context.getString(prompt);
            return this;
        }

        public Builder setConfirmPrompt(CharSequence prompt) {
            this.confirmPrompt = prompt;
            return this;
        }

        public Builder setCancelPrompt(int prompt) {
            this.cancelPrompt = context.getString(prompt);
            return this;
        }

        public Builder setCancelPrompt(CharSequence cancelPrompt) {
            this.cancelPrompt = cancelPrompt;
            return this;
        }

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        /**
         * Each call builds and shows a new dialog, so calling it twice shows two dialogs.
         */
        public void show() {
            if (this.themeResId > 0) {
                new DialogAlert(context, themeResId, this).show();
            } else {
                new DialogAlert(context, this).show();
            }
        }
    }

    public interface CancelCallback {

        void cancel();

    }

    public interface ConfirmCallback {

        void confirm();

    }

    @Override
    public void show() {
        super.show();

        // The size is written to the window attributes after super.show(), so it is applied once
        // the content view from onCreate is in place; values are pixels or the LayoutParams
        // constants.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.height = this.height;
        p.width = this.width;
        getWindow().setAttributes(p);
    }

}
