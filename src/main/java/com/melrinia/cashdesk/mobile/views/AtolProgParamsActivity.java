/*
 * Lets the user read and write numeric and string settings on the cash register whose id arrives
 * as the intent's "id" extra. Two JSON assets list the available parameters, and each list feeds a
 * ChoiceSpinner. Picking a parameter sets up its value field and starts an async read. The read
 * result comes back through EventBus to onLoadNumParam or onLoadStrParam, which fill the field.
 * The save buttons check the visible field and start the matching set task. The numeric side
 * shares numMapAdapter between selection, saving and result handling, and a null value marks a
 * parameter without a value map.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import function.ItemLabelFunction;
import json.JsonUtils;
import param.GetNumParamTask;
import param.GetStrParamTask;
import param.SetNumParamTask;
import param.SetStrParamTask;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.task.KktTask;
import app.util.DecimalRangeFilter;
import app.util.FileUtils;
import app.util.FormValidators;
import app.util.RxUtils;
import app.util.SnackbarUtils;
import widget.ChoiceSpinner;

import com.melrinia.cashdesk.mobile.models.atol.AtolNumProperty;
import com.melrinia.cashdesk.mobile.models.atol.AtolStringProperty;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class AtolProgParamsActivity extends BaseActivity {

    private TextInputLayout numParamInput;
    private TextInputLayout numMapInput;
    private TextInputLayout numValueInput;
    private Button numSaveButton;

    private TextInputLayout strParamInput;
    private TextInputLayout strValueInput;
    private Button strSaveButton;


    private ChoiceSpinner numParamAdapter;
    private ChoiceSpinner numMapAdapter;
    private ChoiceSpinner strParamAdapter;


    /**
     * Shows the value-map choice instead of the free numeric field. The old text is cleared so a
     * value from the previously chosen parameter is not shown for the new one.
     */
    private void showMapInput() {

        numValueInput.setVisibility(View.GONE);
        numMapInput.setVisibility(View.VISIBLE);
        numMapInput.getEditText().setText("");
    }


    private void showNumValueInput() {

        numMapInput.setVisibility(View.GONE);
        numValueInput.setVisibility(View.VISIBLE);
        numValueInput.getEditText().setText("");

        // Nulling the map adapter is how onLoadNumParam and the numeric save handler tell that the
        // current parameter takes a typed number rather than a map choice.
        numMapAdapter = null;
    }


    /**
     * Loads both parameter lists and wires their selection handlers. If an asset fails to parse,
     * that list stays null and its spinner and handler are not created.
     */
    private void setupParamLists() {

        List<AtolNumProperty> numProperties = parseParamList(FileUtils.openAsset("AtolNumParams.json"), AtolNumProperty.class);
        if (numProperties != null) {

            numParamAdapter = new ChoiceSpinner<AtolNumProperty>(
                    numProperties, numParamInput, new ItemLabelFunction<AtolNumProperty>() {

                @Override
                public String label(final AtolNumProperty item) {

                    return item.getDescription();
                }
            });

            numParamAdapter.setSelectionListener(new ChoiceSpinner.SelectionListener<AtolNumProperty>() {

                @Override
                public void onSelected(final AtolNumProperty item) {

                    // A parameter with a map takes one of a fixed set of codes, each shown by its
                    // label; otherwise it takes a number limited to [min, max].
                    if (item.getMap() != null) {

                        showMapInput();
                        numMapAdapter = new ChoiceSpinner<>(
                                new ArrayList<>(item.getMap().entrySet()),
                                numMapInput,
                                new ItemLabelFunction<Map.Entry<Integer, String>>() {
                            @Override
                            public String label(final Map.Entry<Integer, String> entry) {
                                return entry.getValue();
                            }
                        });
                    }
                    else {

                        showNumValueInput();
                        // Replaces any earlier filter so typing is bounded by this parameter's own
                        // min and max.
                        numValueInput.getEditText().setFilters(new InputFilter[] { new DecimalRangeFilter(new BigDecimal(item.getMin()), new BigDecimal(item.getMax())) });
                    }

                    // Reads the current value from the device; onLoadNumParam receives the result
                    // and fills in the map choice or the number.
                    new GetNumParamTask(
                            getIntent().getStringExtra( "id" ),
                            item.getNumber()).runAsync();
                }
            });
        }

        List<AtolStringProperty> strProperties = parseParamList(FileUtils.openAsset("AtolStringParams.json"), AtolStringProperty.class);
        if (strProperties != null) {

            strParamAdapter = new ChoiceSpinner<>(
                    strProperties, strParamInput, new ItemLabelFunction<AtolStringProperty>() {

                @Override
                public String label(AtolStringProperty item) {
                    return item.getDescription();
                }
            });

            strParamAdapter.setSelectionListener(new ChoiceSpinner.SelectionListener<AtolStringProperty>() {

                @Override
                public void onSelected(final AtolStringProperty item) {

                    strValueInput.getEditText().setText("");
                    // Without a regex, input is capped at the parameter's max length, and min
                    // length is checked on save. With a regex, the filters are cleared and the
                    // whole value is matched on save.
                    if (item.getRegex() == null) {
                        strValueInput.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(item.getMax())});
                    }
                    else {
                        strValueInput.getEditText().setFilters(new InputFilter[0]);
                    }

                    new GetStrParamTask(
                            getIntent().getStringExtra( "id" ),
                            item.getNumber()).runAsync();
                }
            });
        }
    }


    private void setupSaveButtons() {

        // Numeric save: needs a selected parameter and a non-blank visible field. It then sends
        // either the chosen map key or the typed number.
        addDisposable(RxUtils.clicksThrottled(numSaveButton).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {

                if (numParamAdapter.getSelected() == null) {

                    SnackbarUtils.showShortSnackbar(AtolProgParamsActivity.this, "Выберите значение в списке");
                    return ;
                }

                int paramCode = ((AtolNumProperty) numParamAdapter.getSelected()).getNumber();

                // Checks whichever field is visible for this parameter. A true result stops the
                // save.
                boolean isInvalid = FormValidators.checkBlank(
                        ((AtolNumProperty) numParamAdapter.getSelected()).getMap() != null ? numMapInput : numValueInput,
                                getString(ResourceIds.fieldBlankError));

                if (isInvalid) {
                    return ;
                }

                double value;

                if (((AtolNumProperty) numParamAdapter.getSelected()).getMap() != null) {

                    // The map entry's key is the code sent to the device; its value is only the
                    // label shown in the list.
                    value = (Integer)((Map.Entry<Integer, String>) numMapAdapter.getSelected()).getKey();
                }
                else {

                    value = Integer.parseInt(numValueInput.getEditText().getText().toString());
                }

                new SetNumParamTask(
                        getIntent().getStringExtra( "id" ),
                        paramCode, value).runAsync();
            }
        }));

        // String save: needs a selected parameter and a non-blank value, then applies either the
        // length or the regex rule before sending.
        addDisposable(RxUtils.clicksThrottled(strSaveButton).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {

                if (strParamAdapter.getSelected() == null) {

                    SnackbarUtils.showShortSnackbar(AtolProgParamsActivity.this, "Выберите значение в списке");
                    return ;
                }

                int paramCode = ((AtolStringProperty) strParamAdapter.getSelected()).getNumber();

                boolean isInvalid = FormValidators.checkBlank(strValueInput, getString(ResourceIds.fieldBlankError));

                if (isInvalid) {

                    return ;
                }

                String value = strValueInput.getEditText().getText().toString();


                if (((AtolStringProperty) strParamAdapter.getSelected()).getRegex() == null) {

                    // For example, with min 3 the value "ab" gets an error and nothing is sent;
                    // "abc" passes.
                    if (value.length() < (((AtolStringProperty) strParamAdapter.getSelected()).getMin())) {

                        strValueInput.setError("Строка должна быть длиннее " + (((AtolStringProperty) strParamAdapter.getSelected()).getMin()) + " символов");
                        return ;
                    }
                }
                else {

                    // String.matches needs the whole value to fit the regex, not just a part of
                    // it.
                    if (!value.matches(((AtolStringProperty) strParamAdapter.getSelected()).getRegex())) {

                        strValueInput.setError("Неверный формат данных");
                        return;
                    }
                }

                new SetStrParamTask(
                        getIntent().getStringExtra( "id" ),
                        paramCode, value).runAsync();
            }
        }));
    }


    /**
     * Both numeric value fields start hidden until a parameter is picked. The selector fields are
     * non-focusable, so the user can only pick from the lists and cannot type in them.
     */
    private void initInputs() {

        numMapInput.setVisibility(View.GONE);
        numValueInput.setVisibility(View.GONE);
        numParamInput.getEditText().setFocusable(false);
        strParamInput.getEditText().setFocusable(false);
        numMapInput.getEditText().setFocusable(false);

        FormValidators.clearErrorOnChange(numValueInput);
        FormValidators.clearErrorOnChange(strValueInput);
    }


    private void bindViews() {
        numParamInput   = findViewById(ViewIds.numParamLayout);
        numMapInput     = findViewById(ViewIds.numMapLayout);
        numValueInput   = findViewById(ViewIds.numValueLayout);
        numSaveButton   = findViewById(ViewIds.numSaveButton);

        strParamInput   = findViewById(ViewIds.strParamLayout);
        strValueInput   = findViewById(ViewIds.strValueLayout);
        strSaveButton   = findViewById(ViewIds.strSaveButton);
    }


    /**
     * Reads the stream as text and parses a JSON list of tClass. A null parse result is passed on
     * as null so the caller can skip that list; otherwise the items are copied into a new
     * ArrayList.
     */
    private <T> List<T> parseParamList(final InputStream in, final Class<T> tClass) {

        List<T> result = JsonUtils.fromJson(FileUtils.readText(in), tClass);

        return result == null ? null : new ArrayList<T>(result);
    }




    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityViewContainer);
        // The screen body is inflated into the shared container layout's content area.
        getLayoutInflater().inflate(LayoutIds.atolProgParamsContent, (ViewGroup) findViewById(ViewIds.contentContainer));

        setupToolbarWithSubtitle("Программирование параметров", "Установка числовых и строковых параметров", true);

        // Views must be bound before the later steps, which all use the fields set here.
        bindViews();
        initInputs();
        setupSaveButtons();
        setupParamLists();
    }


    /**
     * onLoadNumParam and onLoadStrParam subscribe to the same type, KktTask.TaskResult, so
     * EventBus invokes both for every posted result. Each one ignores a value that is not its own
     * result class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadNumParam(final KktTask.TaskResult result) {

        // Drops any sticky copy of this result so it is not delivered again later.
        EventBus.getDefault().removeStickyEvent(result);

        if (!(result.getValue() instanceof GetNumParamTask.NumParamResult)) {
            return;
        }


        if (numMapAdapter != null) {

            // Selects the map entry whose integer key equals the returned double. For example, key
            // 2 matches a value of 2.0, so entry 2 is selected.
            for (Map.Entry<Integer, String> entry : ((List<Map.Entry<Integer, String>>) numMapAdapter.getItems())) {

                if (Double.compare(entry.getKey(), ((GetNumParamTask.NumParamResult) result.getValue()).getValue()) == 0) {

                    numMapAdapter.select(entry);
                }
            }
        }
        else {

            // With no map, the returned double is shown truncated to an int; for example, 15.0
            // shows as "15".
            numValueInput.getEditText().setText(String.valueOf(((Double) ((GetNumParamTask.NumParamResult)result.getValue()).getValue()).intValue()));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadStrParam(final KktTask.TaskResult result) {

        EventBus.getDefault().removeStickyEvent(result);

        // Results of other tasks, including numeric ones, are skipped here.
        if (!(result.getValue() instanceof GetStrParamTask.StrParamResult)) {
            return;
        }

        strValueInput.getEditText().setText(((GetStrParamTask.StrParamResult) result.getValue()).getValue());
    }
}
