/*
 * Shows device information for the KKM named by the "id" extra. On creation it shows the empty
 * view and starts a KktInfoTask. The result arrives as a sticky TaskResult event. If it holds a
 * KktInfo, a layout matching the concrete info class is inflated into fragment_container and bound
 * to the data. The info and a calendar timestamp are written to saved state and read back in
 * onRestoreInstanceState, which redraws the view.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.R;
import app.task.KktInfoTask;
import app.task.KktTask;

import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolKktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.mspos.MsposKktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.srra.SRRAKktInfo;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class KktInfoActivity extends BaseActivity {

    private KktInfo kktInfo;
    private ViewDataBinding binding;
    private TextView emptyView;
    /**
     * Its millis are written to and read back from the saved-state bundle under "currentDateTime".
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kkt_info);
        setupToolbarWithSubtitle(getString(R.string.titleKktInfo), getString(R.string.subtitleKktInfo), true);

        emptyView = findViewById(R.id.i6_emptyView);

        // The empty view stays up while KktInfoTask fetches data for the intent's "id"; the result
        // comes later through onResult.
        if (kktInfo == null) {
            emptyView.setVisibility(View.VISIBLE);
            new KktInfoTask(getIntent().getStringExtra("id")).execute();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onResult(KktTask.TaskResult result) {
        EventBus.getDefault().removeStickyEvent(result);
        // A result that holds nothing, or holds something other than KktInfo, is ignored and
        // leaves the view as it is.
        if (result.getValue() != null && result.getValue() instanceof KktInfo) {
            kktInfo = (KktInfo) result.getValue();
            updateKktView();
        }
    }

    private void updateKktView() {

        if (kktInfo != null) {
            emptyView.setVisibility(View.GONE);
            // The previously inflated layout is removed first, so each new result replaces the
            // shown info instead of stacking below it.
            if (binding != null) {
                ((ViewGroup) findViewById(R.id.fragment_container)).removeView(binding.getRoot());
            }
            // The layout is chosen by the concrete subclass: Atol, Mspos and SRRA info each have
            // their own, inflated straight into fragment_container.
            if (kktInfo instanceof AtolKktInfo) {
                binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.inflate_kkt_info_atol, (ViewGroup) findViewById(R.id.fragment_container), true);
            } else if (kktInfo instanceof MsposKktInfo) {
                binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.inflate_kkt_info_mspos, (ViewGroup) findViewById(R.id.fragment_container), true);
            } else if (kktInfo instanceof SRRAKktInfo) {
                binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.inflate_kkt_info_srra, (ViewGroup) findViewById(R.id.fragment_container), true);
            }
            // All three layouts take the info through the binding variable with id 1.
            binding.setVariable(1, kktInfo);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KktInfo.class.getSimpleName(), kktInfo);
        outState.putLong("currentDateTime", calendar.getTimeInMillis());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the saved info and timestamp, then redraws through updateKktView.
        if (savedInstanceState != null) {
            kktInfo = (KktInfo) savedInstanceState.getSerializable(KktInfo.class.getSimpleName());
            calendar.setTimeInMillis(savedInstanceState.getLong("currentDateTime"));
            updateKktView();
        }
    }


}
