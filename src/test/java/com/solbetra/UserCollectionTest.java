package com.solbetra;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Who a shift may be offered to, and which of the user's shifts may be offered for one. */
public class UserCollectionTest extends AppTest {

    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * The times count hours from the epoch; only how they overlap matters.
     */
    private static ScheduleShiftObject shift(int id, Integer owner, long startHour, long endHour) {
        ScheduleShiftObject s = new ScheduleShiftObject();
        s.ShiftID = id;
        s.UserID = owner;
        s.ShiftStart = new Date(startHour * HOUR);
        s.ShiftEnd = new Date(endHour * HOUR);
        s.HasPendingTrade = false;
        return s;
    }

    private static UserObject user(int id) {
        UserObject u = new UserObject();
        u.UserID = id;
        return u;
    }

    @Test
    public void theOverlapRuleChoosesWhoIsOfferedTheShiftAndOnlyFreeOwnShiftsAreProposed() {
        // User 1 owns the requested shift.
        ATOL.setCurrentUser(user(1));
        ScheduleShiftObject requested = shift(10, 1, 10, 14);
        ScheduleShiftObject traded = shift(11, 1, 30, 34);
        traded.HasPendingTrade = true;
        ScheduleShiftCollection shifts = new ScheduleShiftCollection();
        shifts.Items = new ScheduleShiftObject[] {
                requested, traded, shift(12, 1, 50, 54),
                shift(20, 2, 9, 15),                        // the whole shift inside one of theirs
                shift(30, 3, 14, 18),                       // only touches its end
                shift(40, 4, 8, 11), shift(41, 4, 13, 16),  // start inside one, end inside another
                shift(50, 5, 11, 12),                       // inside the shift: neither end is in theirs
                shift(70, 6, 10, 14),                       // the very same times
                shift(60, null, 10, 14),
        };
        UserCollection users = new UserCollection();
        users.Items = new UserObject[] {user(1), user(2), user(3), user(4), user(5), user(6)};

        List<Integer> offeredTo = new ArrayList<>();
        for (UserObject u : users.FilterUsersForShift(requested, shifts).Items) {
            offeredTo.add(u.UserID);
        }
        // Users 2, 4 and 6 have a shift holding 10 or 14 inside it and are left out, as is the
        // owner. User 3's shift only starts at 14 and user 5's lies wholly inside 10–14, so both
        // stay. The shift without an owner names nobody.
        assertEquals(List.of(3, 5), offeredTo);

        // Of user 1's shifts, 10 is the requested one and 11 has a pending trade, which leaves
        // only 12.
        ScheduleShiftCollection proposals = shifts.FilterShiftsForProposal(requested);
        assertEquals(1, proposals.Items.length);
        assertEquals(Integer.valueOf(12), proposals.Items[0].ShiftID);
    }
}
