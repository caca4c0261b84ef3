/*
 * A news screen: onCreate inflates the layout inside a try block and hands off to SetupActivity.
 * SetupActivity finds the list, inspects the launching intent's "type" extra, installs the toolbar
 * and then calls ResetNewsViews and SetupNews. PromptConnection offers to leave the screen or to
 * run SetupActivity again. onDestroy dismisses the shared progress dialog and the connection
 * dialog.
 */
package com.solbetra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

public class News extends AppCompatActivity {
    Typeface myTypeface;
    Typeface myTypefaceBold;
    /**
     * Static, so a single progress dialog reference is shared across all instances of this screen.
     */
    public static ProgressDialog pd;
    /**
     * Static, and reassigned on every SetupActivity call, so it refers to the list of the most
     * recently set-up instance.
     */
    static ListView newsResults;
    public AlertDialog adConn;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate and the layout inflation sit inside the try block, so their exceptions
        // are also routed to HandleError.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.news);

            SetupActivity();
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "");
        }
    }

    public void SetupActivity()
    {
        newsResults = (ListView) findViewById(R.id.newsResults);

        // getExtras returns null when the intent carries no extras, which is why the null check
        // comes before reading "type".
        Bundle bndData = this.getIntent().getExtras();
        if(bndData != null)
        {
            if(bndData.get("type") != null)
            {
                if(bndData.get("type").equals("notification"))
                {
                    //the screen is being opened from a device notification click
                }
            }
        }

        SetupActionBar();

        ResetNewsViews();

        SetupNews();
    }

    private void SetupActionBar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The dialog is made non-cancelable on both the builder and the created dialog, so only its
     * two buttons close it. "Try again" runs the whole of SetupActivity again, including the
     * toolbar setup.
     */
    public void PromptConnection(){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle("No Connection");
        alertBuilder.setMessage("Could not detect an internet connection.");
        alertBuilder.setPositiveButton("Go Home", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertBuilder.setNegativeButton("Try again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SetupActivity();
            }
        });

        // Kept in a field so that onDestroy can dismiss it and avoid leaking the window when the
        // screen closes while the dialog is showing.
        adConn = alertBuilder.create();
        adConn.setCancelable(false);
        adConn.show();
    }

    public void ResetNewsViews(){
    }

    private void LoadEvents()
    {
        try
        {

            if(pd != null)
            {
                pd.dismiss();
            }
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    // When the activity is about to be destroyed.
    public void onDestroy() {
        // Any dismiss failure is swallowed, so super.onDestroy still runs.
        try
        {
            if (pd != null)
            {
                pd.dismiss();
            }
            if(adConn != null)
            {
                adConn.dismiss();
            }
        }
        catch(Exception ex)
        {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       try
       {
           // Both home ids close the screen. Unlike the shift screens, an exception here is not
           // reported and only returns false.
           switch (item.getItemId()) {
               case android.R.id.home: {
                   finish();
                   return true;
               }
               case R.id.home: {
                   finish();
                   return true;
               }
               default:
                   return super.onOptionsItemSelected(item);
           }
       }
       catch(Exception ex)
       {
           return false;
       }
    }

    private void SetupNews(){

    }
}
