/*
 * Base for tasks that need a register driver. doInBackground resolves a driver, runs the
 * subclass's execute with it and wraps the value in a TaskResult, which BaseAsyncTask posts. A
 * driver taken from the app's current session is kept open, and its use and errors are reported to
 * the KKM notifier. A connection opened here for another register is closed afterwards. Subclasses
 * can read kktId once connect has resolved it.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.KkmInfo;

import app.database2.KkmInfoTable;
import app.kkt.stub.UnsupportedKktException;
import app.resources.ResourceIds;
import kkt.KkmDriver;

import java.util.List;

import lombok.SneakyThrows;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.ThrowableFailureEvent;

public abstract class KktTask<T> extends BaseAsyncTask<KktTask.TaskResult<T>> {

    /**
     * True only when the driver is the app's shared session; such a driver is never closed here.
     */
    private boolean keepOpen;
    private KkmDriver kktDevice;
    protected String kktId;

    private KktTask(KkmDriver kktDevice, String kktId, boolean keepOpen) {
        this.kktDevice = kktDevice;
        this.kktId = kktId;
        this.keepOpen = keepOpen;
    }

    /**
     * With no current register, kktId is null and keepOpen false; if the session is absent too,
     * connect looks a register up.
     */
    public KktTask() {
        this(App.getKkmSession(), App.getCurrentKkm() != null ? App.getCurrentKkm().getId() : null, App.getCurrentKkm() != null);
    }

    /**
     * For a register other than the current one the device starts null, so connect opens a
     * dedicated connection that the finally block closes.
     */
    public KktTask(String kktId) {
        this(App.isCurrentKkm(kktId) ? App.getKkmSession() : null, kktId, App.isCurrentKkm(kktId));
    }

    /**
     * Prefers the organization's default register; otherwise uses the only one registered. With
     * none or several it returns null, which makes connect fail with kktNotFound.
     */
    private String findKktId() {
        KkmInfoTable kkmInfoTable = new KkmInfoTable();
        KkmInfo kkmInfo = kkmInfoTable.findDefault(App.getInstance().getCurrentTradeObject().getOrganizationId());
        if (kkmInfo != null) {
            return kkmInfo.getId();
        } else {
            List<KkmInfo> kkmCandidates = kkmInfoTable.findByOrganization(App.getInstance().getCurrentTradeObject().getOrganizationId());
            return kkmCandidates.size() == 1 ? kkmCandidates.get(0).getId() : null;
        }
    }

    private void connect() throws Exception {

        // An existing driver is reused without comparing it to kktId.
        if (kktDevice != null) {
            return;
        }

        if (kktId == null) {
            kktId = findKktId();
        }

        if (kktId != null) {
            // The connect task runs synchronously on this thread.
            kktDevice = new KkmConnectTask(kktId).doInBackground().getDriver();
        }

        if (kktDevice == null) {
            throw new Exception(App.getInstance().getString(ResourceIds.kktNotFound));
        }

    }

    @SneakyThrows
    @Override
    public TaskResult<T> doInBackground() {
        try {
            connect();
            if (keepOpen) {
                String numericModel = new KkmInfoTable().findById(kktId).getModel();
                App.getKkmNotifier().reportKktUsed(numericModel);
            }
            return new TaskResult<>(execute(kktDevice));
        } catch (UnsupportedKktException e) {
            // rethrown without being reported
            throw e;
        } catch (Exception e) {
            logError(e);
            throw e;
        } finally {
            // After a failed connect kktDevice is null, so nothing is closed.
            if (!keepOpen && kktDevice != null) {
                kktDevice.close();
            }
        }
    }

    public static class TaskResult<T> {
        private T value;

        public TaskResult(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    public abstract T execute(KkmDriver driver) throws Exception;

    /**
     * Lets subclasses that swallow an error still surface it as a sticky failure event.
     */
    void postError(Exception ex) {
        EventBus.getDefault().postSticky(new ThrowableFailureEvent(ex));
    }

    void logError(Exception e) {
        // Only errors on the shared session with a known id are reported.
        if (keepOpen && kktId != null) {
            String type = new KkmInfoTable().findById(kktId).getModel();
            App.getKkmNotifier().reportKktError(type, e.getMessage());
        }
    }
}
