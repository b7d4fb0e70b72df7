/*
 * Adds nothing to SwitchCompat. Its two constructors pass through, so it can be created in code or
 * inflated from layout XML with attributes.
 */
package com.brasazo.play.videoplayer.music.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch: an AppCompat switch, so it reports changes to a
 * CompoundButton.OnCheckedChangeListener.
 */
public class MySwitch extends SwitchCompat {
    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
