/*
 * Gathers string and layout resource values into public static int fields, read through the class
 * name since the class is abstract and has only static members. The first block holds integer
 * literals under letter-suffixed names; the second block copies fields from R.string and R.layout,
 * interleaved rather than grouped by type. All fields are non-final, so each keeps the value set
 * at class initialization unless other code assigns it.
 */
package app.resources;

import resources.R;

public abstract class StringIds2 {
	
	/**
	 * These are literal values, not references to R, so they do not follow any change in R. A name
	 * ending in 0 or 1 is a separate field with its own literal and is not derived from the
	 * unsuffixed one.
	 */
	public static int stringIdA = 2131492940;
	public static int stringIdA0 = 2131493002;
	public static int stringIdB = 2131492941;
	public static int stringIdB0 = 2131493003;
	public static int stringIdC = 2131492942;
	public static int stringIdC0 = 2131493004;
	public static int stringIdD = 2131492943;
	public static int stringIdD0 = 2131493005;
	public static int stringIdE = 2131492944;
	public static int stringIdE0 = 2131493006;
	public static int stringIdF = 2131492945;
	public static int stringIdF0 = 2131493007;
	public static int stringIdG = 2131492946;
	public static int stringIdG0 = 2131493008;
	public static int stringIdH = 2131492947;
	public static int stringIdH0 = 2131493009;
	public static int stringIdI = 2131492948;
	public static int stringIdI0 = 2131493010;
	public static int stringIdJ = 2131492949;
	public static int stringIdJ0 = 2131493011;
	public static int stringIdK = 2131492950;
	public static int stringIdK0 = 2131493012;
	public static int stringIdL = 2131492952;
	public static int stringIdL0 = 2131493013;
	public static int stringIdM = 2131492953;
	public static int stringIdM0 = 2131493015;
	public static int stringIdN = 2131492954;
	public static int stringIdN0 = 2131493016;
	public static int stringIdO = 2131492955;
	public static int stringIdO0 = 2131493017;
	public static int stringIdP = 2131492956;
	public static int stringIdP0 = 2131493018;
	public static int stringIdQ = 2131492957;
	public static int stringIdQ0 = 2131493020;
	public static int stringIdR = 2131492958;
	public static int stringIdR0 = 2131493041;
	public static int stringIdS = 2131492959;
	public static int stringIdS0 = 2131493043;
	public static int stringIdT = 2131492960;
	public static int stringIdT0 = 2131493044;
	public static int stringIdU = 2131492961;
	public static int stringIdU0 = 2131493047;
	public static int stringIdV = 2131492962;
	public static int stringIdV0 = 2131493063;
	public static int stringIdW = 2131492964;
	public static int stringIdW0 = 2131493064;
	public static int stringIdX = 2131492966;
	public static int stringIdX0 = 2131493065;
	public static int stringIdY = 2131492967;
	public static int stringIdY0 = 2131493066;
	public static int stringIdZ = 2131492969;
	public static int stringIdZ0 = 2131493071;
	/**
	 * The L-prefixed group continues the same pattern; only La through Le carry a third variant
	 * ending in 1, and the rest stop at the variant ending in 0.
	 */
	public static int stringIdLa = 2131492892;
	public static int stringIdLa0 = 2131492970;
	public static int stringIdLa1 = 2131493073;
	public static int stringIdLb = 2131492893;
	public static int stringIdLb0 = 2131492971;
	public static int stringIdLb1 = 2131493074;
	public static int stringIdLc = 2131492894;
	public static int stringIdLc0 = 2131492972;
	public static int stringIdLc1 = 2131493075;
	public static int stringIdLd = 2131492895;
	public static int stringIdLd0 = 2131492973;
	public static int stringIdLd1 = 2131493076;
	public static int stringIdLe = 2131492896;
	public static int stringIdLe0 = 2131492974;
	public static int stringIdLe1 = 2131493077;
	public static int stringIdLf = 2131492897;
	public static int stringIdLf0 = 2131492975;
	public static int stringIdLg = 2131492899;
	public static int stringIdLg0 = 2131492976;
	public static int stringIdLh = 2131492900;
	public static int stringIdLh0 = 2131492977;
	public static int stringIdLi = 2131492901;
	public static int stringIdLi0 = 2131492978;
	public static int stringIdLj = 2131492902;
	public static int stringIdLj0 = 2131492980;
	public static int stringIdLk = 2131492903;
	public static int stringIdLk0 = 2131492981;
	public static int stringIdLl = 2131492904;
	public static int stringIdLl0 = 2131492982;
	public static int stringIdLm = 2131492910;
	public static int stringIdLm0 = 2131492983;
	public static int stringIdLn = 2131492911;
	public static int stringIdLn0 = 2131492984;
	public static int stringIdLo = 2131492927;
	public static int stringIdLo0 = 2131492986;
	public static int stringIdLp = 2131492928;
	public static int stringIdLp0 = 2131492987;
	public static int stringIdLq = 2131492929;
	public static int stringIdLq0 = 2131492988;
	public static int stringIdLr = 2131492930;
	public static int stringIdLr0 = 2131492989;
	public static int stringIdLs = 2131492931;
	public static int stringIdLs0 = 2131492994;
	public static int stringIdLt = 2131492932;
	public static int stringIdLt0 = 2131492995;
	public static int stringIdLu = 2131492933;
	public static int stringIdLu0 = 2131492996;
	public static int stringIdLv = 2131492934;
	public static int stringIdLv0 = 2131492997;
	public static int stringIdLw = 2131492935;
	public static int stringIdLw0 = 2131492998;
	public static int stringIdLx = 2131492936;
	public static int stringIdLx0 = 2131492999;
	public static int stringIdLy = 2131492938;
	public static int stringIdLy0 = 2131493000;
	public static int stringIdLz = 2131492939;
	public static int stringIdLz0 = 2131493001;
    /**
     * From here each value is taken from the matching R field when this class is initialized, in
     * the textual order of the declarations.
     */
    public static int azur_pos_title = R.string.azur_pos_title;
    public static int cvt_receipt_printer_fault_message = R.string.cvt_receipt_printer_fault_message;
    public static int cvt_receipt_qr_message = R.string.cvt_receipt_qr_message;
    public static int cvt_receipt_rejected_message = R.string.cvt_receipt_rejected_message;
    public static int cvt_receipt_waiting_message = R.string.cvt_receipt_waiting_message;
    public static int invalidPhoneNumber = R.string.invalidPhoneNumber;
    public static int requiredField = R.string.requiredField;
    public static int settingsSaved = R.string.settingsSaved;
    /**
     * Despite the class name, R.layout fields start here and alternate with R.string fields below,
     * so check the R type on each line before reusing a field.
     */
    public static int containerLayout = R.layout.containerLayout;
    public static int fragmentRegistrationConfirm = R.layout.fragmentRegistrationConfirm;
    public static int imagePreviewLayout = R.layout.imagePreviewLayout;
    public static int listFragment = R.layout.listFragment;
    public static int loginLayout = R.layout.loginLayout;
    public static int organizationListItem = R.layout.organizationListItem;
    public static int phoneInputLayout = R.layout.phoneInputLayout;
    public static int pinActivity = R.layout.pinActivity;
    public static int tradeObjectListItem = R.layout.tradeObjectListItem;
    public static int tradeObjectListLayout = R.layout.tradeObjectListLayout;
    public static int userListItem = R.layout.userListItem;
    public static int activityLayout = R.layout.activityLayout;
    public static int dataphoneActivity = R.layout.dataphoneActivity;
    public static int dataphoneContent = R.layout.dataphoneContent;
    /**
     * This R.string field sits among layout fields; its position in the list says nothing about
     * its type.
     */
    public static int dataphone_alpha_title = R.string.dataphone_alpha_title;
    public static int fragmentContainer = R.layout.fragmentContainer;
    public static int fragmentPayment = R.layout.fragmentPayment;
    public static int inputFragment = R.layout.inputFragment;
    public static int logLayout = R.layout.logLayout;
    public static int paySystemChoiceContent = R.layout.paySystemChoiceContent;
    public static int rncbContent = R.layout.rncbContent;
    public static int scannerContent = R.layout.scannerContent;
    public static int scannerFragment = R.layout.scannerFragment;
    public static int settlement_completed = R.string.settlement_completed;
    /**
     * Each field name in this block matches its R field name exactly, so renaming an entry in R
     * requires the same rename here for the source to compile.
     */
    public static int dialogBluetoothPermission = R.layout.dialogBluetoothPermission;
    public static int dialogPhoneEmail = R.layout.dialogPhoneEmail;
    public static int expires_in = R.string.expires_in;
    public static int fragmentReceiptList = R.layout.fragmentReceiptList;
    public static int kkm_receipt_not_registered = R.string.kkm_receipt_not_registered;
    public static int kkm_receipt_registration_error = R.string.kkm_receipt_registration_error;
    public static int nomenclatureListItem = R.layout.nomenclatureListItem;
    public static int pairListItem = R.layout.pairListItem;
    public static int receiptItemListItem = R.layout.receiptItemListItem;
    public static int receiptListItem = R.layout.receiptListItem;
    public static int receipt_failed = R.string.receipt_failed;
    public static int receipt_register_failed = R.string.receipt_register_failed;
    public static int root_group_title = R.string.root_group_title;
    public static int taxi_title = R.string.taxi_title;
    public static int time_remaining_label = R.string.time_remaining_label;
    /**
     * Settings layouts follow; like every field in this block they are mutable, so an assignment
     * anywhere in the program changes what later readers get.
     */
    public static int atolSettings = R.layout.atolSettings;
    public static int belnerixSettingsLayout = R.layout.belnerixSettingsLayout;
    public static int fiscalProcessingSettingsLayout = R.layout.fiscalProcessingSettingsLayout;
    public static int kktModelLayout = R.layout.kktModelLayout;
    public static int kktTypeContent = R.layout.kktTypeContent;
    public static int ofdSettingsContent = R.layout.ofdSettingsContent;
    public static int prinetecSettingsLayout = R.layout.prinetecSettingsLayout;
    public static int settingsScrollLayout = R.layout.settingsScrollLayout;
    /**
     * This is the last field of the class. A new R entry is added by appending a line in the same
     * form, and any R type can be stored because every field is a plain int.
     */
    public static int receiptItem = R.layout.receiptItem;
}
