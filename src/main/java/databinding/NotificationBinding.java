package databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Views of one notification page: the web view that renders its HTML body.
 */
public abstract class NotificationBinding extends ViewDataBinding {
    public final WebView webView;

    protected NotificationBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            WebView webView) {
        super(bindingComponent, root, localFieldCount);
        this.webView = webView;
    }
}
