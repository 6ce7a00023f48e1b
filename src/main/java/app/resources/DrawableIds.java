/*
 * Drawable ids as public static int fields in two groups: hex literals under letter-suffixed
 * names, and named fields copied from R.drawable when the class is first used. Neither group is
 * final, so none is a compile-time constant: reading one loads this class, switch case labels
 * cannot use them, and any code can overwrite a value for all later readers.
 */
package app.resources;

import resources.R;

public abstract class DrawableIds {
    /**
     * Twenty-six literals, drawableIdUpperA to drawableIdUpperZ, each a fixed number that stays as
     * written whatever the generated R holds.
     */
    public static int drawableIdUpperA = 0x7f0800de;
    public static int drawableIdUpperB = 0x7f0800df;
    public static int drawableIdUpperC = 0x7f0800e0;
    public static int drawableIdUpperD = 0x7f0800e1;
    public static int drawableIdUpperE = 0x7f0800e8;
    public static int drawableIdUpperF = 0x7f0800e9;
    public static int drawableIdUpperG = 0x7f0800ea;
    public static int drawableIdUpperH = 0x7f0800f9;
    public static int drawableIdUpperI = 0x7f0800fa;
    public static int drawableIdUpperJ = 0x7f080119;
    public static int drawableIdUpperK = 0x7f08011b;
    public static int drawableIdUpperL = 0x7f080125;
    public static int drawableIdUpperM = 0x7f080126;
    public static int drawableIdUpperN = 0x7f080127;
    public static int drawableIdUpperO = 0x7f08012c;
    public static int drawableIdUpperP = 0x7f08012e;
    public static int drawableIdUpperQ = 0x7f080139;
    public static int drawableIdUpperR = 0x7f080141;
    public static int drawableIdUpperS = 0x7f080142;
    public static int drawableIdUpperT = 0x7f080144;
    public static int drawableIdUpperU = 0x7f080145;
    public static int drawableIdUpperV = 0x7f08014e;
    public static int drawableIdUpperW = 0x7f080155;
    public static int drawableIdUpperX = 0x7f08016d;
    public static int drawableIdUpperY = 0x7f080171;
    public static int drawableIdUpperZ = 0x7f080172;
    /**
     * The lower series runs from A to Z, with an extra 0-suffixed field only for A to G; each 0
     * field holds its own literal and is not an alias of its letter.
     */
    public static int drawableIdLowerA = 0x7f080068;
    public static int drawableIdLowerA0 = 0x7f080173;
    public static int drawableIdLowerB = 0x7f080069;
    public static int drawableIdLowerB0 = 0x7f080174;
    public static int drawableIdLowerC = 0x7f08006c;
    public static int drawableIdLowerC0 = 0x7f080175;
    public static int drawableIdLowerD = 0x7f08007c;
    public static int drawableIdLowerD0 = 0x7f080185;
    public static int drawableIdLowerE = 0x7f08007d;
    public static int drawableIdLowerE0 = 0x7f080188;
    public static int drawableIdLowerF = 0x7f080093;
    public static int drawableIdLowerF0 = 0x7f080189;
    public static int drawableIdLowerG = 0x7f080094;
    public static int drawableIdLowerG0 = 0x7f08018f;
    public static int drawableIdLowerH = 0x7f080095;
    public static int drawableIdLowerI = 0x7f08009b;
    public static int drawableIdLowerJ = 0x7f08009e;
    public static int drawableIdLowerK = 0x7f0800a0;
    public static int drawableIdLowerL = 0x7f0800b4;
    public static int drawableIdLowerM = 0x7f0800b5;
    public static int drawableIdLowerN = 0x7f0800b6;
    public static int drawableIdLowerO = 0x7f0800bf;
    public static int drawableIdLowerP = 0x7f0800c0;
    public static int drawableIdLowerQ = 0x7f0800cd;
    public static int drawableIdLowerR = 0x7f0800ce;
    public static int drawableIdLowerS = 0x7f0800d1;
    public static int drawableIdLowerT = 0x7f0800d2;
    public static int drawableIdLowerU = 0x7f0800d3;
    public static int drawableIdLowerV = 0x7f0800d6;
    public static int drawableIdLowerW = 0x7f0800d7;
    public static int drawableIdLowerX = 0x7f0800d8;
    public static int drawableIdLowerY = 0x7f0800dc;
    public static int drawableIdLowerZ = 0x7f0800dd;
    /**
     * Each field from here on takes its value from the R.drawable entry named in its initializer,
     * read once at class initialization; a field whose R entry is removed no longer compiles.
     */
    public static int navigationIcon = R.drawable.navigationIcon;
    public static int configureIcon = R.drawable.configureIcon;
    public static int connectIcon = R.drawable.connectIcon;
    public static int disconnectIcon = R.drawable.disconnectIcon;
    public static int forceConnectStateIcon = R.drawable.forceConnectStateIcon;
    public static int ic_no_fiscalisation_64dp = R.drawable.ic_no_fiscalisation_64dp;
    public static int placeholderLogo = R.drawable.placeholderLogo;
    /**
     * The only field here whose name differs from its R entry, user_photo_placeholder; search for
     * that name to find the resource.
     */
    public static int userPhotoPlaceholder = R.drawable.user_photo_placeholder;
    public static int qrLogo = R.drawable.qrLogo;
    public static int tradeObjectWithEndTime = R.drawable.tradeObjectWithEndTime;
    public static int tradeObjectWithoutEndTime = R.drawable.tradeObjectWithoutEndTime;
    public static int doneIcon = R.drawable.doneIcon;
    public static int flashOffIcon = R.drawable.flashOffIcon;
    public static int flashOnIcon = R.drawable.flashOnIcon;
    public static int ic_close_white_24dp = R.drawable.ic_close_white_24dp;
    public static int ic_ibox_pro = R.drawable.ic_ibox_pro;
    public static int ic_pay_me = R.drawable.ic_pay_me;
    public static int ic_sberbank = R.drawable.ic_sberbank;
    public static int itemBackground = R.drawable.itemBackground;
    public static int itemBackgroundSelected = R.drawable.itemBackgroundSelected;
    /**
     * The linkedReceipt fields and the receipt fields below read distinct R entries;
     * receiptDeleted has no linkedReceipt counterpart.
     */
    public static int linkedReceiptClosedSynced = R.drawable.linkedReceiptClosedSynced;
    public static int linkedReceiptClosedUnsynced = R.drawable.linkedReceiptClosedUnsynced;
    public static int linkedReceiptOpen = R.drawable.linkedReceiptOpen;
    public static int linkedReceiptRejected = R.drawable.linkedReceiptRejected;
    public static int list_divider = R.drawable.list_divider;
    public static int receiptClosedSynced = R.drawable.receiptClosedSynced;
    public static int receiptClosedUnsynced = R.drawable.receiptClosedUnsynced;
    public static int receiptDeleted = R.drawable.receiptDeleted;
    public static int receiptOpen = R.drawable.receiptOpen;
    public static int receiptRejected = R.drawable.receiptRejected;
    public static int defaultMark = R.drawable.defaultMark;
    public static int ic_arrow_back_black_24px = R.drawable.ic_arrow_back_black_24px;
    public static int kktListNavigationIcon = R.drawable.kktListNavigationIcon;
}
