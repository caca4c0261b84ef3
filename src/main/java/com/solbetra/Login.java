/*
 * Runs the sign-in screen: onCreate inflates the layout, then SetupActivity wires the button to
 * read both fields. Authenticate passes the email and password to
 * WebServiceHandler.AuthenticateUser with two listeners. The success listener either reports wrong
 * credentials or stores the user in ATOL and opens Home. The error listener picks its message by
 * exception type.
 */
package com.solbetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Login extends AppCompatActivity
{
    //region "Initialization"
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before SetupActivity, because findViewById only finds views of
        // the inflated layout.
        setContentView(R.layout.login);

        SetupActivity();
    }

    public void SetupActivity()
    {
        // Both fields are final so the anonymous click listener can read them when the button is
        // pressed.
        final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        final EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String email = txtEmail.getText().toString().trim();
                String password = txtPassword.getText().toString();

                // An empty field is answered here, without a call to the web service.
                if (email.isEmpty() || password.isEmpty())
                {
                    Toast.makeText(Login.this, "Please enter your email address and password.", Toast.LENGTH_LONG).show();
                    return;
                }

                Authenticate(email, password);
            }
        });
    }
    //endregion

    //region "Functions"
    public void Authenticate(String email, String password)
    {
        WebServiceHandler.AuthenticateUser(email, password, new WebServiceHandler.AuthenticateUserListener()
        {
            @Override
            public void onAuthenticationCompleted(UserObject user)
            {
                // A null user from a completed call is treated as wrong credentials, not as a
                // failure, and the screen stays open.
                if (user == null)
                {
                    Toast.makeText(Login.this, "Invalid email address or password.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The user is stored before Home is started, so it is already set when Home is
                // created.
                ATOL.setCurrentUser(user);

                // Clears the back stack, so Back from Home does not return to sign in.
                Intent intent = new Intent(Login.this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Login.this.startActivity(intent);
            }
        }, new WebServiceHandler.ErrorListener()
        {
            @Override
            public void onError(Exception ex, ExceptionTypes type)
            {
                // Only the IOException type gets the connection message; every other type gets the
                // generic sign-in error.
                if (type == ExceptionTypes.IOException)
                {
                    Toast.makeText(Login.this, "Could not find an internet connection.  Please try again.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(Login.this, "Error signing in.  Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    //endregion
}
