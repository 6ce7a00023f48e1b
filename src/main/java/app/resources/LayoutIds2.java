package app.resources;

/**
 * Abstract class of public static int fields that are not final. Values are read at run time and
 * may be reassigned by any code.
 */
public abstract class LayoutIds2 {
	
	/**
	 * Values rise from layoutIdA to layoutIdN but are not consecutive. For example, layoutIdG is
	 * 2131558409 and layoutIdH is 2131558414, so they cannot be derived from one another by
	 * counting.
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
}
