/*
 * Runs the home screen, where three image buttons open the schedule, news and profile screens and
 * a shift button shows the current or upcoming shift. onCreate builds the screen and starts device
 * registration, which gets a Firebase instance token and passes it to
 * WebServiceHandler.AddDeviceNonAsync on a worker thread. Each onResume picks the shift to show:
 * the checked-in shift held by ATOL, or else the first item from WebServiceHandler.GetNextShift.
 * It stores that shift through ATOL.setCurrentShift, and SetupNextShiftButton reads it back to
 * choose the button's colour and label. Shift and sync state are read and written through static
 * members of ATOL, which MassageSession also uses.
 */
package com.solbetra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

public class Home extends AppCompatActivity
{
    ///region "Variables"
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    String regid;
    //endregion

    //region "Initialization"
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        SetupScreen();
        registerInBackground();
    }

    /**
     * Each button starts its target activity on top of this one, so Back returns here.
     */
    private void SetupScreen()
    {
        ImageButton ibSchedule = (ImageButton) findViewById(R.id.ibSchedule);
        ibSchedule.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Home.this, Schedule.class);
                Home.this.startActivity(intent);
            }
        });

        ImageButton ibNews = (ImageButton) findViewById(R.id.ibNews);
        ibNews.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Home.this, News.class);
                Home.this.startActivity(intent);
            }
        });

        ImageButton ibProfile = (ImageButton) findViewById(R.id.ibProfile);
        ibProfile.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Home.this, Profile.class);
                Home.this.startActivity(intent);
            }
        });
    }

    public void GetShifts()
    {
        WebServiceHandler.GetScheduleShiftsForLMT(new WebServiceHandler.GetScheduleShiftsForLMTListener()
        {
            @Override
            public void onCompleted(ScheduleShiftCollection result)
            {

            }
        }, new WebServiceHandler.ErrorListener()
        {
            @Override
            public void onError(Exception ex, ExceptionTypes type)
            {

            }
        });
    }
    //endregion

    //region "GCM"
    /**
     * Fetches the Firebase instance token and registers this device
     * with the web service on a background thread.
     */
    private void registerInBackground() {
        // This catch only sees exceptions raised while requesting the token; anything thrown later
        // inside the completion callback runs after this method has returned.
        try
        {
           // Get token
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // A failed token request is dropped. Registration is tried again only
                            // on the next onCreate, since this private method has no other caller.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            final String token = task.getResult().getToken();

                            // AddDeviceNonAsync runs from doInBackground, so it executes on a
                            // worker thread and not in the completion callback, which the Task
                            // delivers on the main thread.
                            new AsyncTask()
                            {

                                protected String doInBackground(Object... params)
                                {
                                    try
                                    {
                                        WebServiceHandler.AddDeviceNonAsync(token);
                                    }
                                    catch (IOException e)
                                    {
                                        // Both failure types go to ATOL.HandleError with a null
                                        // second argument, and nothing is retried.
                                        ATOL.HandleError(e, null);
                                    }
                                    catch (JSONException e)
                                    {
                                        ATOL.HandleError(e, null);
                                    }


                                    return "";
                                }

                            }.execute(null, null, null);

                    }
            });


        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "");
        }
    }



    /**
     * Runs on every return to this screen, so the shift button is rebuilt each time from fresh
     * server data or from the held checked-in shift.
     */
    @Override
    public void onResume()
    {
        try
        {
            // With a checked-in shift held, the server is not asked; the else branch shows that
            // shift directly.
            if(ATOL.getCurrentCheckedInShift() == null)
            {
                WebServiceHandler.GetNextShift(new WebServiceHandler.GetNextShiftListenter()
                {
                    @Override
                    public void onCompleted(ScheduleShiftCollection result)
                    {
                        Button btnNextShift = (Button) findViewById(R.id.btnNextShift);
                        // Cleared first so that a next shift from an earlier reply does not
                        // survive a reply with fewer than two items.
                        ATOL.setNextShift(null);

                        // An empty reply hides the button and skips SetupNextShiftButton, which
                        // reads ATOL.getCurrentShift().
                        if(result.Items.length == 0)
                        {
                            btnNextShift.setVisibility(View.GONE);
                        }
                        else
                        {
                            ScheduleShiftObject nextShift = result.Items[0];
                            ATOL.setCurrentShift(nextShift);

                            // Determine if we have a next shift
                            if(result.Items.length == 2)
                            {
                                // Only a reply of exactly two items sets the next shift. With one
                                // item it stays null from the reset above, and items past the
                                // second are ignored.
                                ATOL.setNextShift(result.Items[1]);
                            }

                            SetupNextShiftButton();
                        }
                    }

                }, new WebServiceHandler.ErrorListener()
                {
                    @Override
                    public void onError(Exception ex, ExceptionTypes type)
                    {
                        // On error the button is still built from whatever current shift is
                        // already held. With none held yet it is hidden, as for an empty reply.
                        if(ATOL.getCurrentShift() == null)
                        {
                            findViewById(R.id.btnNextShift).setVisibility(View.GONE);
                        }
                        else
                        {
                            SetupNextShiftButton();
                        }

                        ATOL.HandleError(ex, "");
                    }
                });

            }
            else
            {
                ATOL.setCurrentShift(ATOL.getCurrentCheckedInShift());
                SetupNextShiftButton();
            }

            // Called as soon as the shift request is sent, without waiting for its reply. It only
            // syncs when a checked-in shift is already held.
            UpdateMassages();
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "");
        }
        finally
        {
            // Placed in finally so super.onResume always runs; Android throws if an activity's
            // onResume does not call through to super.
            super.onResume();
        }
    }
    //endregion

    //region "Functions"

    public void SetupNextShiftButton()
    {
        // Needs ATOL.getCurrentShift() to be non-null, and each caller ensures this. The button is
        // made visible here because an earlier empty reply may have hidden it.
        Button btnNextShift = (Button) findViewById(R.id.btnNextShift);
        btnNextShift.setVisibility(View.VISIBLE);

        // Check if we should check in
        Date shiftStart = ATOL.getCurrentShift().ShiftStart;
        Calendar cal = Calendar.getInstance();
        cal.setTime(shiftStart);
        // Check-in opens 15 minutes before the start. A shift at 9:00 gives a checkinTime of 8:45,
        // so any time after 8:45 the label reads Check In instead of Next Shift.
        cal.add(Calendar.MINUTE, -15);
        Date checkinTime = cal.getTime();
        Date now = new Date();

        // Get Date String
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, MMM d yyyy h:mm aa");
        // Formats the start in the current user's TimeZoneName rather than in the device's zone.
        sdfDate.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
        String strDate = sdfDate.format(ATOL.getCurrentShift().ShiftStart);

        // Branches are tested in order: checked in and not out, then checked out, then the time
        // test. A checked-in shift is also stored as the checked-in shift, which makes the next
        // onResume skip the server request.
        if(ATOL.getCurrentShift().CheckedIn && !ATOL.getCurrentShift().CheckedOut)
        {
            ATOL.setCurrentCheckedInShift(ATOL.getCurrentShift());
            btnNextShift.setBackgroundResource(R.drawable.status_yellow);
            btnNextShift.setText("Current Shift (checked in):\n" + strDate);
        }
        else if(ATOL.getCurrentShift().CheckedOut)
        {
            // A checked-out shift sets ATOL.canCheckBackIn and shows the check-back-in label,
            // whatever the time.
            ATOL.canCheckBackIn = true;
            btnNextShift.setBackgroundResource(R.drawable.status_yellow);
            btnNextShift.setText("Check Back In?:\n" + strDate);
        }
        else if(now.after(checkinTime))
        {
            btnNextShift.setBackgroundResource(R.drawable.status_yellow);
            btnNextShift.setText("Check In:\n" + strDate);
        }
        else
        {
            btnNextShift.setBackgroundResource(R.drawable.status_green);
            btnNextShift.setText("Next Shift:\n" + strDate);
        }

        // Every state opens ShiftDetail, and the listener is replaced on each call.
        btnNextShift.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Home.this, ShiftDetail.class);
                Home.this.startActivity(intent);
            }
        });
    }


    /**
     * Sends the checked-in shift's massage data along with ATOL.lon and ATOL.lat. The
     * ATOL.isProcessing flag, which MassageSession also checks, keeps a second sync from starting
     * while one is running.
     */
    public void UpdateMassages()
    {
        if(ATOL.getCurrentCheckedInShift() != null)
        {
            if(!ATOL.isProcessing)
            {
                Log.i("ATOL", "not processing");
                ATOL.isProcessing = true;
                WebServiceHandler.UpdateShiftMassagesOffline(ATOL.getCurrentCheckedInShift().ShiftID, "Android", ATOL.lon, ATOL.lat, new WebServiceHandler.UpdateShiftMassagesOfflineListener()
                {
                    @Override
                    public void onCompleted(Boolean result)
                    {
                        // Both the completion and error listeners clear the flag; otherwise every
                        // later call would log processing and skip the sync.
                        ATOL.isProcessing = false;

                        // The toast appears only for a true result; a false result ends silently.
                        if (result) {
                            Toast.makeText(Home.this, "Massage Data Synced", Toast.LENGTH_SHORT).show();
                        }
                    }

                }, new WebServiceHandler.ErrorListener()
                {
                    @Override
                    public void onError(Exception ex, ExceptionTypes type)
                    {
                        ATOL.isProcessing = false;
                    }
                });
            }
            else
            {
                Log.i("ATOL", "processing");
            }
        }
    }
    //endregion
}
