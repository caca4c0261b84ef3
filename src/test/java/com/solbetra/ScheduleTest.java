/*
 * Opens each schedule list as Anna through Home and the hub, then checks the rows built from the
 * stub service's demo data. Where rows can be tapped, it checks which shift is remembered. Profile
 * pictures are served in most tests, so each row's picture must arrive after the row is built. A
 * final test opens News from Home.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.solbetra.host.AppHost;

import java.util.List;

import org.junit.Test;

public class ScheduleTest extends AppTest {

    /** Signs in as Anna and opens one list through Home's Schedule button and the hub's button. */
    private <T extends Activity> T openList(int button, Class<T> screen) {
        // Each test signs in afresh, since every test starts with a new service and cleared app
        // state.
        return openList(signInAsAnna(), button, screen);
    }

    private static List<View> rows(Activity list) {
        // All four list screens show their rows in a list with the same id.
        return rows((ListView) list.findViewById(R.id.shiftResults));
    }

    @Test
    public void myShiftsListsTheUsersShiftsAndOpensOne() {
        givePictures();
        List<View> rows = rows(openList(R.id.btnMyShifts, MyShifts.class));

        // Three rows, the number of Anna's shifts in the demo data.
        assertEquals(3, rows.size());
        assertEachShowsItsPicture(rows);
        assertEquals("Scheduled to Work", text(rows.get(0), R.id.txtStatus));
        assertEquals("Downtown Spa", text(rows.get(0), R.id.txtLocation));

        rows.get(1).performClick();
        // Tapping a row stores its shift in ATOL before ShiftDetail is started.
        assertEquals(Integer.valueOf(102), ATOL.getCurrentShift().ShiftID);
        assertEquals(ShiftDetail.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void openShiftsListsUnassignedAndDroppedShifts() {
        givePictures();
        List<View> rows = rows(openList(R.id.btnOpenShifts, OpenShifts.class));

        assertEquals(2, rows.size());
        // The first row is an unassigned shift, so its name is hidden.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.txtName).getVisibility());
        assertEquals("Open for Pickup", text(rows.get(0), R.id.txtStatus));
        assertEquals("Ben Carter", text(rows.get(1), R.id.txtName));
        assertEquals("Open for Pickup", text(rows.get(1), R.id.txtStatus));
        // Only the second row has an owner, so only its picture is checked.
        assertEachShowsItsPicture(rows.subList(1, 2));
    }

    @Test
    public void tradeRequestsListsTradesOfferedToTheUser() {
        givePictures();
        List<View> rows = rows(openList(R.id.btnTradeRequests, TradeRequests.class));

        assertEquals(2, rows.size());
        assertEachShowsItsPicture(rows);
        assertEquals("Ben Carter", text(rows.get(0), R.id.txtName));
        assertEquals("Offerered to you", text(rows.get(0), R.id.txtStatus));
        assertEquals("Cara Diaz", text(rows.get(1), R.id.txtName));

        rows.get(1).performClick();
        // The tapped trade request becomes the current shift, here shift 302.
        assertEquals(Integer.valueOf(302), ATOL.getCurrentShift().ShiftID);
    }

    @Test
    public void whosWorkingListsTheOtherUsersShiftsAndItsBackClosesIt() {
        givePictures();
        WhosWorking screen = openList(R.id.btnWhosWorking, WhosWorking.class);
        List<View> rows = rows(screen);
        assertEachShowsItsPicture(rows);

        assertEquals("Who's Working", text(screen, R.id.txtActionBarTitle));
        // Five rows, the shifts of the other users in the demo data.
        assertEquals(5, rows.size());
        assertEquals("Cara Diaz", text(rows.get(0), R.id.txtName));
        assertEquals("Ben Carter", text(rows.get(1), R.id.txtName));

        // The toolbar's home item closes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newsOpensWithItsToolbarAndAnEmptyList() {
        signInAsAnna().findViewById(R.id.ibNews).performClick();
        News news = AppHost.follow(News.class);

        assertEquals("News", text(news, R.id.txtActionBarTitle));
        // News shows no items, so its list has a count of zero.
        assertEquals(0, ((ListView) news.findViewById(R.id.newsResults)).getCount());
    }
}
