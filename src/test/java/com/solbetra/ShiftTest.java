/*
 * Walks a therapist's shift through its screens: opening the next shift from Home, checking in,
 * running massages at table 3, seat 7, and checking out to the summary, with the web service's
 * stored shifts and massages checked after each step. Massage length comes from a log that each
 * test back-dates before the session screen opens, so whole minutes can be asserted without
 * waiting. Further tests cover a refused check-in, a failed next-shift call, the forced check-out
 * prompt for a shift long over or superseded, and how the Home button's label follows the shift's
 * state.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solbetra.host.AppHost;
import com.solbetra.host.StubWebService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShiftTest extends AppTest {

    private static final long MINUTE = 60 * 1000L;

    private static boolean shown(android.app.Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the shift behind Home's next-shift button, once its screen is set up. */
    private static ShiftDetail openNextShift(Home home) {
        // The next-shift button only shows once Home has loaded a shift, so clicking earlier would
        // do nothing.
        AppHost.waitFor("the next shift", () -> shown(home, R.id.btnNextShift));
        home.findViewById(R.id.btnNextShift).performClick();
        ShiftDetail detail = AppHost.follow(ShiftDetail.class);
        // An empty location means the shift has not been loaded onto the screen yet.
        AppHost.waitFor("the shift", () -> text(detail, R.id.txtLocation).length() > 0);
        return detail;
    }

    private static void checkIn(ShiftDetail detail) {
        detail.findViewById(R.id.btnCheckIn).performClick();
        // Check-out shows only after the service has accepted the check-in.
        AppHost.waitFor("the check-in", () -> shown(detail, R.id.btnCheckOut));
    }

    /** Starts a massage at a table and seat, and opens its session as if it began minutes ago. */
    private static MassageSession startMassage(ShiftDetail detail, ArrayList<MassageLog> earlier, long minutesAgo) {
        detail.findViewById(R.id.btnMassage).performClick();
        Massage massage = AppHost.follow(Massage.class);
        ((EditText) massage.findViewById(R.id.txtSetTable)).setText("3");
        ((EditText) massage.findViewById(R.id.txtSetSeat)).setText("7");
        massage.findViewById(R.id.btnStartMassage).performClick();
        assertTitle("Start Massage?");
        press(DialogInterface.BUTTON_POSITIVE);

        ArrayList<MassageLog> log = new ArrayList<>();
        // BEGIN is dated minutesAgo minutes plus five seconds back, so the elapsed time stays just
        // past the whole minutes the tests expect stored: 12 gives a BEGIN 12 min 5 s ago and 12
        // stored minutes.
        log.add(new MassageLog(new Date(System.currentTimeMillis() - minutesAgo * MINUTE - 5000), "BEGIN"));
        // Earlier entries such as PAUSE and RESUME follow BEGIN, keeping the log in time order.
        log.addAll(earlier);
        // Set before follow creates the session screen, so that screen starts from this back-dated
        // log.
        ATOL.setCurrentMassageLog(log);
        return AppHost.follow(MassageSession.class);
    }

    private void endMassage(MassageSession session, int storedAfter) {
        session.findViewById(R.id.btnEndMassage).performClick();
        assertTitle("End Massage?");
        press(DialogInterface.BUTTON_POSITIVE);
        // storedAfter counts every massage the service holds so far, not just this one.
        AppHost.waitFor("the massage to sync", () -> service.massages().size() == storedAfter);
        assertTrue(session.isFinishing());
    }

    @Test
    public void checkInTwoMassagesCheckOutAndTheSummary() {
        ShiftDetail detail = openNextShift(signInAsAnna());
        // The massage button stays hidden until the shift is checked in.
        assertEquals(View.GONE, detail.findViewById(R.id.btnMassage).getVisibility());
        checkIn(detail);
        assertTrue(shown(detail, R.id.btnMassage));
        assertTrue(service.shift(101).checkedIn);

        endMassage(startMassage(detail, new ArrayList<>(), 12), 1);
        // Pausing and resuming the detail screen lets it refresh before the next massage starts.
        AppHost.returnTo(detail);
        endMassage(startMassage(detail, new ArrayList<>(), 8), 2);
        AppHost.returnTo(detail);

        detail.findViewById(R.id.btnCheckOut).performClick();
        assertTitle("CHECK OUT?");
        press(DialogInterface.BUTTON_POSITIVE);
        ShiftSummary summary = AppHost.follow(ShiftSummary.class);
        AppHost.waitFor("the summary", () -> text(summary, R.id.txtThisShiftDetails).length() > 0);

        assertTrue(service.shift(101).checkedOut);
        assertEquals(12, service.massages().get(0).minutes);
        assertEquals(8, service.massages().get(1).minutes);
        NumberFormat money = NumberFormat.getCurrencyInstance();
        // 12 + 8 minutes over two massages; with no other massages, the week's figures match the
        // shift's, 20.0 in revenue with 10.0 due.
        assertEquals("2 Sessions - 20 Minutes", text(summary, R.id.txtThisShiftDetails));
        assertEquals(money.format(20.0), text(summary, R.id.txtShiftRevenueAmount));
        assertEquals(money.format(10.0), text(summary, R.id.txtShiftDueAmount));
        assertEquals("2 Sessions - 20 Minutes", text(summary, R.id.txtThisWeekDetails));
        assertEquals(money.format(20.0), text(summary, R.id.txtThisWeekRevenueAmount));
        assertEquals(money.format(10.0), text(summary, R.id.txtThisWeekDueAmount));
        // Checking out clears the checked-in shift held by ATOL.
        assertEquals(null, ATOL.getCurrentCheckedInShift());
    }

    @Test
    public void pausedTimeIsLeftOutOfTheMassage() {
        ShiftDetail detail = openNextShift(signInAsAnna());
        checkIn(detail);
        // Ten minutes ago, with a four-minute pause in between.
        long now = System.currentTimeMillis();
        ArrayList<MassageLog> pause = new ArrayList<>();
        pause.add(new MassageLog(new Date(now - 6 * MINUTE), "PAUSE"));
        pause.add(new MassageLog(new Date(now - 2 * MINUTE), "RESUME"));
        // Ten minutes back with paused time from 6 to 2 minutes ago, so 10 − 4 = 6 minutes count.
        MassageSession session = startMassage(detail, pause, 10);

        // Pausing and resuming at once adds only a moment of paused time, too little to change the
        // stored 6.
        session.findViewById(R.id.btnPause).performClick();
        assertTrue(ATOL.getCurrentMassagePaused());
        assertTrue(shown(session, R.id.btnResume));
        assertFalse(shown(session, R.id.btnPause));
        session.findViewById(R.id.btnResume).performClick();
        assertFalse(ATOL.getCurrentMassagePaused());
        assertTrue(shown(session, R.id.btnPause));

        endMassage(session, 1);
        assertEquals(6, service.massages().get(0).minutes);
    }

    @Test
    public void endingAMassagePausedBeforeItsScreenOpenedOrWithNoCheckedInShift() throws Exception {
        ShiftDetail detail = openNextShift(signInAsAnna());
        checkIn(detail);
        MassageSession session = startMassage(detail, new ArrayList<>(), 10);
        session.findViewById(R.id.btnPause).performClick();
        // Closing the session while paused, so the reopened screen must pick up the paused state
        // it did not set.
        session.finish();
        AppHost.returnTo(detail);
        AppHost.waitFor("the massage", () -> shown(detail, R.id.btnCurrentMassage));
        detail.findViewById(R.id.btnCurrentMassage).performClick();
        MassageSession paused = AppHost.follow(MassageSession.class);
        // Recorded so the cancelled end below can be shown to log nothing.
        int logged = ATOL.getCurrentMassageLog().size();

        paused.findViewById(R.id.btnEndMassage).performClick();
        // The negative button cancels the end: the massage stays paused and no log entry is added.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ATOL.getCurrentMassagePaused());
        assertEquals(logged, ATOL.getCurrentMassageLog().size());
        endMassage(paused, 1);
        // The pause began moments after the back-dated start, so almost no time is left out and 10
        // minutes are stored.
        assertEquals(10, service.massages().get(0).minutes);

        AppHost.returnTo(detail);
        MassageSession last = startMassage(detail, new ArrayList<>(), 3);
        finishCalls();
        // With no checked-in shift, ending still closes the session and leaves ATOL not
        // processing.
        ATOL.setCurrentCheckedInShift(null);
        last.findViewById(R.id.btnEndMassage).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(last.isFinishing());
        assertFalse(ATOL.isProcessing);
    }

    @Test
    public void aRefusedCheckInOrAnUnreadableSummaryLeavesTheShiftNotCheckedIn() throws Exception {
        ShiftDetail detail = openNextShift(signInAsAnna());
        // A check-in answer whose ShiftRevenue is null cannot be read as a summary, so no shift
        // becomes checked in.
        detail.finishCheckIn(new JSONObject().put("ShiftRevenue", JSONObject.NULL));
        assertEquals(null, ATOL.getCurrentCheckedInShift());

        // The shift has gone to Ben on the service since the screen was loaded.
        service.shift(101).userID = 2;
        detail.findViewById(R.id.btnCheckIn).performClick();
        AppHost.waitFor("the message", () -> "Error checking in.  Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ATOL.getCurrentCheckedInShift());
        assertFalse(shown(detail, R.id.btnCheckOut));
    }

    @Test
    public void withNoShiftHeldAFailedNextShiftCallHidesTheButton() throws Exception {
        Home home = signInAsAnna();
        AppHost.waitFor("the next shift", () -> shown(home, R.id.btnNextShift));
        ATOL.setCurrentShift(null);
        // With no shift held and the server unreachable, the fresh Home's next-shift call must
        // fail.
        ATOL.BaseServerPath = unreachablePath();

        Home again = (Home) AppHost.start(new Intent(home, Home.class));
        finishCalls();

        assertFalse(shown(again, R.id.btnNextShift));
    }

    @Test
    public void aShiftLongOverBringsTheForcedCheckOutPrompt() {
        Home home = signInAsAnna();
        checkIn(openNextShift(home));
        ScheduleShiftObject shift = ATOL.getCurrentCheckedInShift();
        // An end seven hours past makes the checked-in shift long over when the shift screen next
        // opens.
        shift.ShiftEnd = new Date(System.currentTimeMillis() - 7 * 60 * MINUTE);
        ATOL.setCurrentCheckedInShift(shift);

        // Returning to Home refreshes it, and reopening the shift brings the prompt.
        openNextShift(AppHost.returnTo(home));

        assertTitle("CHECK OUT");
        press(DialogInterface.BUTTON_POSITIVE);
        AppHost.follow(ShiftSummary.class);
        assertTrue(service.shift(101).checkedOut);
    }

    @Test
    public void theNextShiftStartingBringsTheForcedCheckOutPrompt() {
        Home home = signInAsAnna();
        checkIn(openNextShift(home));
        ScheduleShiftObject next = ATOL.getNextShift();
        // Shift 102 is Anna's next shift after 101, the one checked in.
        assertEquals(Integer.valueOf(102), next.ShiftID);
        // The next shift having begun a minute ago is enough for the forced prompt.
        next.ShiftStart = new Date(System.currentTimeMillis() - MINUTE);
        ATOL.setNextShift(next);

        openNextShift(AppHost.returnTo(home));

        assertTitle("CHECK OUT");
    }

    @Test
    public void theNextShiftButtonFollowsTheShiftsState() throws Exception {
        Home ben = signIn("ben@solbetra.test", StubWebService.DEMO_PASSWORD_BEN);
        AppHost.waitFor("the next shift", () -> shown(ben, R.id.btnNextShift));
        // Ben's label begins Next Shift, while Anna's checkable shift begins Check In.
        assertTrue(text(ben, R.id.btnNextShift).startsWith("Next Shift:\n"));

        Home home = switchTo("anna@solbetra.test", StubWebService.DEMO_PASSWORD_ANNA);
        AppHost.waitFor("the next shift", () -> shown(home, R.id.btnNextShift));
        assertTrue(text(home, R.id.btnNextShift).startsWith("Check In:\n"));
        ShiftDetail detail = openNextShift(home);
        checkIn(detail);

        AppHost.returnTo(home);
        assertTrue(text(home, R.id.btnNextShift).startsWith("Current Shift (checked in):\n"));

        detail.findViewById(R.id.btnCheckOut).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        AppHost.follow(ShiftSummary.class);
        AppHost.returnTo(home);
        // The label refresh after check-out comes from the service, hence the wait.
        AppHost.waitFor("the checked-out shift", () -> text(home, R.id.btnNextShift).startsWith("Check Back In?:\n"));

        ShiftDetail again = openNextShift(home);
        assertEquals("You worked this shift.", text(again, R.id.txtTradeDetails));
        Button checkBackIn = again.findViewById(R.id.btnCheckIn);
        assertEquals("Check Back In", checkBackIn.getText().toString());
        checkBackIn.performClick();
        assertTitle("CHECK BACK IN?");
        press(DialogInterface.BUTTON_POSITIVE);
        // Checking back in sets checkedIn again and clears checkedOut on the service.
        AppHost.waitFor("the check-in", () -> service.shift(101).checkedIn && !service.shift(101).checkedOut);
    }
}
