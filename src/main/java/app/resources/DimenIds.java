/*
 * Holds four public static int values: two integer literals and two copied from R.integer fields.
 */
package app.resources;

import resources.R;

public abstract class DimenIds {
	
	public static int dimenIdA = 2131361806;
	public static int dimenIdB = 2131361812;
    public static int innLength = R.integer.innLength;
    public static int minPasswordLength = R.integer.minPasswordLength;
}
