package formatter;

import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;

import widget.ChoiceSpinner;

/**
 * Labels correction payment types by their payment name, e.g. "Наличными".
 */
public class CorrectionPaymentTypeFormatter implements ChoiceSpinner.LabelProvider<CorrectionPaymentType> {

    @Override
    public String format(CorrectionPaymentType item) {
        return item.getType();
    }
}
