/*
 * Gives the promo code the app's launcher icon resource id under a fixed name.
 */
package com.velletix.promo;

import com.velletix.apps.heartlock.R;

public final class PromoResources {

    public static final class Drawables {

        public static final int ic_launcher = R.drawable.ic_launcher;
    }
}
