/*
 * Walks the picture change end to end: sign in, open Profile, act as the camera, then check the
 * upload and the shown image.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.solbetra.host.AppHost;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ProfileTest extends AppTest {

    @Test
    public void aNewPictureFromTheCameraIsUploadedAndShown() throws Exception {
        // Profile is reached through Home's profile button, as a user would open it.
        signInAsAnna().findViewById(R.id.ibProfile).performClick();
        Profile profile = AppHost.follow(Profile.class);
        profile.findViewById(R.id.btnChangePicture).performClick();

        // The camera's part: it writes its picture where the app asked, and answers OK.
        IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the content resolver to the granted URI lands the bytes in the file
        // Profile will decode.
        try (OutputStream out = profile.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An OK result triggers Profile's decode and upload path.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null);

        // The upload is asynchronous, so the test polls until the stored user holds a non-empty
        // URL.
        AppHost.waitFor("the upload", () -> ATOL.getCurrentUser().ProfileImageURL.length() > 0);
        String url = ATOL.getCurrentUser().ProfileImageURL;
        // The URL the stub service returns lies under its ProfileImages path.
        assertTrue(url.startsWith(service.basePath() + "ProfileImages/"));
        ImageView picture = profile.findViewById(R.id.ivProfilePicture);
        // Picasso sets the image later, so the test waits until the view holds a loaded bitmap.
        AppHost.waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
    }
}
