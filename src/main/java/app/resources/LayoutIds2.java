/*
 * Exposes int values as mutable public static fields of an abstract class, so callers read them
 * through the class name and never create an instance. The fields fall into two groups: hard-coded
 * literals and values copied from R when the class is first initialized.
 */
package app.resources;

import resources.R;

public abstract class LayoutIds2 {
	
	/**
	 * These literals are fixed in this source, so they keep their values even if R is regenerated
	 * with different numbers.
	 */
	public static int layoutIdA = 2131558402;
	public static int layoutIdB = 2131558403;
	public static int layoutIdC = 2131558405;
	public static int layoutIdD = 2131558406;
	public static int layoutIdE = 2131558407;
	public static int layoutIdF = 2131558408;
	public static int layoutIdG = 2131558409;
	public static int layoutIdH = 2131558414;
	public static int layoutIdI = 2131558416;
	public static int layoutIdJ = 2131558418;
	public static int layoutIdK = 2131558420;
	public static int layoutIdL = 2131558421;
	public static int layoutIdM = 2131558423;
	public static int layoutIdN = 2131558424;
    /**
     * Copied from R in textual order when the class is initialized; since the fields are not
     * final, any code can later overwrite them.
     */
    public static int code_log = R.layout.code_log;
    public static int ctrl_fragment = R.layout.ctrl_fragment;
    public static int dialog_receipt_qr = R.layout.dialog_receipt_qr;
    /**
     * R.menu entries are mixed in with the R.layout entries here, so a field in this class is not
     * necessarily a layout.
     */
    public static int imagePreviewMenu = R.menu.imagePreviewMenu;
    public static int loginMenu = R.menu.loginMenu;
    public static int activity_taxi = R.layout.activity_taxi;
    public static int dataphone_log = R.layout.dataphone_log;
    public static int dialog_image = R.layout.dialog_image;
    public static int info_block_taxi = R.layout.info_block_taxi;
    public static int listContextMenu = R.menu.listContextMenu;
    public static int ticket_fragment = R.layout.ticket_fragment;
    public static int ticket_order = R.layout.ticket_order;
    public static int receiptListMenu = R.menu.receiptListMenu;
}
