/*
 * Runs the profile screen. SetupActivity fills the name and picture from ATOL's current user and
 * wires the two buttons. TakePicture asks the camera to write into a file of the app and remembers
 * that file in pictureFile. onActivityResult reads it back and hands it to UploadPicture. A
 * returned URL is saved on the current user and shown. Logout signs out locally only after the web
 * service confirms, then returns to Login.
 */
package com.solbetra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows the signed-in user's name and picture, takes a new picture with the camera and signs out.
 */
public class Profile extends AppCompatActivity
{
    //region "Variables"
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Set by TakePicture and read in onActivityResult, so it carries the picture's location across
     * the camera round trip.
     */
    private File pictureFile;
    //endregion

    //region "Initialization"
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        SetupActivity();
    }

    public void SetupActivity()
    {
        // The screen needs a signed-in user: the fields below are read from this object without a
        // null check.
        UserObject user = ATOL.getCurrentUser();

        TextView txtName = (TextView) findViewById(R.id.txtName);
        // Java string concatenation prints a null part as "null", for example "Anna null".
        txtName.setText(user.FirstName + " " + user.LastName);

        ShowPicture(user.ProfileImageURL);

        Button btnChangePicture = (Button) findViewById(R.id.btnChangePicture);
        btnChangePicture.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TakePicture();
            }
        });

        Button btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logout();
            }
        });
    }
    //endregion

    //region "Functions"
    private void ShowPicture(String url)
    {
        // A blank URL keeps the layout's placeholder.
        if (url != null && !url.trim().equals(""))
        {
            ImageView ivProfilePicture = (ImageView) findViewById(R.id.ivProfilePicture);
            // Picasso fetches the image in the background and sets it on the view when it arrives.
            Picasso.with(getApplicationContext()).load(url).into(ivProfilePicture);
        }
    }

    /**
     * The camera writes the picture into a file of this app, shared with it through
     * GenericFileProvider.
     */
    public void TakePicture()
    {
        try
        {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // The name is fixed, so each new picture overwrites the previous one in the same file.
            pictureFile = new File(dir, "profile.jpg");
            // FileProvider resolves the URI through this authority, which must match a provider
            // the app declares. The camera app gets a content URI instead of a raw file path.
            Uri uri = GenericFileProvider.getUriForFile(this, getPackageName() + ".provider", pictureFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without this grant the camera app could not write to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }
        catch (Exception ex)
        {
            // A failure to build the URI or to start the camera is passed to ATOL.HandleError,
            // tagged with this method's name, and no camera opens.
            ATOL.HandleError(ex, "TakePicture");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture or another request code is ignored, and the current picture stays.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            // Decodes the whole file the camera wrote; pictureFile is the same path that was sent
            // as EXTRA_OUTPUT.
            Bitmap picture = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
            UploadPicture(picture);
        }
    }

    public void UploadPicture(Bitmap picture)
    {
        WebServiceHandler.UploadProfileImage(picture, new WebServiceHandler.UploadImageListener()
        {
            @Override
            public void onCompleted(String url)
            {
                // A null URL means the service did not save the picture; the stored user and the
                // shown picture stay unchanged.
                if (url == null)
                {
                    Toast.makeText(Profile.this, "Error saving your picture.  Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }

                UserObject user = ATOL.getCurrentUser();
                // The user object is changed, then stored again through setCurrentUser, so the
                // saved user holds the new URL.
                user.ProfileImageURL = url;
                ATOL.setCurrentUser(user);

                ShowPicture(url);
            }
        }, new WebServiceHandler.ErrorListener()
        {
            @Override
            public void onError(Exception ex, ExceptionTypes type)
            {
                Toast.makeText(Profile.this, "Could not upload your picture.  Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void Logout()
    {
        WebServiceHandler.Logout(new WebServiceHandler.LogoutUserListener()
        {
            @Override
            public void onLogoutCompleted()
            {
                // This runs only once the service has confirmed. On error the user stays signed in
                // and only sees a toast.
                ATOL.Logout();

                // Clears the back stack, so Back from Login does not return to a signed-in screen.
                Intent intent = new Intent(Profile.this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Profile.this.startActivity(intent);
            }
        }, new WebServiceHandler.ErrorListener()
        {
            @Override
            public void onError(Exception ex, ExceptionTypes type)
            {
                Toast.makeText(Profile.this, "Could not sign out.  Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion
}
