/*
 * Drives a signed-in app against the test web service and checks what reaches it: the push token
 * registered from Home, an error report carrying its user and device details, and a shift's online
 * calls in order, from check-in through a massage's start, pause, resume, added minutes and finish
 * to check-out. Each asynchronous call hands its answer to an Answer, whose await lets the main
 * looper run until the callback has fired.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.solbetra.host.AppHost;
import com.solbetra.host.ShadowFirebaseInstanceId;
import com.solbetra.host.StubWebService;

import org.json.JSONObject;
import org.junit.Test;

/** Device registration, the error log, and the online calls WebServiceHandler offers. */
public class ServiceCallsTest extends AppTest {

    /** Holds what an asynchronous call answers, once it has. */
    private static class Answer<T> {
        T value;
        /**
         * Kept apart from value so that a null or false answer still ends the wait.
         */
        boolean done;

        void set(T value) {
            this.value = value;
            done = true;
        }

        /**
         * Polls through AppHost.waitFor, so callbacks posted to the main looper get to run; it
         * fails after ten seconds with no answer.
         */
        T await() {
            AppHost.waitFor("the service's answer", () -> done);
            return value;
        }
    }

    /**
     * Given as every call's error listener, so a failed call throws its exception as an
     * AssertionError instead of answering.
     */
    private static final WebServiceHandler.ErrorListener FAIL = (ex, type) -> {
        throw new AssertionError(ex);
    };

    @Test
    public void homeRegistersTheDeviceForPushes() {
        signInAsAnna();

        // Registrations are keyed by user key; Anna's is 1, as the error info below also shows.
        AppHost.waitFor("the registration", () -> service.deviceRegistrations.containsKey(1));
        assertEquals(ShadowFirebaseInstanceId.token(), service.deviceRegistrations.get(1));
    }

    @Test
    public void handleErrorReachesTheServicesErrorLog() throws Exception {
        signInAsAnna();

        ATOL.HandleError(new IllegalStateException("out of towels"), "Massage");

        AppHost.waitFor("the error log", () -> !service.errors.isEmpty());
        JSONObject error = service.errors.get(service.errors.size() - 1);
        assertEquals("out of towels", error.getString("msg"));
        // The exception was built in this test method, so its trace names the method.
        assertTrue(error.getString("stackTrace").contains("handleErrorReachesTheServicesErrorLog"));
        JSONObject info = new JSONObject(error.getString("infoJson"));
        assertEquals(1, info.getInt("user_key"));
        assertEquals("Massage", info.getString("message"));
        assertEquals(Build.MODEL, info.getString("device_model"));
    }

    @Test
    public void theOnlineCallsWorkOnTheServicesData() {
        signInAsAnna();

        Answer<Boolean> checkedIn = new Answer<>();
        WebServiceHandler.CheckIntoShift(101, "Android", 0, 0, checkedIn::set, FAIL);
        assertTrue(checkedIn.await());
        assertTrue(service.shift(101).checkedIn);

        Answer<ScheduleShiftMassageObject> started = new Answer<>();
        WebServiceHandler.MassageStart(101, 3, 7, 0, 0, 0, started::set, FAIL);
        // The pause, resume, add and finish calls below all name the massage by the ID the service
        // gave it at start.
        Integer massageID = started.await().MassageID;
        assertEquals(Integer.valueOf(7), started.value.SeatID);

        Answer<Boolean> paused = new Answer<>();
        WebServiceHandler.MassagePause(massageID, 0, 0, paused::set, FAIL);
        assertTrue(paused.await());
        Answer<Boolean> resumed = new Answer<>();
        WebServiceHandler.MassageResume(massageID, 0, 0, resumed::set, FAIL);
        assertTrue(resumed.await());
        Answer<Boolean> added = new Answer<>();
        WebServiceHandler.MassageAddMinutes(massageID, 5, 0, 0, added::set, FAIL);
        assertTrue(added.await());
        // Five added minutes land on the only stored massage; the finish call then sets them to
        // the 15 it sends, as checked at the end.
        assertEquals(5, service.massages().get(0).minutes);
        Answer<Boolean> finished = new Answer<>();
        WebServiceHandler.MassageFinish(massageID, 15, "Ran long", 0, 0, finished::set, FAIL);
        assertTrue(finished.await());

        Answer<Boolean> checkedOut = new Answer<>();
        WebServiceHandler.CheckOutOfShift(101, "Android", 0, 0, checkedOut::set, FAIL);
        assertTrue(checkedOut.await());
        assertTrue(service.shift(101).checkedOut);

        StubWebService.StoredMassage massage = service.massages().get(0);
        assertEquals(15, massage.minutes);
        assertTrue(massage.ended);
    }
}
