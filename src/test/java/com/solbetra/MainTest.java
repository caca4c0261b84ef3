package com.solbetra;

import static org.junit.Assert.assertEquals;

import com.solbetra.host.AppHost;

import java.net.ServerSocket;

import org.junit.Test;

public class MainTest extends AppTest {

    @Test
    public void withNoServiceReachableMainOpensLogin() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ATOL.BaseServerPath = "http://127.0.0.1:" + closedPort + "/WebServices/";

        AppHost.launch();

        assertEquals(Login.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
