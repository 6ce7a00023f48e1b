/*
 * Edits registration data on a form and hands it to background tasks. On start it inflates the
 * form, binds its controls, sets up two choice spinners and runs KktInfoTask. The TaskResult that
 * comes back fills the form from a MsposKktInfo. Three collapsible sections hold switches that map
 * one-to-one onto enum values. The send and check buttons read the whole form into a fresh
 * KktRegistrationInfo and pass it to SetRegistrationTask or RegisterKktTask. Two other buttons
 * start ShiftCloseTask or, after a confirmation dialog, OpenDrawerTask.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import animation.AnimationHelper;

import com.melrinia.cashdesk.mobile.enums.AgentTagManual;
import com.melrinia.cashdesk.mobile.enums.CorrRegReasonManual;
import com.melrinia.cashdesk.mobile.enums.FfdVersion;
import com.melrinia.cashdesk.mobile.enums.OperatingModeManual;
import com.melrinia.cashdesk.mobile.kkt.bean.mspos.MsposKktInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.google.android.material.textfield.TextInputLayout;

import formatting.ChoiceFormatter;

import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import resources.R;
import app.task.OpenDrawerTask;
import app.task.KktInfoTask;
import app.task.KktTask;
import app.task.RegisterKktTask;
import app.task.SetRegistrationTask;
import app.task.ShiftCloseTask;
import ui.BaseActivity;
import app.util.RxUtils;
import app.util.SnackbarUtils;
import widget.ChoiceSpinner;

public class MsposRegistrationActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Text inputs whose trimmed text goes to setInn, setRegistartionNumber and setCashier, and
     * which are filled back from MsposKktInfo.
     */
    private TextInputLayout innField;
    private TextInputLayout registrationNumberField;
    private TextInputLayout cashierField;
    /**
     * Flags copied to and from the gambling, lottery and excisable properties of the info objects.
     */
    private SwitchCompat gamblingSwitch;
    private SwitchCompat lotterySwitch;
    private SwitchCompat excisableSwitch;
    private TextInputLayout ffdLayout;
    private TextInputLayout reasonLayout;

    /**
     * Header, arrow and body of the first collapsible section; bindSectionToggle wires the header
     * click to flip the arrow and show or hide the body.
     */
    private View section1Header;
    private ImageSwitcher section1Arrow;
    private LinearLayout section1Body;

    /**
     * Each switch stands for one TaxSystemCode, both when building the info and in
     * applyTaxSystems.
     */
    private SwitchCompat commonTaxSwitch;
    private SwitchCompat simplifiedTaxSwitch;
    private SwitchCompat simplifiedExpenseSwitch;
    private SwitchCompat envdSwitch;
    private SwitchCompat agriculturalSwitch;
    private SwitchCompat patentSwitch;

    private View section2Header;
    private ImageSwitcher section2Arrow;
    private LinearLayout section2Body;

    /**
     * Each switch stands for one OperatingModeManual, both when building the info and in
     * applyOperatingModes.
     */
    private SwitchCompat encryptionSwitch;
    private SwitchCompat autonomousSwitch;
    private SwitchCompat automaticSwitch;
    private SwitchCompat serviceSwitch;
    private SwitchCompat bsoSwitch;
    private SwitchCompat internetSwitch;

    private View section3Header;
    private ImageSwitcher section3Arrow;
    private LinearLayout section3Body;

    /**
     * Each switch stands for one AgentTagManual, both when building the info and in
     * applyAgentTags.
     */
    private SwitchCompat bankPayAgentSwitch;
    private SwitchCompat bankPaySubagentSwitch;
    private SwitchCompat payAgentSwitch;
    private SwitchCompat paySubagentSwitch;
    private SwitchCompat attorneySwitch;
    private SwitchCompat commissionAgentSwitch;
    private SwitchCompat agentSwitch;

    private Button cancelButton;
    private Button sendButton;
    private Button ffdCheckButton;
    private Button helpButton;

    /**
     * Raw-typed ChoiceSpinner fields, so getSelected returns Object and callers cast the result.
     */
    private ChoiceSpinner ffdSpinnerAdapter;
    private ChoiceSpinner reasonSpinnerAdapter;

    /**
     * The last MsposKktInfo received from a task result.
     */
    private MsposKktInfo kktInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // The registration form is inflated into the empty layout's container. This must happen
        // before findViews, or every lookup there returns null.
        getLayoutInflater().inflate(R.layout.fragment_mspos_registration, (ViewGroup) findViewById(R.id.fragment_container));
        // findViews must run first, because bindListeners and setupSpinners use the fields it
        // sets, including the toolbar.
        findViews();
        bindListeners();
        setupSpinners();

        // The result arrives through onCounterReportResult. That subscriber is sticky, so a result
        // posted before it registers is still handled.
        KktInfoTask getCounterReportTask = new KktInfoTask();
        getCounterReportTask.execute();
    }

    private void findViews() {
        // setupToolbar returns the toolbar that bindListeners and setupSpinners later use for
        // navigation, subtitle and icon.
        toolbar = setupToolbar(getString(R.string.registrationTitle));
        innField = (TextInputLayout) findViewById(R.id.layout_inn);
        registrationNumberField = (TextInputLayout) findViewById(R.id.layout_registration_number);
        cashierField = (TextInputLayout) findViewById(R.id.layout_cashier);

        gamblingSwitch = (SwitchCompat) findViewById(R.id.switch_is_gambling);
        lotterySwitch = (SwitchCompat) findViewById(R.id.switch_is_lottery);
        excisableSwitch = (SwitchCompat) findViewById(R.id.switch_is_excisable);

        ffdLayout = (TextInputLayout) findViewById(R.id.layout_ffd);
        reasonLayout = (TextInputLayout) findViewById(R.id.layout_reason);

        section1Header = findViewById(R.id.header_section_1);
        section1Arrow = (ImageSwitcher) findViewById(R.id.arrow_section_1);
        section1Body = (LinearLayout) findViewById(R.id.layout_section_1);
        commonTaxSwitch = (SwitchCompat) findViewById(R.id.switch_common_tax_system);
        simplifiedTaxSwitch = (SwitchCompat) findViewById(R.id.switch_simplified_tax_system);
        simplifiedExpenseSwitch = (SwitchCompat) findViewById(R.id.switch_simplified_tax_with_expense);
        envdSwitch = (SwitchCompat) findViewById(R.id.switch_envd);
        agriculturalSwitch = (SwitchCompat) findViewById(R.id.switch_agricultural);
        patentSwitch = (SwitchCompat) findViewById(R.id.switch_patent);

        section2Header = findViewById(R.id.header_section_2);
        section2Arrow = (ImageSwitcher) findViewById(R.id.arrow_section_2);
        section2Body = (LinearLayout) findViewById(R.id.layout_section_2);
        encryptionSwitch = (SwitchCompat) findViewById(R.id.switch_encryption);
        autonomousSwitch = (SwitchCompat) findViewById(R.id.switch_autonomous);
        automaticSwitch = (SwitchCompat) findViewById(R.id.switch_automatic);
        serviceSwitch = (SwitchCompat) findViewById(R.id.switch_service);
        bsoSwitch = (SwitchCompat) findViewById(R.id.switch_bso);
        internetSwitch = (SwitchCompat) findViewById(R.id.switch_internet);

        section3Header = findViewById(R.id.header_section_3);
        section3Arrow = (ImageSwitcher) findViewById(R.id.arrow_section_3);
        section3Body = (LinearLayout) findViewById(R.id.layout_section_3);
        bankPayAgentSwitch = (SwitchCompat) findViewById(R.id.switch_bank_pay_agent);
        bankPaySubagentSwitch = (SwitchCompat) findViewById(R.id.switch_bank_pay_subagent);
        payAgentSwitch = (SwitchCompat) findViewById(R.id.switch_pay_agent);
        paySubagentSwitch = (SwitchCompat) findViewById(R.id.switch_pay_subagent);
        attorneySwitch = (SwitchCompat) findViewById(R.id.switch_attorney);
        commissionAgentSwitch = (SwitchCompat) findViewById(R.id.switch_commission_agent);
        agentSwitch = (SwitchCompat) findViewById(R.id.switch_agent);

        cancelButton = (Button) findViewById(R.id.button_cancel);
        sendButton = (Button) findViewById(R.id.button_send);
        ffdCheckButton = (Button) findViewById(R.id.button_settings);
        helpButton = (Button) findViewById(R.id.button_help);
    }

    private void bindListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Both animations are loaded once and shared by all three sections. bindSectionToggle
        // tells expand from collapse by comparing with these same objects.
        Animation expandSectionAnimation = AnimationUtils.loadAnimation(this, R.anim.expandSectionAnimation);
        Animation collapseSectionAnimation = AnimationUtils.loadAnimation(this, R.anim.collapseSectionAnimation);

        bindSectionToggle(expandSectionAnimation, collapseSectionAnimation, section1Header, section1Arrow, section1Body);
        bindSectionToggle(expandSectionAnimation, collapseSectionAnimation, section2Header, section2Arrow, section2Body);
        bindSectionToggle(expandSectionAnimation, collapseSectionAnimation, section3Header, section3Arrow, section3Body);

        addDisposable(RxUtils.clicksThrottled(cancelButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // The cancel button starts ShiftCloseTask and does not finish the activity.
                new ShiftCloseTask().execute();
            }
        }));

        addDisposable(RxUtils.clicksThrottled(sendButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // Nothing is validated on this path, so empty text fields or an unselected reason
                // (null) go into the info as they are.
                SetRegistrationTask task = new SetRegistrationTask(buildKktRegistrationInfo());
                task.execute();
            }
        }));

        addDisposable(RxUtils.clicksThrottled(ffdCheckButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // setupSpinners selects no reason, so this check blocks RegisterKktTask until the
                // user picks one.
                if(reasonSpinnerAdapter.getSelected() == null) {
                    SnackbarUtils.showShortSnackbar(MsposRegistrationActivity.this, getString(R.string.kktInfoMissingText));
                    return ;
                }

                RegisterKktTask task = new RegisterKktTask(buildKktRegistrationInfo());
                task.execute();
            }
        }));

        addDisposable(RxUtils.clicksThrottled(helpButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // Asks for confirmation before running OpenDrawerTask. The negative button only
                // dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(MsposRegistrationActivity.this);
                builder.setTitle(getString(R.string.confirmTitle))
                        .setMessage(getString(R.string.confirmMessage))
                        .setPositiveButton(getString(R.string.yesText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new OpenDrawerTask().execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }));
    }

    // Expands or collapses a section on header click and flips its arrow
    private void bindSectionToggle(final Animation expand, final Animation collapse, View header, final ImageSwitcher arrow, final View body) {
        addDisposable(RxUtils.clicksThrottled(header).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // The arrow's state is read from its current in-animation. A null value (first
                // click) or the collapse animation selects expand, and anything else selects
                // collapse. For example, click one goes from null to expand, click two from expand
                // to collapse, and click three back to expand.
                if(arrow.getInAnimation() == null || arrow.getInAnimation().equals(collapse))
                    arrow.setInAnimation(expand);
                else
                    arrow.setInAnimation(collapse);
                // showNext swaps the arrow image using the in-animation chosen just above.
                arrow.showNext();

                // The body's state comes from its own visibility, not from the arrow. GONE expands
                // it, and any other visibility collapses it.
                if(body.getVisibility() == View.GONE)
                    AnimationHelper.expand(body, MsposRegistrationActivity.this);
                else
                    AnimationHelper.collapse(body, MsposRegistrationActivity.this);
            }
        }));
    }

    private KktRegistrationInfo buildKktRegistrationInfo() {
        // Each call builds a new object from the controls as they are at click time, so later
        // edits never reach an info that was already sent.
        KktRegistrationInfo info = new KktRegistrationInfo();

        // Assumes each TextInputLayout wraps an EditText. The text is trimmed, so " 123 " becomes
        // "123".
        info.setInn(innField.getEditText().getText().toString().trim());
        info.setRegistartionNumber(registrationNumberField.getEditText().getText().toString().trim());
        info.setCashier(cashierField.getEditText().getText().toString().trim());

        info.setGambling(gamblingSwitch.isChecked());
        info.setLottery(lotterySwitch.isChecked());
        info.setExcisable(excisableSwitch.isChecked());

        // This is null when no reason has been picked.
        info.setReregistrationReason((CorrRegReasonManual)reasonSpinnerAdapter.getSelected());

        // Checked switches add straight into the collection returned by the getter, so a new
        // KktRegistrationInfo must supply non-null, modifiable collections. Unchecked switches add
        // nothing.
        if(commonTaxSwitch.isChecked())
            info.getTaxSystems().add(TaxSystemCode.COMMON);

        if(simplifiedTaxSwitch.isChecked())
            info.getTaxSystems().add(TaxSystemCode.SIMPLIFIED);

        if(simplifiedExpenseSwitch.isChecked())
            info.getTaxSystems().add(TaxSystemCode.SIMPLIFIED_WITH_EXPENSE);

        if(envdSwitch.isChecked())
            info.getTaxSystems().add(TaxSystemCode.ENVD);

        if(agriculturalSwitch.isChecked())
            info.getTaxSystems().add(TaxSystemCode.COMMON_AGRICULTURAL);

        if(patentSwitch.isChecked())
            info.getTaxSystems().add(TaxSystemCode.PATENT);

        // Agent tags follow the same rule: one enum value per checked switch, added to the
        // getter's collection.
        if(bankPayAgentSwitch.isChecked())
            info.getAgentTagManuals().add(AgentTagManual.BANK_PAY_AGENT);

        if(bankPaySubagentSwitch.isChecked())
            info.getAgentTagManuals().add(AgentTagManual.BANK_PAY_SUBAGENT);

        if(payAgentSwitch.isChecked())
            info.getAgentTagManuals().add(AgentTagManual.PAY_AGENT);

        if(paySubagentSwitch.isChecked())
            info.getAgentTagManuals().add(AgentTagManual.PAY_SUBAGENT);

        if(attorneySwitch.isChecked())
            info.getAgentTagManuals().add(AgentTagManual.ATTORNEY);

        if(commissionAgentSwitch.isChecked())
            info.getAgentTagManuals().add(AgentTagManual.COMMISSION_AGENT);

        if(agentSwitch.isChecked())
            info.getAgentTagManuals().add(AgentTagManual.AGENT);

        // Operating modes follow the same rule: one enum value per checked switch.
        if(encryptionSwitch.isChecked())
            info.getOperatingModeManuals().add(OperatingModeManual.ENCRYPTION);

        if(autonomousSwitch.isChecked())
            info.getOperatingModeManuals().add(OperatingModeManual.AUTONOMUS);

        if(automaticSwitch.isChecked())
            info.getOperatingModeManuals().add(OperatingModeManual.AUTOMATIC);

        if(serviceSwitch.isChecked())
            info.getOperatingModeManuals().add(OperatingModeManual.SERVICE);

        if(bsoSwitch.isChecked())
            info.getOperatingModeManuals().add(OperatingModeManual.BSO_MODE);

        if(internetSwitch.isChecked())
            info.getOperatingModeManuals().add(OperatingModeManual.INTERNET_USING);

        return info;
    }

    private void setupSpinners() {
        // Finishes toolbar setup here too. It relies on findViews having set the toolbar.
        toolbar.setSubtitle(getString(R.string.registrationSubtitle));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // The FFD choice offers one value, V_1_05, labelled by its description and selected right
        // below.
        ffdSpinnerAdapter = new ChoiceSpinner<FfdVersion>(Collections.singletonList(FfdVersion.V_1_05), ffdLayout, new ChoiceFormatter<FfdVersion>() {
            @Override
            public String format(FfdVersion value) {
                return value.getDescription();
            }
        });

        ffdSpinnerAdapter.select(FfdVersion.V_1_05);

        // Lists every CorrRegReasonManual in declaration order, labelled by its description, with
        // none selected.
        reasonSpinnerAdapter = new ChoiceSpinner<CorrRegReasonManual>(CorrRegReasonManual.values(), reasonLayout, new ChoiceFormatter<CorrRegReasonManual>() {
            @Override
            public String format(CorrRegReasonManual value) {
                return value.getDescription();
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCounterReportResult(KktTask.TaskResult taskResult) {
        // The sticky copy is removed first, so it is not delivered again when a subscriber
        // registers later.
        EventBus.getDefault().removeStickyEvent(taskResult);
        if(taskResult == null)
            return ;

        if(taskResult.getValue() != null) {
            // The type of the result value picks the branch. Values of any other type, and null
            // values, change nothing.
            if(taskResult.getValue() instanceof MsposKktInfo) {
                kktInfo = (MsposKktInfo)taskResult.getValue();
                // The received info is kept, and the three text fields are overwritten with its
                // values.
                innField.getEditText().setText(kktInfo.getInn());
                registrationNumberField.getEditText().setText(kktInfo.getRegistartionNumber());
                cashierField.getEditText().setText(kktInfo.getCashier());
                // The apply methods only switch items on, so switches the user already turned on
                // stay on.
                applyTaxSystems(kktInfo.getTaxSystems());
                applyAgentTags(kktInfo.getAgentTagManuals());
                applyOperatingModes(kktInfo.getOperatingModeManuals());
                gamblingSwitch.setChecked(kktInfo.isGambling());
                lotterySwitch.setChecked(kktInfo.isLottery());
                excisableSwitch.setChecked(kktInfo.isExcisable());
            }
            else if(taskResult.getValue() instanceof RegisterKktTask) {
                // A value that is a RegisterKktTask instance shows the kktRegisteredText snackbar.
                SnackbarUtils.showShortSnackbar(MsposRegistrationActivity.this, getString(R.string.kktRegisteredText));
            }
        }
    }

    private void applyTaxSystems(Set<TaxSystemCode> codes) {
        // A null set leaves every switch alone. Otherwise each listed code checks its switch, and
        // none is ever unchecked. For example, the set {SIMPLIFIED} with the common switch already
        // on leaves both on. Codes with no case are skipped.
        if(codes != null) {
            for(TaxSystemCode code : codes) {
                switch(code) {
                    case COMMON:
                        commonTaxSwitch.setChecked(true);
                        break;
                    case SIMPLIFIED:
                        simplifiedTaxSwitch.setChecked(true);
                        break;
                    case SIMPLIFIED_WITH_EXPENSE:
                        simplifiedExpenseSwitch.setChecked(true);
                        break;
                    case ENVD:
                        envdSwitch.setChecked(true);
                        break;
                    case COMMON_AGRICULTURAL:
                        agriculturalSwitch.setChecked(true);
                        break;
                    case PATENT:
                        patentSwitch.setChecked(true);
                        break;
                }
            }
        }
    }

    private void applyAgentTags(Set<AgentTagManual> tags) {
        // Same rule as applyTaxSystems: a null set does nothing, listed tags check their switch,
        // and nothing is unchecked.
        if(tags != null) {
            for(AgentTagManual tag : tags) {
                switch(tag) {
                    case AGENT:
                        agentSwitch.setChecked(true);
                        break;
                    case COMMISSION_AGENT:
                        commissionAgentSwitch.setChecked(true);
                        break;
                    case ATTORNEY:
                        attorneySwitch.setChecked(true);
                        break;
                    case PAY_SUBAGENT:
                        paySubagentSwitch.setChecked(true);
                        break;
                    case PAY_AGENT:
                        payAgentSwitch.setChecked(true);
                        break;
                    case BANK_PAY_SUBAGENT:
                        bankPaySubagentSwitch.setChecked(true);
                        break;
                    case BANK_PAY_AGENT:
                        bankPayAgentSwitch.setChecked(true);
                        break;
                }
            }
        }
    }

    private void applyOperatingModes(Set<OperatingModeManual> modes) {
        // Same rule again for operating modes: a null set does nothing, and checked switches are
        // only added, never cleared.
        if(modes != null) {
            for(OperatingModeManual mode : modes) {
                switch(mode) {
                    case AUTONOMUS:
                        autonomousSwitch.setChecked(true);
                        break;
                    case AUTOMATIC:
                        automaticSwitch.setChecked(true);
                        break;
                    case SERVICE:
                        serviceSwitch.setChecked(true);
                        break;
                    case BSO_MODE:
                        bsoSwitch.setChecked(true);
                        break;
                    case INTERNET_USING:
                        internetSwitch.setChecked(true);
                        break;
                    case ENCRYPTION:
                        encryptionSwitch.setChecked(true);
                        break;
                }
            }
        }
    }
}
