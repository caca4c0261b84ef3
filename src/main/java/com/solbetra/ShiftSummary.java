/*
 * Screen that shows session counts, minutes and money figures for the current shift and for the
 * week. When a checked-in shift exists, it draws straight from the summary ATOL already holds.
 * Otherwise it asks the web service for the current shift's summary, stores the parsed result in
 * ATOL and then draws. SetupScreen always reads from ATOL rather than from the response, so ATOL
 * must hold a summary before it runs.
 */
package com.solbetra;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftSummary extends AppCompatActivity {

    static ListView newsResults;
    public static ProgressDialog pd;
    ProgressBar pbProfileImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.shift_summary);
            // This flag is set on every entry, before either branch runs.
            ATOL.bSummaryRefresh = true;

            // No request is made in this branch. The figures come from whatever ShiftSummaryObject
            // ATOL already holds, including any Local counts added elsewhere.
            if (ATOL.getCurrentCheckedInShift() != null)
            {
                SetupScreen();
            }
            else
            {
                // The listener runs after onCreate has returned, so the surrounding try does not
                // cover it. The screen is filled only on success. On the error path the labels
                // stay as the layout defines them.
                WebServiceHandler.GetShiftMassageSummary(ATOL.getCurrentShift().ShiftID, new WebServiceHandler.GetShiftMassageSummaryListener()
                {
                    public void onCompleted(final JSONObject jResp)
                    {
                        double ShiftRevenue = 0;
                        double ShiftAmountDue = 0;
                        double ScheduleRevenue = 0;
                        double ScheduleAmountDue = 0;
                        int ShiftMassageMinutes = 0;
                        int ShiftMassageCount = 0;
                        int ScheduleMassageMinutes = 0;
                        int ScheduleMassageCount = 0;

                        try {

                            // The service sends these numbers as strings, so each one is read with
                            // getString and then parsed. A missing key throws a JSONException and
                            // stops before the summary is stored.
                            ShiftRevenue = Double.parseDouble(jResp.getString("ShiftRevenue"));
                            ShiftAmountDue = Double.parseDouble(jResp.getString("ShiftAmountDue"));
                            ScheduleRevenue = Double.parseDouble(jResp.getString("ScheduleRevenue"));
                            ScheduleAmountDue = Double.parseDouble(jResp.getString("ScheduleAmountDue"));
                            ShiftMassageMinutes = Integer.parseInt(jResp.getString("ShiftMassageMinutes"));
                            ShiftMassageCount = Integer.parseInt(jResp.getString("ShiftMassageCount"));
                            ScheduleMassageMinutes = Integer.parseInt(jResp.getString("ScheduleMassageMinutes"));
                            ScheduleMassageCount = Integer.parseInt(jResp.getString("ScheduleMassageCount"));

                            // A fresh object leaves LocalMassageCount and LocalMassageMinutes at
                            // 0. On this path the totals shown therefore equal the server figures.
                            ShiftSummaryObject oShiftSummary = new ShiftSummaryObject();

                            oShiftSummary.ShiftRevenue = ShiftRevenue;
                            oShiftSummary.ShiftAmountDue = ShiftAmountDue;
                            oShiftSummary.ScheduleRevenue = ScheduleRevenue;
                            oShiftSummary.ScheduleAmountDue = ScheduleAmountDue;
                            oShiftSummary.ScheduleMassageCount = ScheduleMassageCount;
                            oShiftSummary.ScheduleMassageMinutes = ScheduleMassageMinutes;
                            oShiftSummary.ShiftMassageMinutes = ShiftMassageMinutes;
                            oShiftSummary.ShiftMassageCount = ShiftMassageCount;

                            // The summary is stored before SetupScreen runs because SetupScreen
                            // reads it back from ATOL.
                            ATOL.setCurrentShiftSummary(oShiftSummary);

                            SetupScreen();
                        }
                        catch (JSONException e)
                        {
                            ATOL.HandleError(e,"");
                        }
                    }
                }, new WebServiceHandler.ErrorListener() {
                    @Override
                    public void onError(Exception ex, ExceptionTypes exType) {
                        ATOL.HandleError(ex,"");
                    }
                });
            }
        } catch (Exception ex) {
            ATOL.HandleError(ex,"");
        }
    }

    /**
     * Fills the labels from ATOL's current summary and current shift. It also makes the back
     * button close the screen.
     */
    public void SetupScreen()
    {
        try {
            Button btnBack = (Button) findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Formats in the device's default locale, so the symbol and the decimal separator
            // follow that locale.
            java.text.NumberFormat defaultFormat = java.text.NumberFormat.getCurrencyInstance();
            TextView txtThisShiftDetails = (TextView) findViewById(R.id.txtThisShiftDetails);
            TextView txtShiftRevenueAmount = (TextView) findViewById(R.id.txtShiftRevenueAmount);
            TextView txtShiftDueAmount = (TextView) findViewById(R.id.txtShiftDueAmount);
            TextView txtThisWeekDetails = (TextView) findViewById(R.id.txtThisWeekDetails);
            TextView txtThisWeekRevenueAmount = (TextView) findViewById(R.id.txtThisWeekRevenueAmount);
            TextView txtThisWeekDueAmount = (TextView) findViewById(R.id.txtThisWeekDueAmount);

            ShiftSummaryObject oShiftSummary = ATOL.getCurrentShiftSummary();

            // Each total is the server count plus the locally tracked count. For example, 3 server
            // sessions plus 1 local session shows "4 Sessions".
            txtThisShiftDetails.setText(String.valueOf(oShiftSummary.ShiftMassageCount + oShiftSummary.LocalMassageCount) + " Sessions - " + String.valueOf(oShiftSummary.ShiftMassageMinutes + oShiftSummary.LocalMassageMinutes) + " Minutes");
            // Shift revenue is computed from minutes times HourlyRate times 2, not taken from the
            // ShiftRevenue field. With 90 minutes and a rate of 0.5, revenue is 90 and the amount
            // due on the next line is 45.
            txtShiftRevenueAmount.setText(defaultFormat.format((oShiftSummary.ShiftMassageMinutes + oShiftSummary.LocalMassageMinutes) * ATOL.getCurrentShift().HourlyRate * 2));
            txtShiftDueAmount.setText(defaultFormat.format((oShiftSummary.ShiftMassageMinutes + oShiftSummary.LocalMassageMinutes) * ATOL.getCurrentShift().HourlyRate));

            txtThisWeekDetails.setText(String.valueOf(oShiftSummary.ScheduleMassageCount + oShiftSummary.LocalMassageCount) + " Sessions - " + String.valueOf(oShiftSummary.ScheduleMassageMinutes + oShiftSummary.LocalMassageMinutes) + " Minutes");
            // The weekly amounts start from the server's ScheduleRevenue and ScheduleAmountDue and
            // add only the local minutes at the same factors. For example, 200 plus 30 minutes ×
            // 0.5 × 2 gives 230.
            txtThisWeekRevenueAmount.setText(defaultFormat.format(oShiftSummary.ScheduleRevenue + (oShiftSummary.LocalMassageMinutes * ATOL.getCurrentShift().HourlyRate * 2)));
            txtThisWeekDueAmount.setText(defaultFormat.format(oShiftSummary.ScheduleAmountDue + (oShiftSummary.LocalMassageMinutes * ATOL.getCurrentShift().HourlyRate)));
        } catch (Exception ex) {
            ATOL.HandleError(ex,"");
        }
    }
}
