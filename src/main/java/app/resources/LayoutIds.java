/*
 * Layout ids as public static int fields: one hex literal, layoutIdA, and the rest copied from
 * R.layout when the class is initialized, each field named the same as its R entry. The fields are
 * not final, so code can reassign them at runtime and switch case labels cannot use them.
 */
package app.resources;

import resources.R;

public abstract class LayoutIds {
    /**
     * A fixed number that changes to R do not affect.
     */
    public static int layoutIdA = 0x7f03000c;
    /**
     * Each initializer refers to R.layout directly, so a layout file must exist before a field for
     * it compiles.
     */
    public static int activity_start = R.layout.activity_start;
    public static int activity_container_drawer = R.layout.activity_container_drawer;
    public static int fragment_notification_view = R.layout.fragment_notification_view;
    public static int inflate_notification_view = R.layout.inflate_notification_view;
    public static int inflate_notifications_list = R.layout.inflate_notifications_list;
    public static int item_push = R.layout.item_push;
    public static int activityContainer = R.layout.activityContainer;
    public static int activityViewContainer = R.layout.activityViewContainer;
    /**
     * activityBase, activity_base and baseActivityLayout read three separate R entries, as do
     * activityContainer and activity_container; they are not aliases, so a change to one layout
     * leaves the others as they were.
     */
    public static int activityBase = R.layout.activityBase;
    public static int activityWithToolbar = R.layout.activityWithToolbar;
    public static int activity_cp_payme = R.layout.activity_cp_payme;
    public static int activity_cp_simple_new = R.layout.activity_cp_simple_new;
    public static int activity_login = R.layout.activity_login;
    public static int activity_settings = R.layout.activity_settings;
    public static int azurSettingsForm = R.layout.azurSettingsForm;
    public static int contentCurrentUserProfile = R.layout.contentCurrentUserProfile;
    public static int contentHelp = R.layout.contentHelp;
    public static int raiffeisenContent = R.layout.raiffeisenContent;
    public static int sberbankSbpContent = R.layout.sberbankSbpContent;
    public static int sbpContent = R.layout.sbpContent;
    public static int settingsFragment = R.layout.settingsFragment;
    /**
     * activityFragmentContainer and fragmentContainer are likewise separate R entries.
     */
    public static int activityFragmentContainer = R.layout.activityFragmentContainer;
    public static int activityRegistration = R.layout.activityRegistration;
    public static int activity_container = R.layout.activity_container;
    public static int activity_goods_reports = R.layout.activity_goods_reports;
    public static int activity_kkt_operations_report = R.layout.activity_kkt_operations_report;
    public static int activity_reports = R.layout.activity_reports;
    public static int activity_single = R.layout.activity_single;
    public static int cashierItem = R.layout.cashierItem;
    public static int cashiersInfoContent = R.layout.cashiersInfoContent;
    public static int fragmentConfirmCode = R.layout.fragmentConfirmCode;
    public static int fragmentRegistration = R.layout.fragmentRegistration;
    public static int fragmentRegistrationFinish = R.layout.fragmentRegistrationFinish;
    public static int inflate_kkt_info_atol = R.layout.inflate_kkt_info_atol;
    public static int inflate_kkt_info_mspos = R.layout.inflate_kkt_info_mspos;
    public static int inflate_kkt_info_srra = R.layout.inflate_kkt_info_srra;
    public static int nomenclatureItem = R.layout.nomenclatureItem;
    public static int activityCpsList = R.layout.activityCpsList;
    public static int activity_base = R.layout.activity_base;
    public static int activity_choose_cashpayment_info = R.layout.activity_choose_cashpayment_info;
    public static int activity_mercurius = R.layout.activity_mercurius;
    public static int cardPaySystemItem = R.layout.cardPaySystemItem;
    public static int dataphoneSettings = R.layout.dataphoneSettings;
    public static int fragmentContainer = R.layout.fragmentContainer;
    public static int fragment_receipt_detail = R.layout.fragment_receipt_detail;
    /**
     * This camel-case field and the snake-case field after it name two separate R entries.
     */
    public static int sberbankUposContent = R.layout.sberbankUposContent;
    public static int sberbank_upos_content = R.layout.sberbank_upos_content;
    public static int vtbContent = R.layout.vtbContent;
    public static int activityReceiptsHistory = R.layout.activityReceiptsHistory;
    public static int contentFragment = R.layout.contentFragment;
    public static int historyItem = R.layout.historyItem;
    public static int printerSettings = R.layout.printerSettings;
    public static int viewCashInput = R.layout.viewCashInput;
    public static int viewKeyboard = R.layout.viewKeyboard;
    public static int baseActivityLayout = R.layout.baseActivityLayout;
    public static int iboxContent = R.layout.iboxContent;
    public static int activity_mspos_parameters = R.layout.activity_mspos_parameters;
    public static int activity_pos_kass_correction = R.layout.activity_pos_kass_correction;
    public static int atolProgParamsContent = R.layout.atolProgParamsContent;
    public static int atolReportsContent = R.layout.atolReportsContent;
    public static int contentCustomOperationsMspos = R.layout.contentCustomOperationsMspos;
    public static int fragmentCreateReceiptItem = R.layout.fragmentCreateReceiptItem;
    public static int fragmentKkmList = R.layout.fragmentKkmList;
    public static int fragmentOfdSettings = R.layout.fragmentOfdSettings;
    public static int kkmInfoItem = R.layout.kkmInfoItem;
    public static int ofdSettingsContent3 = R.layout.ofdSettingsContent3;
}
