package com.wellelia.paymentlibrary;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class ViewIds {
    public static int progressBar = R.id.progressBar;
    public static int statusText = R.id.statusText;
}
