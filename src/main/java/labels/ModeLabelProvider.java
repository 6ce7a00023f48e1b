package labels;

import com.crestwavetech.multipos.Mode;

import widget.ChoiceSpinner;

/**
 * Labels MultiPOS protocol modes in the SkyPos settings. AUTO lets the driver probe the supported
 * protocols one after another.
 */
public class ModeLabelProvider implements ChoiceSpinner.LabelProvider<Mode> {

    @Override
    public String format(Mode item) {
        switch (item) {
            case AUTO:
                return "Автоопределение";
            case INGENICO:
                return "Ingenico";
            case SKYPOS:
                return "SkyPos";
            case SBERBANK:
                return "Сбербанк";
            case CASTLES:
                return "Castles";
            case LAN4GATE:
                return "Lan4Gate";
            default:
                return item.name();
        }
    }
}
