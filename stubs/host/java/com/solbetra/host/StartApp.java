package com.solbetra.host;

import android.app.Activity;
import android.widget.EditText;

import com.solbetra.ATOL;
import com.solbetra.Home;
import com.solbetra.Login;
import com.solbetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start run (see README): runs the app as a device would, under Robolectric, against the stub
 * web service, and prints each screen it reaches with its visible texts. Surefire's default
 * includes leave it out of the test run; `mvn -B test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubWebService service = StubWebService.start();
        try {
            ATOL.BaseServerPath = service.basePath();
            System.out.println("Stub web service at " + service.basePath());

            Activity main = AppHost.launch();
            print(main);

            Login login = AppHost.follow(Login.class);
            print(login);

            String email = "anna@solbetra.test";
            System.out.println("Signing in as " + email);
            ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
            ((EditText) login.findViewById(R.id.txtPassword)).setText(StubWebService.DEMO_PASSWORD_ANNA);
            login.findViewById(R.id.btnLogin).performClick();

            Home home = AppHost.follow(Home.class);
            AppHost.waitFor("the next shift", () -> home.findViewById(R.id.btnNextShift).isShown());
            print(home);

            int userID = service.user(email).id;
            AppHost.waitFor("the device registration", () -> service.deviceRegistrations.containsKey(userID));
            System.out.println("Device registered for pushes: " + service.deviceRegistrations.get(userID));
        } finally {
            service.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("   " + text.replace("\n", " | "));
        }
    }
}
