package com.solbetra;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The constructor starts with an empty array, so the filters work before any Load.
 */
class ScheduleShiftCollection implements Serializable {

    public ScheduleShiftObject []Items;

    public ScheduleShiftCollection() {
        Items = new ScheduleShiftObject[0];
    }

    /**
     * Replaces any existing items rather than appending.
     */
    public void Load(JSONArray jsonArray) throws JSONException {
        // Sized from the JSON array, so items stay in the service's order.
        Items = new ScheduleShiftObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); ++i) {
            Items[i] = new ScheduleShiftObject(jsonArray.getJSONObject(i));
        }
    }

    /**
     * The shifts one list screen shows, relative to the current user: "myshifts" the user's own,
     * "open" unassigned shifts and others' shifts offered to anyone or dropped for pickup, "trades"
     * pending trades the user owns or is the partner of, "other" the shifts of other users. An
     * unknown filter gives an empty collection.
     */
    public ScheduleShiftCollection Filter(String filter) {
        // Needs a signed-in user with a UserID. A null UserID here makes me.equals throw.
        Integer me = ATOL.getCurrentUser().UserID;
        ArrayList<ScheduleShiftObject> kept = new ArrayList<>();

        for (ScheduleShiftObject shift : Items) {
            // Integers are compared with equals, not ==. Boxed values outside -128 to 127 are
            // separate objects, so == would compare references. An unassigned shift (null UserID)
            // is never mine.
            boolean mine = me.equals(shift.UserID);
            boolean openTrade = shift.HasPendingTrade && "Open".equals(shift.TradeStatusCode);
            boolean keep;

            // A String switch throws on a null filter.
            switch (filter) {
                case "myshifts":
                    keep = mine;
                    break;
                case "open":
                    // For example, another user's Trade with no partner is kept. A Trade offered
                    // to a named third user is not. The user's own dropped shift is not either,
                    // since it is mine.
                    keep = shift.UserID == null
                            || (!mine && openTrade && shift.TradeUserID == null
                                && ("Trade".equals(shift.TradeTypeCode) || "Pickup".equals(shift.TradeTypeCode)));
                    break;
                case "trades":
                    // Pickups never appear here. A trade counts whether the user offered it or is
                    // its partner.
                    keep = shift.HasPendingTrade && "Trade".equals(shift.TradeTypeCode)
                            && (mine || me.equals(shift.TradeUserID));
                    break;
                case "other":
                    // Other users' shifts are kept even when they have pending trades. Unassigned
                    // shifts are not.
                    keep = shift.UserID != null && !mine;
                    break;
                default:
                    keep = false;
                    break;
            }

            if (keep) {
                kept.add(shift);
            }
        }

        return collectionOf(kept);
    }

    /**
     * The current user's own shifts that could be offered for the given shift: those with no
     * pending trade, other than the given shift itself.
     */
    public ScheduleShiftCollection FilterShiftsForProposal(ScheduleShiftObject requestedShift) {
        Integer me = ATOL.getCurrentUser().UserID;
        ArrayList<ScheduleShiftObject> kept = new ArrayList<>();

        for (ScheduleShiftObject shift : Items) {
            // Every shift needs a ShiftID, or the equals call throws.
            if (me.equals(shift.UserID) && !shift.HasPendingTrade && !shift.ShiftID.equals(requestedShift.ShiftID)) {
                kept.add(shift);
            }
        }

        return collectionOf(kept);
    }

    private static ScheduleShiftCollection collectionOf(ArrayList<ScheduleShiftObject> shifts) {
        ScheduleShiftCollection result = new ScheduleShiftCollection();
        // Passing a zero-length array makes toArray allocate one of the right size. The kept order
        // is the order of Items.
        result.Items = shifts.toArray(new ScheduleShiftObject[0]);
        return result;
    }
}
