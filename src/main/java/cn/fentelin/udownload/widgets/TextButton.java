package cn.fentelin.udownload.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button class of the dialog_alert layout.
 */
public class TextButton extends Button {

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
