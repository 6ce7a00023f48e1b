// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): card slip data of an approved payment.
package ru.elsatra.PMCore.Network.Rest.Models;

/**
 * Card slip of an approved payment. date is "dd.MM.yyyy HH:mm:ss", amount is in roubles.
 */
public class SlipCheque {
    public String id;
    public String date;
    public String terminal;
    public String applicationName;
    public String card;
    public String cardholder;
    public String amount;
    public String approvalNumber;
    public String rrn;
    public String aid;
}
