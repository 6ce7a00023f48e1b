package com.wellelia.paymentlibrary;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class LayoutIds {
    public static int activityMain = R.layout.activityMain;
}
