// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): holder of the report that Report.Send posts.
package ru.elsatra.PMCore.Reporting;

/**
 * Holds the report the SDK is building; Report.Send serialises this instance.
 */
public class ReportSinglton {
    public static Report report = new Report();
}
