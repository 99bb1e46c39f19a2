package com.velletix.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

// Stands in for the hidden status bar: a bar filled to the signal level, and the operator's name beside it.
public class SignalWidget extends TextView {
    private ClipDrawable bar = new ClipDrawable(new ColorDrawable(Color.WHITE), Gravity.LEFT, ClipDrawable.HORIZONTAL);

    public SignalWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        int height = (int) (10 * getResources().getDisplayMetrics().density);
        bar.setBounds(0, 0, height * 3, height);
        setCompoundDrawables(bar, null, null, null);
        setCompoundDrawablePadding(height);
    }

    // GSM gives ASU (0 to 31, 99 unknown), CDMA gives dBm; either becomes a level from 0 to 4.
    public void setSignalStrength(int value, int phoneType) {
        int level;
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            level = value >= -75 ? 4 : value >= -85 ? 3 : value >= -95 ? 2 : value >= -100 ? 1 : 0;
        } else {
            level = value == 99 || value <= 2 ? 0 : value >= 12 ? 4 : value >= 8 ? 3 : value >= 5 ? 2 : 1;
        }
        bar.setLevel(level * 10000 / 4);
        invalidate();
    }

    public void setOperatorName(String name) {
        setText(name);
    }
}
