package com.wellelia.paymentlibrary;

/**
 * Потребитель информации о промежуточном результате операции.
 */
public interface MessageListener
{

    /**
     * Receives each status text relayed by the facade while an operation runs.
     */
    void onMessage(String message);

}
