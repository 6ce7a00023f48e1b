package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the inflate_kkt_info_atol layout, which shows a kktInfo read from a ATOL register.
 */
public class InflateKktInfoAtolBinding extends KktInfoBinding {

    public InflateKktInfoAtolBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
