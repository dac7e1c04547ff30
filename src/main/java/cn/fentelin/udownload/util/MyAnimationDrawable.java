/*
 * Walks the XML resource and collects the android:drawable resource id and android:duration of
 * each item element, then shows the frames in order on the ImageView. Each frame schedules the
 * next through postDelayed for its own duration. Once the index passes the last frame, the chain
 * calls onComplete and ends; it does not loop and keeps no state between calls.
 */
package cn.fentelin.udownload.util;

import android.content.res.XmlResourceParser;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the frames of an animation-list resource on an ImageView by hand, one after another for
 * their durations.
 */
public class MyAnimationDrawable {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * onStart runs before the first frame shows and onComplete after the last frame's duration;
     * either may be null.
     */
    public static void animateRawManuallyFromXML(int resourceId, ImageView imageView,
                                                 Runnable onStart, Runnable onComplete) {
        List<Integer> frames = new ArrayList<>();
        List<Integer> durations = new ArrayList<>();
        XmlResourceParser parser = imageView.getResources().getXml(resourceId);
        try {
            // Every item element in the document counts, wherever it is nested; a missing
            // attribute is read as 0.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    frames.add(parser.getAttributeResourceValue(ANDROID_NS, "drawable", 0));
                    durations.add(parser.getAttributeIntValue(ANDROID_NS, "duration", 0));
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        if (onStart != null) {
            onStart.run();
        }
        showFrame(imageView, frames, durations, 0, onComplete);
    }

    private static void showFrame(final ImageView imageView, final List<Integer> frames,
                                  final List<Integer> durations, final int index,
                                  final Runnable onComplete) {
        // With durations 100, 200 and 300, frame 0 shows at 0 ms, frame 1 at 100, frame 2 at 300,
        // and onComplete runs at 600.
        if (index == frames.size()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        imageView.setImageResource(frames.get(index));
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFrame(imageView, frames, durations, index + 1, onComplete);
            }
        }, durations.get(index));
    }

}
