package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the inflate_kkt_info_srra layout, which shows a kktInfo read from a SRRA register.
 */
public class InflateKktInfoSrraBinding extends KktInfoBinding {

    public InflateKktInfoSrraBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
