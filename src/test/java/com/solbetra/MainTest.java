package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.solbetra.host.AppHost;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends AppTest {

    @Test
    public void theLogoAndAFailedTokenCheckBothOpenLogin() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ATOL.BaseServerPath = "http://127.0.0.1:" + closedPort + "/WebServices/";

        Main main = (Main) AppHost.launch();
        main.findViewById(R.id.ivSplashLogo).performClick();
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // No web service is reachable: the token check fails, and with no checked-in shift Main opens Login.
        assertEquals(Login.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
