package com.garvira;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows one of the app's icon glyphs (R.string.icon_*); no icon font ships, so the
 * glyphs show in the default face.
 */
public class IconFontTextview extends TextView {
    public IconFontTextview(Context context) {
        super(context);
    }

    public IconFontTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
