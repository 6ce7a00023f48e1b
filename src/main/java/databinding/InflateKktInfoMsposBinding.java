package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the inflate_kkt_info_mspos layout, which shows a kktInfo read from a MSPOS register.
 */
public class InflateKktInfoMsposBinding extends KktInfoBinding {

    public InflateKktInfoMsposBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
