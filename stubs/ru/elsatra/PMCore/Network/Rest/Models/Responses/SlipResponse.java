// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): reply carrying a transaction's slip.
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

import ru.elsatra.PMCore.Network.Rest.Models.SlipCheque;

/**
 * code 0 means the slip was found and is in cheque.
 */
public class SlipResponse {
    public int code;
    public SlipCheque cheque;
}
