/*
 * Times a running massage from a log of timestamped entries held by ATOL. The first entry marks
 * the start, and later entries record PAUSE and RESUME. Each time the screen or the massage
 * resumes, setElapsedTime rebuilds the elapsed seconds from that log and, unless paused, starts a
 * one-second Timer. The timer advances the count and, for the MassageLogged pay type, the shown
 * charge. Pausing, leaving the screen and ending all cancel the timer, and ending credits the
 * minutes to the shared ShiftSummaryObject, calls ATOL.endMassage and starts a sync. The paused
 * flag and the log are read from ATOL, so a reopened screen picks up from where the log leaves
 * off.
 */
package com.solbetra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MassageSession extends AppCompatActivity
{

    //region "Variables"
    public TextView txtCurrentTotal;
    public TextView txtElapsed;
    /**
     * Whole seconds of active massage time, recomputed from the log by setElapsedTime and advanced
     * by one on each timer tick.
     */
    long elapsedSeconds = 0;
    public long elapsedSeconds2 = 0;
    /**
     * A java.util.Timer cannot be rescheduled once cancelled, so setElapsedTime creates a new one
     * each time it starts counting.
     */
    public Timer timer = null;
    public Integer duration = 0;
    /**
     * Reference to ATOL's shift summary, taken on each tick. pauseMasage, onPause and onDestroy
     * write it back through ATOL.setCurrentShiftSummary.
     */
    public ShiftSummaryObject summary;
    //endregion

    //region "Initialization"
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.massage_session);

            SetupActivity();
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "onCreate");
        }
    }

    /**
     * Only wires the buttons, and counting starts in onResume, which the lifecycle runs after
     * onCreate. Pause and Resume visibility follows ATOL's paused flag, so a reopened screen
     * offers the right one.
     */
    public void SetupActivity()
    {
        Button btnEndMassage = (Button) findViewById(R.id.btnEndMassage);
        Button btnPause = (Button) findViewById(R.id.btnPause);
        Button btnResume = (Button) findViewById(R.id.btnResume);

        btnEndMassage.setVisibility(View.VISIBLE);

        if(!ATOL.getCurrentMassagePaused())
        {
            btnPause.setVisibility(View.VISIBLE);
            btnResume.setVisibility(View.GONE);
        }
        else
        {
            btnPause.setVisibility(View.GONE);
            btnResume.setVisibility(View.VISIBLE);
        }

        btnPause.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pauseMasage();
            }
        });

        btnResume.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resumeMassage();
            }
        });

        btnEndMassage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                endMassage();
            }
        });
    }

    public void setElapsedTime()
    {
        try
        {
            txtElapsed = (TextView) findViewById(R.id.txtElapsed);
            txtCurrentTotal = (TextView) findViewById(R.id.txtCurrentTotal);

            // The running total is shown only for the MassageLogged pay type.
            if(ATOL.getCurrentShift().LocationPayTypeCode.equals("MassageLogged"))
            {
                txtCurrentTotal.setVisibility(View.VISIBLE);
            }
            else
            {
                txtCurrentTotal.setVisibility(View.GONE);
            }

            // Search through all paused items and determine total duration
            ArrayList<MassageLog> log = ATOL.getCurrentMassageLog();

            Date start = null;
            long pausedTime = 0;

            // The first entry is taken as the start. Each RESUME adds the gap since the entry
            // before it, taken to be its PAUSE, in whole seconds. A PAUSE with no RESUME after it
            // adds nothing here.
            for(int i = 0; i < log.size(); i++)
            {
                if(i==0)
                {
                    start = log.get(0).date;
                }
                else
                {
                    MassageLog currentLog = log.get(i);

                    if(currentLog.type.equals("RESUME"))
                    {
                        // Determine the pause time
                        Date lastDate = log.get(i-1).date;
                        long timeDif = currentLog.date.getTime() - lastDate.getTime();

                        pausedTime += (timeDif / 1000);
                    }
                }
            }

            Date now = new Date();
            // With an empty log, start stays null and this line throws into the catch below. For
            // example, start at 0 s, PAUSE at 60, RESUME at 90 and now at 150 gives 150 - 30 = 120
            // seconds.
            this.elapsedSeconds = ((now.getTime() - start.getTime()) / 1000) - pausedTime; // take different paused time into account

            // Calculate total paused time or check for time since last pause if currently paused
            if(ATOL.getCurrentMassagePaused())
            {
                // calculate the last likely paused time and minus
                long currentPaused = (now.getTime() / 1000) - (log.get(log.size() - 1).date.getTime() / 1000);
                // A trailing PAUSE has no RESUME yet, so the time since the last entry is also
                // subtracted. Adding a PAUSE at 130 with now at 150 gives 150 - 30 - 20 = 100, the
                // 60 + 40 seconds actually active.
                this.elapsedSeconds -= currentPaused;
            }

            // While paused, the elapsed time is shown once and stays frozen, and no timer is
            // started.
            if(ATOL.getCurrentMassagePaused())
            {
                txtElapsed.setText("Elapsed Time: " + DateUtils.formatElapsedTime(this.elapsedSeconds));
            }
            else
            {
                // Start a new timer
                timer = new Timer();
                // The first tick comes one second after scheduling, and then every second.
                // TimerTask runs on the Timer's own thread, so the view updates go through
                // runOnUiThread, because Android only allows views to be touched on the main
                // thread.
                timer.scheduleAtFixedRate(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The value is shown before it is incremented, so the first tick
                                // displays the recomputed elapsed time itself.
                                txtElapsed.setText("Elapsed Time: " + DateUtils.formatElapsedTime(elapsedSeconds));

                                elapsedSeconds++;

                                if(ATOL.getCurrentShift().LocationPayTypeCode.equals("MassageLogged"))
                                {
                                    // Add to current total
                                    int totalMins = (int) elapsedSeconds / 60;
                                    // The cast applies before the division, and the division
                                    // truncates. 610 seconds gives 10 minutes, and at an
                                    // HourlyRate of 1.5 the charge is 10 * 1.5 * 2 = 30.0.
                                    float totalCharge = totalMins * ATOL.getCurrentShift().HourlyRate * 2;
                                    // Formatted with the default locale's currency.
                                    String strTotal = NumberFormat.getCurrencyInstance().format(totalCharge);
                                    txtCurrentTotal.setText("Total: " + strTotal);
                                }

                                // Increment current shift
                                if(ATOL.getCurrentShiftSummary() == null)
                                {
                                    // Created on the first tick when ATOL holds no summary, so a
                                    // summary exists before anything increments it.
                                    ATOL.setCurrentShiftSummary(new ShiftSummaryObject());
                                }

                                summary = ATOL.getCurrentShiftSummary();
                                // Goes up by one per tick, that is per running second, and is
                                // reset to 0 when the massage ends.
                                summary.CurrentMassageMinutes++;
                            }
                        });

                    }
                }, 1000, 1000);
            }


        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "setElapsedTime");
        }
    }
    //endregion

    //region "Functions"

    public void endMassage()
    {
        try
        {
            // Pausing first stops the timer and logs a PAUSE, so the confirmed total cannot change
            // while the dialog is open. A massage that is already paused stays as it is.
            final boolean wasPaused = ATOL.getCurrentMassagePaused();
            if(!wasPaused)
            {
                pauseMasage();
            }

            // Read after pauseMasage has cancelled the timer, so the shown charge uses the same
            // elapsedSeconds that END MASSAGE records.
            int totalMins = (int) elapsedSeconds / 60;
            float totalCharge = totalMins * ATOL.getCurrentShift().HourlyRate * 2;
            String strTotal = NumberFormat.getCurrencyInstance().format(totalCharge);

            //Create the confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("End Massage?");

            if(ATOL.getCurrentShift().LocationPayTypeCode.equals("MassageLogged"))
            {
                builder.setMessage("\nTotal Charge: " + strTotal + "\n\nReady to end this massage?");
            }
            else
            {
                builder.setMessage("Ready to end this massage?");
            }

            // Being cancelable lets Back or a tap outside close the dialog without running the
            // CANCEL listener, so a massage paused by this method then stays paused.
            builder.setCancelable(true);

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling logs a RESUME, which makes the time the dialog was open count as
                    // paused. A massage paused before the dialog stays paused.
                    if(!wasPaused)
                    {
                        resumeMassage();
                    }
                }
            });

            builder.setPositiveButton("END MASSAGE", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // No timer runs while the massage was paused when the screen opened.
                        if(timer != null)
                        {
                            timer.cancel();
                        }

                        // Increment current shift
                        ShiftSummaryObject summary = ATOL.getCurrentShiftSummary();
                        // Minutes counted during this massage are cleared, and the finished time
                        // goes into LocalMassageMinutes instead. For example, 610 seconds adds 10
                        // minutes and adds one to LocalMassageCount.
                        summary.CurrentMassageMinutes = 0;

                        int timeSpent = (int) elapsedSeconds / 60;
                        summary.LocalMassageCount++;
                        summary.LocalMassageMinutes += timeSpent;

                        ATOL.setCurrentShiftSummary(summary);

                        // The whole minutes go to ATOL.endMassage, then UpdateMassages starts the
                        // sync and the screen closes.
                        ATOL.endMassage(timeSpent);
                        UpdateMassages();
                        MassageSession.this.finish();
                    }
                    catch(Exception ex)
                    {
                        ATOL.HandleError(ex, "endMassage_onClick");
                    }


                }
            });

            // Create the alert
            alert = builder.create();

            //Display the dialog
            alert.show();
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "endMassage");
        }
    }

    /**
     * Sets ATOL's paused flag, appends a PAUSE entry, swaps the buttons, saves the summary and
     * stops the timer. elapsedSeconds then keeps its last value until the next setElapsedTime.
     */
    public void pauseMasage()
    {
        try
        {
            ATOL.setCurrentMassagePaused(true);

            ArrayList<MassageLog> log = ATOL.getCurrentMassageLog();
            log.add(new MassageLog(new Date(), "PAUSE"));
            ATOL.setCurrentMassageLog(log);


            Button btnPause = (Button) findViewById(R.id.btnPause);
            Button btnResume = (Button) findViewById(R.id.btnResume);

            btnPause.setVisibility(View.GONE);
            btnResume.setVisibility(View.VISIBLE);

            if(summary != null)
            {
                ATOL.setCurrentShiftSummary(summary);
            }

            // timer is null if no timer has run yet.
            if(timer != null)
            {
                timer.cancel();
            }
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "pauseMassage");
        }
    }

    /**
     * The new RESUME entry closes the open pause, so setElapsedTime rebuilds elapsedSeconds with
     * that gap left out and starts a fresh timer.
     */
    public void resumeMassage()
    {
        try
        {
            ATOL.setCurrentMassagePaused(false);

            ArrayList<MassageLog> log = ATOL.getCurrentMassageLog();
            log.add(new MassageLog(new Date(), "RESUME"));
            ATOL.setCurrentMassageLog(log);

            Button btnPause = (Button) findViewById(R.id.btnPause);
            Button btnResume = (Button) findViewById(R.id.btnResume);

            btnPause.setVisibility(View.VISIBLE);
            btnResume.setVisibility(View.GONE);

            setElapsedTime();
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "resumeMassage");
        }

    }
    //endregion

    //region "Override"
    @Override
    public void onPause()
    {
        // Cancelling here stops ticks while the screen is hidden. onResume rebuilds the count from
        // the log, so time spent away still counts unless the massage is paused.
        if(summary != null)
        {
            ATOL.setCurrentShiftSummary(summary);
        }

        if(timer != null)
        {
            timer.cancel();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Also restarts the timer that onPause cancelled.
        setElapsedTime();

        super.onResume();
    }
    //endregion

    public static AlertDialog alert;
    @Override
    public void onDestroy()
    {
        try
        {
            // Saves the summary and stops the timer as onPause does, then dismisses any
            // confirmation dialog still showing.
            if(summary != null)
            {
                ATOL.setCurrentShiftSummary(summary);
            }

            if(timer != null)
            {
                timer.cancel();
            }

            if(alert != null)
            {
                alert.dismiss();
            }
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "onDestroy");
        }
        super.onDestroy();
    }

    /**
     * Runs the same sync as Home.UpdateMassages and shares the ATOL.isProcessing flag with it.
     * While another sync is running, this call does nothing.
     */
    public void UpdateMassages()
    {
        try
        {
            if (!ATOL.isProcessing) {
                ATOL.isProcessing = true;
                // Unlike Home, this reads the checked-in shift without a null check, so with no
                // checked-in shift it throws and goes to the catch below, which clears the flag.
                WebServiceHandler.UpdateShiftMassagesOffline(ATOL.getCurrentCheckedInShift().ShiftID, "Android", ATOL.lon, ATOL.lat, new WebServiceHandler.UpdateShiftMassagesOfflineListener() {
                    @Override
                    public void onCompleted(Boolean result) {
                        ATOL.isProcessing = false;

                        if (result) {
                            Toast.makeText(MassageSession.this, "Massage Data Synced", Toast.LENGTH_SHORT).show();
                        }
                    }

                }, new WebServiceHandler.ErrorListener() {
                    @Override
                    public void onError(Exception ex, ExceptionTypes type) {
                        ATOL.isProcessing = false;
                    }
                });
            }
        }
        catch(Exception ex)
        {
            ATOL.isProcessing = false;
            ATOL.HandleError(ex, "UpdateMassages");
        }
    }
}
