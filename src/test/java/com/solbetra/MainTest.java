/*
 * Checks how Main starts the app when the web service cannot be reached and when the stored user
 * cannot be read.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.solbetra.host.AppHost;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends AppTest {

    @Test
    public void theLogoAndAFailedTokenCheckBothOpenLogin() throws Exception {
        // A freshly freed local port, so every call Main makes fails with a connection error.
        ATOL.BaseServerPath = unreachablePath();

        Main main = (Main) AppHost.launch();
        main.findViewById(R.id.ivSplashLogo).performClick();
        // Tapping the logo opens Login at once, before the token check has answered.
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // No web service is reachable: the token check fails, and with no checked-in shift Main opens Login.
        assertEquals(Login.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aStoredUserThatCannotBeReadIsReportedAndTheAppStillStarts() throws Exception {
        ATOL app = (ATOL) RuntimeEnvironment.getApplication();
        // Fills the file ATOL loads the saved user from with bytes that cannot be read as a user.
        try (OutputStream out = app.openFileOutput("currentUser", Context.MODE_PRIVATE)) {
            out.write("not a user".getBytes());
        }

        // onCreate runs again so ATOL reads the damaged file.
        app.onCreate();
        AppHost.launch();

        AppHost.follow(Login.class);
        // The read failure is reported once to the stub service's error log, and Login still
        // opens.
        AppHost.waitFor("the report", () -> service.errors.size() == 1);
    }
}
