/*
 * Edits and stores login and password settings for a Mercurius card payment system. onViewCreated
 * binds the two fields, clears their errors as the user types and fills them from a stored record;
 * saved instance state then puts back whatever was typed. Save validates both fields, checks that
 * some app handles the payment link, builds the settings JSON, writes the record, starts a
 * terminal save task and leaves through close. The cardPaySystem field carries the record through
 * all of these steps, and setCardPaySystem keeps it so a recreated fragment can read it back.
 */
package app.cardpay.azur;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.MercuriusSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.request.TerminalSaveTask;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.util.FormValidators;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import java.util.Calendar;

public class MercuriusSettingsFragment extends BaseToolbarFragment implements BluetoothPermissionDialog.ConfirmListener {

    private Button saveButton;
    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    /**
     * The record under edit. For a new setup it stays null until save creates one.
     */
    private CardPaySystem cardPaySystem;
    private Toolbar toolbar;

    public static MercuriusSettingsFragment newInstance() {
        return new MercuriusSettingsFragment();
    }

    public static MercuriusSettingsFragment newInstance(CardPaySystem cardPaySystem) {
        MercuriusSettingsFragment fragment = new MercuriusSettingsFragment();
        fragment.setCardPaySystem(cardPaySystem);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.fragmentSettings, container, false);
        inflater.inflate(ResourceIds.mercuriusSettings, (ViewGroup) view.findViewById(ViewIds.container));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation this field is null, so the record is read back from what
        // setCardPaySystem kept.
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();
        toolbar = view.findViewById(ViewIds.toolbar);
        loginLayout = (TextInputLayout) findViewInRoot(ViewIds.inputLogin);
        passwordLayout = (TextInputLayout) findViewInRoot(ViewIds.inputPassword);
        FormValidators.clearErrorOnChange(loginLayout);
        FormValidators.clearErrorOnChange(passwordLayout);

        saveButton = (Button) view.findViewById(ViewIds.buttonSave);
        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object obj) {
                save();
            }
        }));
        toolbar.setTitle(CardPaySystemType.MERCURIUS.name);

        // Only an existing record fills the form; a new setup starts with empty fields.
        if (cardPaySystem != null) {
            fillForm();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Field text is saved under these two keys, and onViewStateRestored reads it back under
        // the same keys.
        outState.putString("textInputLogin", loginLayout.getEditText().getText().toString());
        outState.putString("textInputPassword", passwordLayout.getEditText().getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // This runs after onViewCreated, so text the user typed before recreation replaces the
        // values fillForm loaded from the record.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            loginLayout.getEditText().setText(savedInstanceState.getString("textInputLogin"));
            passwordLayout.getEditText().setText(savedInstanceState.getString("textInputPassword"));
        }
    }

    @Override
    public void onConfirmed() {
        // This is the ConfirmListener callback. It reloads the fields from the record and clears
        // their errors.
        fillForm();
    }

    private void fillForm() {
        // Errors are cleared and disabled first, so a refill also removes messages left from a
        // failed save.
        loginLayout.setError(null);
        loginLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);

        if (cardPaySystem != null) {
            // The stored JSON is parsed back into settings. With no record, the fields are left as
            // they are.
            MercuriusSettings settings = MercuriusSettings.fromJson(cardPaySystem.getSettings());
            setFieldText(ViewIds.inputLogin, settings.getLogin());
            setFieldText(ViewIds.inputPassword, settings.getPassword());
        }
    }

    private boolean save() {
        // |= does not short-circuit, so both checks always run and each invalid field gets its
        // message in the same pass.
        boolean fieldsEmpty = FormValidators.checkBlank(
                loginLayout, getString(StringIds2.requiredField));
        fieldsEmpty |= FormValidators.checkBlank(
                passwordLayout, getString(StringIds2.requiredField));

        // Payments go through the bank app that handles this link
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("prinetec://cashbox.emoney"));
        // The link check comes before the field check, so with no app resolving the link this
        // message wins even when fields are blank, and nothing is written.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            SnackbarUtils.showIndefiniteSnackbar(getActivity(), "Банковское приложение не найдено");
            return false;
        }

        // Blank fields stop the save here; their errors were already set above.
        if (fieldsEmpty) {
            return false;
        }

        if (cardPaySystem == null) {
            cardPaySystem = new CardPaySystem();
        }
        cardPaySystem.setType(CardPaySystemType.MERCURIUS);

        MercuriusSettings settings = new MercuriusSettings();
        settings.setLogin(readFieldText(ViewIds.inputLogin));
        settings.setPassword(readFieldText(ViewIds.inputPassword));
        cardPaySystem.setSettings(settings.toJson());
        saveCardPaySystem();
        // The type's name is used as the device number, because this form has no device field.
        registerTerminal(CardPaySystemType.MERCURIUS, CardPaySystemType.MERCURIUS.name);
        close();

        return true;
    }

    private void close() {
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
        SnackbarUtils.showTimedSnackbar(getActivity(), getString(StringIds2.settingsSaved));
        getSupportFragmentManager().popBackStack();
    }

    private void saveCardPaySystem() {
        BaseTable table = new CardPaySystemTable();
        // The organization comes from the current trade object on each save, for both new and
        // edited records.
        cardPaySystem.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        if (cardPaySystem.getId() != null) {
            table.update(cardPaySystem);
        } else {
            // New records take the current time as their id
            cardPaySystem.setId((int) Calendar.getInstance().getTimeInMillis());
            table.insert(cardPaySystem);
        }
    }

    private void registerTerminal(CardPaySystemType cardPaySystemType, String deviceNumber) {
        CardTerminal terminal = new CardTerminal();
        terminal.setCardPaySystemType(cardPaySystemType);
        terminal.setDeviceNumber(deviceNumber);
        terminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        // This terminal is tied to the current trade object as well as to the organization.
        terminal.setTradeObjectId(App.getInstance().getCurrentTradeObject().getId());
        new TerminalSaveTask(terminal).execute();
    }

    private void setFieldText(int viewId, String text) {
        TextInputLayout layout = (TextInputLayout) findViewInRoot(viewId);
        // A missing layout is skipped instead of throwing.
        if (layout != null) {
            layout.getEditText().setText(text);
        }
    }

    private String readFieldText(int viewId) {
        TextInputLayout layout = (TextInputLayout) findViewInRoot(viewId);
        if (layout != null) {
            return layout.getEditText().getText().toString();
        }

        // An empty string is returned when the layout is not found.
        return "";
    }

    private void setCardPaySystem(CardPaySystem cardPaySystem) {
        this.cardPaySystem = cardPaySystem;
        keepCardPaySystem(cardPaySystem);
    }
}
