/*
 * Forwards each constructor's arguments unchanged to the framework Switch, adding no behaviour.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the switch widget backport library (a Switch for old Android versions), which is
 * not available here. On the Android this build runs against, the framework's own Switch does the
 * same job, so this only gives it the library's name and inflation constructors.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
