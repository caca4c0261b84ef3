/*
 * Mutable totals for one shift and its week, kept in ATOL and read by ShiftSummary; the
 * constructor starts every count and amount at zero.
 */
package com.solbetra;

import java.io.Serializable;

public class ShiftSummaryObject implements Serializable {
    public double ShiftRevenue;
    public double ShiftAmountDue;
    public double ScheduleRevenue;
    public double ScheduleAmountDue;
    public int ScheduleMassageCount;
    public int ScheduleMassageMinutes;
    public int ShiftMassageCount;
    public int ShiftMassageMinutes;
    public int CurrentMassageMinutes;
    /**
     * The Local fields are added on top of the server figures when the summary screen is drawn.
     * Nothing in this class sets them above zero.
     */
    public int LocalMassageCount;
    public int LocalMassageMinutes;

    public ShiftSummaryObject()
    {
        this.ShiftRevenue = 0;
        this.ShiftAmountDue = 0;
        this.ScheduleRevenue = 0;
        this.ScheduleAmountDue = 0;
        this.ScheduleMassageCount = 0;
        this.ScheduleMassageMinutes = 0;
        this.ShiftMassageCount = 0;
        this.ShiftMassageMinutes = 0;
        this.CurrentMassageMinutes = 0;
        this.LocalMassageCount = 0;
        this.LocalMassageMinutes = 0;
    }
}
