package resources;

/**
 * Resource ids read from the generated R.
 */
public abstract class MenuIds {
    public static int cashiersInfo = R.menu.cashiersInfo;
    public static int receipt_detail = R.menu.receipt_detail;
    public static int kkmContextMenu = R.menu.kkmContextMenu;
}
