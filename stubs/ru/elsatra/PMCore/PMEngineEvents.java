// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): engine callbacks.
package ru.elsatra.PMCore;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;

/**
 * Callbacks of PMEngine. They arrive on the engine's worker thread.
 */
public interface PMEngineEvents {
    void loginSuccess(LoginResponse response);

    /**
     * result 0 means the reversal was done.
     */
    void reversalPaymentResult(String transactionId, int result);

    void paymentStatusUpdated(PMEngine.PMStatus status, Object result);

    void errorOccured(int statusCode, String message);
}
