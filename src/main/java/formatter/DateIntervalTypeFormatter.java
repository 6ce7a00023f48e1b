/*
 * Maps each report period to its Russian label for the interval chooser.
 */
package formatter;

import com.melrinia.cashdesk.mobile.enums.DateIntervalType;

import widget.ChoiceSpinner;

/**
 * Labels the report periods in the interval chooser of the KKT operations report.
 */
public class DateIntervalTypeFormatter implements ChoiceSpinner.LabelProvider<DateIntervalType> {

    @Override
    public String format(DateIntervalType item) {
        // A null item makes the enum switch throw NullPointerException.
        switch (item) {
            case TODAY:
                return "Сегодня";
            case YESTERDAY:
                return "Вчера";
            case WEEK:
                return "Текущая неделя";
            case MONTH:
                return "Текущий месяц";
            case SELECT_PERIOD:
                return "Выбрать период";
            default:
                // Any constant not listed falls back to its enum name rather than failing.
                return item.name();
        }
    }
}
