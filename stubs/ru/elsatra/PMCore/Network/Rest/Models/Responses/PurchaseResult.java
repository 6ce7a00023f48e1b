// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): outcome of a purchase.
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/**
 * Outcome of a purchase: the transaction id when approved, a message otherwise.
 */
public class PurchaseResult {
    public String trans_id;
    public String message;
}
