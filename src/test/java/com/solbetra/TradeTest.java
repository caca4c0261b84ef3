/*
 * Two users trade shifts through their own screens on one phone, switching sign-ins between turns:
 * offers to a named user or to anyone, responses with one of the responder's shifts, acceptance,
 * cancelling, proposing and rejecting, and dropping or taking open shifts. After each flow the
 * service's stored shifts are checked for owners, trade links and pending flags. Rows are found by
 * the item the list adapter holds at the same position, and dialog lists by the latest alert
 * dialog.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.solbetra.host.AppHost;
import com.solbetra.host.StubWebService;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Two therapists trade shifts, each through their own screens, taking turns on the phone. */
public class TradeTest extends AppTest {

    /**
     * User IDs as the service stores them, boxed to compare with its Integer fields.
     */
    private static final Integer ANNA = 1;
    private static final Integer BEN = 2;

    /**
     * Row i is the view for adapter item i, so the predicate tests the data while the matching
     * view is clicked.
     */
    private static View row(ListView list, Predicate<Object> which) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (which.test(list.getAdapter().getItem(i))) {
                return rows.get(i);
            }
        }
        // fail throws, so the return below is never reached.
        fail("No such row");
        return null;
    }

    private static Predicate<Object> shift(int id) {
        // ShiftID unboxes for the comparison with the int id.
        return item -> ((ScheduleShiftObject) item).ShiftID == id;
    }

    /** Opens a shift from one of the Schedule hub's lists. */
    private static ShiftDetail open(Home home, int listButton, Class<? extends Activity> list, int shiftID) {
        // Opens the list behind a hub button, then clicks the row for the given shift.
        row((ListView) openList(home, listButton, list).findViewById(R.id.shiftResults), shift(shiftID)).performClick();
        ShiftDetail detail = AppHost.follow(ShiftDetail.class);
        // Trade details are empty until the shift has been loaded.
        AppHost.waitFor("the shift", () -> details(detail).length() > 0);
        return detail;
    }

    private static String details(ShiftDetail detail) {
        return text(detail, R.id.txtTradeDetails);
    }

    private static void waitForDetails(ShiftDetail detail, String start) {
        // Details change once the service answers, so tests wait on the text's start rather than
        // reading it at once.
        AppHost.waitFor("\"" + start + "\"", () -> details(detail).startsWith(start));
    }

    /** Offers the shift on screen to Ben, picked in the users dialog. */
    private static void offerToBen(ShiftDetail anna) {
        anna.findViewById(R.id.btnTradeShift).performClick();
        // Every user row must show its picture before Ben is picked.
        assertEachShowsItsPicture(rows(dialogList(R.id.lmtResults)));
        row(dialogList(R.id.lmtResults), user -> BEN.equals(((UserObject) user).UserID)).performClick();
        waitForDetails(anna, "You have offered this shift for Trade with Ben Carter.");
    }

    /** Answers the trade on screen with one of the user's shifts, picked in the shifts dialog. */
    private static void respondWith(ShiftDetail ben, int shiftID) {
        ben.findViewById(R.id.btnRespondToTrade).performClick();
        assertEachShowsItsPicture(rows(dialogList(R.id.shiftResults)));
        row(dialogList(R.id.shiftResults), shift(shiftID)).performClick();
        // The response is done once the details speak of the shift offered in return.
        waitForDetails(ben, "You offered your shift on");
    }

    private static ListView dialogList(int id) {
        // The picker opened by the last click is the latest alert dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog.findViewById(id);
    }

    @Test
    public void offerToAUserRespondWithAShiftConfirmAndTheOwnersSwap() throws Exception {
        givePictures();
        ShiftDetail anna = open(signInAsAnna(), R.id.btnMyShifts, MyShifts.class, 102);
        assertEquals("You are scheduled to work this shift.", details(anna));
        offerToBen(anna);

        // Ben sees the offer among his trade requests, under Anna's shift 102.
        ShiftDetail ben = open(switchTo("ben@solbetra.test", StubWebService.DEMO_PASSWORD_BEN), R.id.btnTradeRequests, TradeRequests.class, 102);
        waitForDetails(ben, "Anna Baker would like to trade their shift on");
        // Ben answers with his shift 201.
        respondWith(ben, 201);

        anna = open(switchTo("anna@solbetra.test", StubWebService.DEMO_PASSWORD_ANNA), R.id.btnMyShifts, MyShifts.class, 102);
        waitForDetails(anna, "Ben Carter has responded to your trade request.");
        anna.findViewById(R.id.btnAcceptTrade).performClick();
        ShiftDetail confirmed = anna;
        // Accepting closes Anna's detail screen once the service confirms.
        AppHost.waitFor("the confirmation", confirmed::isFinishing);

        // The owners swap: 102 goes to Ben and 201 to Anna, with neither shift still pending.
        assertEquals(BEN, service.shift(102).userID);
        assertEquals(ANNA, service.shift(201).userID);
        assertFalse(service.shift(102).hasPendingTrade || service.shift(201).hasPendingTrade);
    }

    @Test
    public void eachOfferIsCancelledAndAnOfferToAnyoneIsAnsweredWithAShift() throws Exception {
        givePictures();
        ShiftDetail anna = open(signInAsAnna(), R.id.btnMyShifts, MyShifts.class, 103);
        // Dropping is undone, then a named offer is undone, before offering to anyone.
        anna.findViewById(R.id.btnDropShift).performClick();
        waitForDetails(anna, "You have made this shift available for pickup.");
        anna.findViewById(R.id.btnCancelTrade).performClick();
        waitForDetails(anna, "You are scheduled to work this shift.");
        offerToBen(anna);
        anna.findViewById(R.id.btnCancelTrade).performClick();
        waitForDetails(anna, "You are scheduled to work this shift.");
        anna.findViewById(R.id.btnTradeWithAnyone).performClick();
        waitForDetails(anna, "You have offered this shift for Trade with anyone.");

        ShiftDetail ben = open(switchTo("ben@solbetra.test", StubWebService.DEMO_PASSWORD_BEN), R.id.btnOpenShifts, OpenShifts.class, 103);
        waitForDetails(ben, "This shift is available to trade.");
        respondWith(ben, 201);

        // Answering an offer to anyone leaves the trade Initiated, with 201 attached to 103 and
        // Anna named on 201.
        assertEquals("Initiated", service.shift(103).tradeStatusCode);
        assertEquals(Integer.valueOf(201), service.shift(103).tradeShiftID);
        assertEquals(ANNA, service.shift(201).tradeUserID);
    }

    @Test
    public void proposeATradeThenRejectItAndBothTradesClear() throws Exception {
        givePictures();
        // Shift 201 is Ben's, so Anna can only propose a trade for it.
        ShiftDetail anna = open(signInAsAnna(), R.id.btnWhosWorking, WhosWorking.class, 201);
        assertEquals("You may propose a trade for this shift if you are available to work it.", details(anna));
        anna.findViewById(R.id.btnProposeTrade).performClick();
        assertEachShowsItsPicture(rows(dialogList(R.id.shiftResults)));
        row(dialogList(R.id.shiftResults), shift(103)).performClick();
        // Picking her shift 103 sends the proposal and closes the screen.
        AppHost.waitFor("the proposal", anna::isFinishing);
        assertEquals(Integer.valueOf(201), service.shift(103).tradeShiftID);

        ShiftDetail ben = open(switchTo("ben@solbetra.test", StubWebService.DEMO_PASSWORD_BEN), R.id.btnMyShifts, MyShifts.class, 201);
        waitForDetails(ben, "Anna Baker wants to trade their shift on");
        ben.findViewById(R.id.btnRejectTrade).performClick();
        // Rejecting restores the plain scheduled text, and both shifts lose their pending trade.
        waitForDetails(ben, "You are scheduled to work this shift.");

        assertFalse(service.shift(103).hasPendingTrade || service.shift(201).hasPendingTrade);
    }

    @Test
    public void aDroppedShiftIsPickedUpByAnotherUser() throws Exception {
        ShiftDetail anna = open(signInAsAnna(), R.id.btnMyShifts, MyShifts.class, 102);
        anna.findViewById(R.id.btnDropShift).performClick();
        waitForDetails(anna, "You have made this shift available for pickup.");

        ShiftDetail ben = open(switchTo("ben@solbetra.test", StubWebService.DEMO_PASSWORD_BEN), R.id.btnOpenShifts, OpenShifts.class, 102);
        waitForDetails(ben, "This shift is available for pick up.");
        ben.findViewById(R.id.btnTakeShift).performClick();
        waitForDetails(ben, "You are scheduled to work this shift.");

        // Taking a dropped shift moves it to Ben and clears its pending flag.
        assertEquals(BEN, service.shift(102).userID);
        assertFalse(service.shift(102).hasPendingTrade);
    }

    @Test
    public void anUnassignedShiftIsTaken() {
        // Shift 401 has no owner, so Anna opens it from the open shifts.
        ShiftDetail anna = open(signInAsAnna(), R.id.btnOpenShifts, OpenShifts.class, 401);
        assertEquals("Shift Detail", text(anna, R.id.txtActionBarTitle));
        anna.findViewById(R.id.btnTakeShift).performClick();
        waitForDetails(anna, "You are scheduled to work this shift.");

        assertEquals(ANNA, service.shift(401).userID);
    }
}
