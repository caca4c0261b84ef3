/*
 * Runs the schedule hub. Each of the four buttons is tied by SetupButton to the list screen it
 * opens.
 */
package com.solbetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * The schedule hub Home opens: one button for each shift list.
 */
public class Schedule extends AppCompatActivity
{
    //region "Initialization"
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);

        SetupButton(R.id.btnMyShifts, MyShifts.class);
        SetupButton(R.id.btnOpenShifts, OpenShifts.class);
        SetupButton(R.id.btnTradeRequests, TradeRequests.class);
        SetupButton(R.id.btnWhosWorking, WhosWorking.class);
    }

    /**
     * screen is final so the listener can capture it. Each click builds a new intent without
     * flags, so the list opens on top of this hub and Back returns here.
     */
    private void SetupButton(int buttonId, final Class<?> screen)
    {
        findViewById(buttonId).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Schedule.this, screen);
                Schedule.this.startActivity(intent);
            }
        });
    }
    //endregion
}
