package formatter;

import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import widget.ChoiceSpinner;

/**
 * Labels tax systems by their short name, e.g. "УСН доход".
 */
public class TaxSystemCodeFormatter implements ChoiceSpinner.LabelProvider<TaxSystemCode> {

    @Override
    public String format(TaxSystemCode item) {
        return item.getDescription();
    }
}
