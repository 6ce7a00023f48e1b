/*
 * Settings screen for an Azur card payment system. It fills a host and port form from the JSON
 * settings of an existing pay system. On save it checks the form, writes the values back as JSON,
 * stores the pay system in the local table, starts a terminal save task and leaves the screen. The
 * pay system comes either from newInstance(CardPaySystem) or, when the field is null, from
 * keptCardPaySystem in onViewCreated.
 */
package app.cardpay.azur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrinia.cashdesk.client.bean.CardProviderDtoType;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.AzurPosSettings;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.google.android.material.textfield.TextInputLayout;

import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.request.TerminalSaveTask;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.FormValidators;
import app.util.RxUtils;

import java.util.Calendar;

public class AzurSettingsFragment extends BaseInputFragment {

    private Button saveButton;
    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;

    /**
     * The pay system being edited; it stays null for a new configuration until collectSettings
     * creates one.
     */
    private CardPaySystem paySystem;

    public static AzurSettingsFragment newInstance(CardPaySystem cardPaySystem) {
        AzurSettingsFragment fragment= new AzurSettingsFragment();
        fragment.setPaySystem(cardPaySystem);
        return fragment;
    }

    /**
     * Also hands the object to keepCardPaySystem, so onViewCreated can read it back through
     * keptCardPaySystem if the field is null.
     */
    private void setPaySystem(CardPaySystem paySystem) {
        this.paySystem = paySystem;
        keepCardPaySystem(paySystem);
    }

    public static AzurSettingsFragment newInstance() {
        return new AzurSettingsFragment();
    }

    private void bindViews(View view) {
        hostLayout= view.findViewById(ViewIds.hostInputLayout);
        portLayout= view.findViewById(ViewIds.portInputLayout);
        saveButton= view.findViewById(ViewIds.saveButton);
    }

    /**
     * Заполнить поля формы ранее сохраненными данными.
     */
    private void populateFields() {
        // With no pay system, or when fromJson gives null, the fields are left empty.
        AzurPosSettings settings= paySystem != null ? AzurPosSettings.fromJson(paySystem.getSettings()) : null;
        if(settings!=null){
            hostLayout.getEditText().setText(settings.getHost());
            portLayout.getEditText().setText(Integer.toString(settings.getPort()));
        }
    }

    /**
     * Собрать данные формы во внутреннем представлении приложения.
     *
     * @return Данные формы, сохраняемые значения или NULL, если часть
     * введенных данных не валидна.
     */
    private AzurPosSettings collectSettings() {
        // Uses |= instead of || so both checks always run and both blank fields can show their
        // message at once.
        boolean invalid= false;
        invalid|= FormValidators.checkBlank(hostLayout, getString(ResourceIds.hostFieldMessage));
        invalid|= FormValidators.checkBlank(portLayout, getString(ResourceIds.portFieldMessage));
        if(invalid) return null;
        // The pay system is created and typed AZUR before the port is parsed.
        if(paySystem==null)
            paySystem= new CardPaySystem();
        paySystem.setType(CardPaySystemType.AZUR);
        AzurPosSettings saving= new AzurPosSettings();
        try {
            // A non-numeric port such as "80a" makes parseInt throw, so the port field shows the
            // same message as when blank and nothing is returned.
            saving.setPort(Integer.parseInt(portLayout.getEditText().getText().toString()));
        } catch (NumberFormatException e) {
            portLayout.setError(getString(ResourceIds.portFieldMessage));
            return null;
        }
        saving.setHost(hostLayout.getEditText().getText().toString());
        paySystem.setSettings(saving.toJson());
        paySystem.setOrganizationId(App.getInstance()
                .getCurrentTradeObject()
                .getOrganizationId()
        );
        return saving;
    }

    private void bindSaveButton() {
        // Throttled clicks keep a fast double tap from saving twice; the subscription is
        // registered through addDisposable.
        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(o-> saveSettings()));
    }

    private void saveSettings() {
        // Null means a field failed its check and shows a message, so nothing is stored and the
        // screen stays open.
        if(collectSettings()==null) return;
        persistPaySystem();
        // The terminal's device number is the provider enum's constant name.
        createTerminal(CardPaySystemType.AZUR, CardProviderDtoType.AZUR.name());
        exitToMenu();
    }

    private void createTerminal(CardPaySystemType type, String deviceNumber) {
        CardTerminal terminal= new CardTerminal();
        terminal.setCardPaySystemType(type);
        terminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        terminal.setDeviceNumber(deviceNumber);
        new TerminalSaveTask(terminal).start();
    }

    private void persistPaySystem() {
        BaseTable table= new CardPaySystemTable();
        // A non-null id means the row already exists, so it is updated rather than inserted.
        if(paySystem.getId()!=null)
            table.update(paySystem);
        else {
            // The new id is the current time in milliseconds cast to int, which keeps only the low
            // 32 bits; for example 4294967301 becomes 5.
            paySystem.setId((int) Calendar.getInstance().getTimeInMillis());
            table.insert(paySystem);
        }
    }

    private void exitToMenu() {
        // Signals a change on the pay system table's content URI, then pops this fragment off the
        // back stack.
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected String getTitle() {
        return CardPaySystemType.AZUR.name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(LayoutIds.settingsFragment, container, false);
        // The Azur form is inflated into the settingsContainer of the shared settings layout and
        // attached to it.
        inflater.inflate(LayoutIds.azurSettingsForm, (ViewGroup) rootView.findViewById(ViewIds.settingsContainer));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the case where the fragment was made without a pay system being set.
        if (paySystem == null) paySystem = keptCardPaySystem();
        bindViews(view);
        bindSaveButton();
        // Runs after bindViews because it writes into the bound input layouts.
        populateFields();
    }

}
