/*
 * Starts the app by checking that Google Play Services is usable, then showing the splash screen
 * and asking WebServiceHandler.CheckAuthToken whether a saved login is still valid. A valid login
 * stores the user with ATOL.setCurrentUser and opens Home; a null result opens Login. If the check
 * itself fails, a checked-in shift held by ATOL still opens Home, and otherwise Login opens.
 */
package com.solbetra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Main extends AppCompatActivity
{
    //region "Variables"
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    //endregion

    //region "Initialization"

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // SetupActivity runs only when Play Services is available. Otherwise the screen keeps its
        // bare layout behind the resolution dialog, or finishes.
        if (checkPlayServices())
        {
            SetupActivity();
        }
    }

    /**
     * Returns false in both failure paths. A resolvable problem shows the Play Services dialog
     * with PLAY_SERVICES_RESOLUTION_REQUEST, and an unresolvable one shows a toast and closes the
     * activity.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(this, "Unable to install google play services on this device.", Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    public void SetupActivity()
    {
        // Setup the background
        ImageView ivSplashBackground = (ImageView) findViewById(R.id.ivSplashBackground);
        Bitmap background = ATOL.getBackround(R.drawable.main_bg);
        ivSplashBackground.setImageBitmap(background);

        // Setup screen
        ImageView ivSplashLogo = (ImageView) findViewById(R.id.ivSplashLogo);
        // Tapping the logo opens Login directly, without waiting for the token check below.
        ivSplashLogo.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Main.this, Login.class);
                Main.this.startActivity(intent);
            }
        });

        // See if the user has a saved login credential and if so authenticate
        WebServiceHandler.CheckAuthToken(new WebServiceHandler.CheckAuthTokenListener()
        {
            @Override
            public void onCompleted(UserObject result)
            {
                // Both outcomes clear the task with NEW_TASK and CLEAR_TASK, so Back from Home or
                // Login does not return to this splash screen.
                if (result != null)
                {
                    ATOL.setCurrentUser(result);

                    Intent intent = new Intent(Main.this, Home.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Main.this.startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(Main.this, Login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Main.this.startActivity(intent);
                }
            }

        }, new WebServiceHandler.ErrorListener()
        {
            @Override
            public void onError(Exception ex, ExceptionTypes type)
            {
                if(ATOL.getCurrentCheckedInShift() != null)
                {
                    // Allow the user to come in and check out
                    Intent intent = new Intent(Main.this, Home.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Main.this.startActivity(intent);
                }
                else
                {
                    // Unlike the other routes, this one sets no flags, so Main stays beneath Login
                    // in the task.
                    Intent intent = new Intent(Main.this, Login.class);
                    Main.this.startActivity(intent);
                }
            }
        });
    }
    //endregion
}
