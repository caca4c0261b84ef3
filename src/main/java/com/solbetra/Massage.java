/*
 * Lets the user enter a table and seat, confirm them in a dialog and start a massage. Confirming
 * calls ATOL.createMassage with both values, opens MassageSession and finishes this screen.
 */
package com.solbetra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

public class Massage extends AppCompatActivity
{
    //region "Variables"
    static ListView newsResults;
    ProgressBar pbProfileImage;
    //endregion

    //region "Initialization"
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.massage);

            SetupActivity();
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "");
        }
    }

    public void SetupActivity()
    {
        Button btnStartMassage = (Button) findViewById(R.id.btnStartMassage);
        final EditText txtSetTable = (EditText) findViewById(R.id.txtSetTable);
        final EditText txtSetSeat = (EditText) findViewById(R.id.txtSetSeat);

        btnStartMassage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each field is read in its own try, so a failure reading one leaves only that
                // value as an empty string.
                String table = "";
                String seat = "";

                try {
                    table = txtSetTable.getText().toString();
                }
                catch(Exception e)
                {

                }

                try {
                    seat = txtSetSeat.getText().toString();
                }
                catch(Exception e)
                {

                }

                //Create the confirmation dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(Massage.this);
                builder.setTitle("Start Massage?");


                builder.setMessage("Table: " + table + "\nSeat: " + seat);
                builder.setCancelable(true);

                // A null listener still closes the dialog, and cancelling changes nothing else.
                builder.setNegativeButton("CANCEL", null);

                // The copies are needed because table and seat are reassigned above, and the
                // anonymous listener can only capture effectively final locals.
                final String finalTable = table;
                final String finalSeat = seat;
                builder.setPositiveButton("START MASSAGE", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            ATOL.createMassage(finalTable, finalSeat);

                            Intent intent = new Intent(Massage.this, MassageSession.class);
                            Massage.this.startActivity(intent);

                            // finish() removes this screen, so Back from MassageSession does not
                            // land on the entry form.
                            Massage.this.finish();
                        }
                        catch(Exception ex)
                        {

                        }
                    }
                });

                // Kept in the static alert field so that onDestroy can dismiss a dialog still
                // showing when the activity goes away.
                alert = builder.create();
                alert.show();
            }
        });
    }

    //endregion

    public static AlertDialog alert;
    @Override
    public void onDestroy()
    {
        try
        {
            // Dismissing keeps the dialog from staying attached to the window of a destroyed
            // activity.
            if(alert != null)
            {
                alert.dismiss();
            }
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "");
        }
        super.onDestroy();
    }
}
