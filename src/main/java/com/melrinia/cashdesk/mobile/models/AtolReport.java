package com.melrinia.cashdesk.mobile.models;

import com.melrinia.cashdesk.mobile.enums.AtolReportType;

/**
 * A report to print on an ATOL register.
 */
public class AtolReport {

    private AtolReportType atolReportType;

    public AtolReport(AtolReportType atolReportType) {
        this.atolReportType = atolReportType;
    }

    public AtolReportType getAtolReportType() {
        return atolReportType;
    }
}
