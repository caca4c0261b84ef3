/*
 * Checks Filter's four lists against eight hand-built shifts, seen from the user with ID 1. Each
 * shift is placed in the lists it should appear in.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScheduleShiftCollectionTest extends AppTest {

    /**
     * A shift has a pending trade exactly when tradeType is given, and its trade status is then
     * "Open".
     */
    private static ScheduleShiftObject shift(int id, Integer owner, String tradeType, Integer tradeUser) {
        ScheduleShiftObject s = new ScheduleShiftObject();
        s.ShiftID = id;
        s.UserID = owner;
        s.HasPendingTrade = tradeType != null;
        s.TradeTypeCode = tradeType;
        s.TradeStatusCode = tradeType == null ? null : "Open";
        s.TradeUserID = tradeUser;
        return s;
    }

    private static List<Integer> ids(ScheduleShiftCollection shifts) {
        List<Integer> ids = new ArrayList<>();
        for (ScheduleShiftObject s : shifts.Items) {
            ids.add(s.ShiftID);
        }
        return ids;
    }

    @Test
    public void filterSortsEachShiftIntoItsLists() {
        UserObject me = new UserObject();
        me.UserID = 1;
        // Filter compares shifts against the current user's ID, so user 1 is set before filtering.
        ATOL.setCurrentUser(me);
        ScheduleShiftCollection shifts = new ScheduleShiftCollection();
        shifts.Items = new ScheduleShiftObject[] {
                shift(1, null, null, null),       // unassigned
                shift(2, 2, "Trade", 3),          // offered to a third user
                shift(3, 1, "Pickup", null),      // the user's own, dropped
                shift(4, 2, "Pickup", null),      // another's, dropped
                shift(5, 2, "Trade", null),       // another's, offered to anyone
                shift(6, 3, "Trade", 1),          // offered to the user
                shift(7, 1, "Trade", 2),          // the user's own, offered to another
                shift(8, 1, null, null),          // the user's own
        };

        // Shifts 3, 7 and 8 are owned by user 1, whatever their trade state.
        assertEquals(List.of(3, 7, 8), ids(shifts.Filter("myshifts")));
        // Shift 1 has no owner. Shifts 4 and 5 belong to another user with no trade partner. Shift
        // 2 is left out because it is offered to user 3, and shift 3 because it is the user's own.
        assertEquals(List.of(1, 4, 5), ids(shifts.Filter("open")));
        // Shift 6 names user 1 as partner and shift 7 is the user's own trade. Shift 3 is a
        // Pickup, so it is not a trade.
        assertEquals(List.of(6, 7), ids(shifts.Filter("trades")));
        // Every shift with an owner other than user 1; unassigned shift 1 is not included.
        assertEquals(List.of(2, 4, 5, 6), ids(shifts.Filter("other")));
    }
}
