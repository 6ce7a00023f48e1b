package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;

/**
 * Shared part of the KKT info layouts: the kktInfo variable (BR id 1) and the text views that show
 * its identification and counters. A rebind copies the current kktInfo into those views.
 */
public abstract class KktInfoBinding extends ViewDataBinding {
    /**
     * BR id of the kktInfo variable, as DataBinderMapperImpl registers it.
     */
    private static final int BR_KKT_INFO = 1;

    public final TextView modelText;
    public final TextView factoryNumberText;
    public final TextView registrationNumberText;
    public final TextView innText;
    public final TextView sessionNumberText;
    public final TextView documentNumberText;

    private KktInfo kktInfo;
    private long dirtyFlags;

    protected KktInfoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        modelText = (TextView) root.findViewById(ViewIds.modelText);
        factoryNumberText = (TextView) root.findViewById(ViewIds.factoryNumberText);
        registrationNumberText = (TextView) root.findViewById(ViewIds.registrationNumberText);
        innText = (TextView) root.findViewById(ViewIds.innText);
        sessionNumberText = (TextView) root.findViewById(ViewIds.sessionNumberText);
        documentNumberText = (TextView) root.findViewById(ViewIds.documentNumberText);
        this.dirtyFlags = -1;
        // The layout tag only served to pick this binding.
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setKktInfo(KktInfo kktInfo) {
        this.kktInfo = kktInfo;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        KktInfo info;
        synchronized (this) {
            this.dirtyFlags = 0;
            info = this.kktInfo;
        }
        // A missing value shows as an empty line rather than "null".
        modelText.setText(info == null ? null : text(info.getModel()));
        factoryNumberText.setText(info == null ? null : text(info.getFactoryNumber()));
        registrationNumberText.setText(info == null ? null : text(info.getRegistartionNumber()));
        innText.setText(info == null ? null : text(info.getInn()));
        sessionNumberText.setText(info == null ? null : text(info.getSessionNumber()));
        documentNumberText.setText(info == null ? null : text(info.getDocumentNumber()));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Accepts only the kktInfo variable; any other id is refused.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR_KKT_INFO) {
            setKktInfo((KktInfo) variable);
            return true;
        }
        return false;
    }
}
