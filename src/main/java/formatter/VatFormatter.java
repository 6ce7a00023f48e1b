package formatter;

import com.melrinia.cashdesk.mobile.models.EnumVat;

import widget.ChoiceSpinner;

/**
 * Labels VAT rates by their name, e.g. "НДС 20%".
 */
public class VatFormatter implements ChoiceSpinner.LabelProvider<EnumVat> {

    @Override
    public String format(EnumVat item) {
        return item.getName();
    }
}
