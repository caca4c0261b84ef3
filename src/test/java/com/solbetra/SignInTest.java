/*
 * Covers signing in and out: good credentials reach Home with a live token, a wrong password or an
 * empty field stays on Login with a toast, a saved token skips Login on relaunch, and logout ends
 * the token on the service and opens Login on a fresh task.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.solbetra.host.AppHost;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void goodCredentialsLandOnHome() {
        signInAsAnna();

        assertEquals("Anna", ATOL.getCurrentUser().FirstName);
        // The service itself, not just the app, must hold the token as signed in.
        assertTrue(service.isSignedIn(ATOL.getCurrentAuthToken()));
    }

    @Test
    public void wrongPasswordStaysOnLoginWithAMessage() {
        AppHost.launch();
        Login login = AppHost.follow(Login.class);
        ((EditText) login.findViewById(R.id.txtEmail)).setText("anna@solbetra.test");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("not-her-password");
        login.findViewById(R.id.btnLogin).performClick();

        AppHost.waitFor("the message", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid email address or password.", ShadowToast.getTextOfLatestToast());
        // No screen was started, so the app stayed on Login.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ATOL.getCurrentUser());
    }

    @Test
    public void anEmptyFieldIsAnsweredWithoutACall() throws Exception {
        AppHost.launch();
        Login login = AppHost.follow(Login.class);
        // A call would now fail to connect and answer with another message.
        try (ServerSocket socket = new ServerSocket(0)) {
            ATOL.BaseServerPath = "http://127.0.0.1:" + socket.getLocalPort() + "/WebServices/";
        }
        ((EditText) login.findViewById(R.id.txtEmail)).setText("anna@solbetra.test");
        login.findViewById(R.id.btnLogin).performClick();
        // The sleep gives a background call time to answer before the looper runs what it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please enter your email address and password.", ShadowToast.getTextOfLatestToast());
        // Exactly one toast proves no failed-connection message came after the empty-field one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aSavedValidTokenGoesStraightToHome() {
        signInAsAnna();
        String token = ATOL.getCurrentAuthToken();

        // Relaunching with the token saved by the sign-in above.
        AppHost.launch();

        Intent home = AppHost.nextStarted();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(token, ATOL.getCurrentAuthToken());
    }

    @Test
    public void logoutEndsTheTokenAndOpensLoginWithTheBackStackCleared() {
        Home home = signInAsAnna();
        String token = ATOL.getCurrentAuthToken();
        home.findViewById(R.id.ibProfile).performClick();
        Profile profile = AppHost.follow(Profile.class);
        assertEquals("Anna Baker", text(profile, R.id.txtName));

        profile.findViewById(R.id.btnLogout).performClick();

        Intent login = AppHost.nextStarted();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Both flags together drop every earlier screen, so Back cannot return to Profile.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // Logging out ends the token on the service too.
        assertFalse(service.isSignedIn(token));
        assertNull(ATOL.getCurrentUser());
        assertNull(ATOL.getCurrentAuthToken());
    }
}
