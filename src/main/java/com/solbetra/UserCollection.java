/*
 * An array of users that Load replaces from JSON and Add extends by copying into a larger array.
 * FilterUsersForShift builds a new collection without touching this one. It makes one pass to
 * count the matches and a second pass with the same tests to fill an array of exactly that size.
 */
package com.solbetra;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

class UserCollection implements Serializable {

    public UserObject []Items;

    public UserCollection() {
        // Starts empty rather than null, so length checks and Add work before any Load.
        Items = new UserObject[0];
    }

    public void Load(JSONArray jsonArray) throws JSONException {
        // Replaces the existing array rather than appending to it. If a JSONException is thrown
        // partway through, the remaining slots stay null.
        Items = new UserObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); ++i) {
            Items[i] = new UserObject(jsonArray.getJSONObject(i));
        }
    }

    /**
     * Returns users other than the current user whose shifts overlap the requested shift fewer
     * than twice. Each matching shift scores one for a start inside and one for an end inside, and
     * two for an exact match; a requested shift fully inside one of theirs, or the very same
     * times, scores 2 and excludes them, while a shift touching only at one boundary scores 0.
     */
    public UserCollection FilterUsersForShift(ScheduleShiftObject requestedShift, ScheduleShiftCollection userSheduleShiftCollection)
    {
        int iOverlaps = 0;
        int x = 0;
        int iLength = 0;

        // first pass counts how many elements the result needs
        for (int i = 0; i < Items.length; ++i) {

            if (Items[i].UserID.equals(ATOL.getCurrentUser().UserID) == false)
            {
                iOverlaps = 0;
                for (int xx = 0; xx < userSheduleShiftCollection.Items.length; ++xx) {
                    // Shifts with no assigned user belong to nobody and cannot block anyone.
                    if (userSheduleShiftCollection.Items[xx].UserID == null)
                    {
                        continue;
                    }
                    else if (userSheduleShiftCollection.Items[xx].UserID.equals(Items[i].UserID))
                    {
                        ScheduleShiftObject thisSchedule = userSheduleShiftCollection.Items[xx];

                        // Scores add up across all of a user's shifts. For a requested shift from
                        // 10 to 12, a user working 9–11 and 11–13 scores 1 + 1 = 2 and is
                        // excluded. A user whose only shift is 10:30–11:30, inside the request,
                        // scores 0 and is kept.
                        if (requestedShift.ShiftStart.getTime() > thisSchedule.ShiftStart.getTime() && requestedShift.ShiftStart.getTime() < thisSchedule.ShiftEnd.getTime())
                        {
                            iOverlaps++;
                        }
                        if (requestedShift.ShiftEnd.getTime() > thisSchedule.ShiftStart.getTime() && requestedShift.ShiftEnd.getTime() < thisSchedule.ShiftEnd.getTime())
                        {
                            iOverlaps++;
                        }
                        if (requestedShift.ShiftStart.getTime() == thisSchedule.ShiftStart.getTime() && requestedShift.ShiftEnd.getTime() == thisSchedule.ShiftEnd.getTime())
                        {
                            iOverlaps += 2;
                        }
                    }
                }
                if (iOverlaps < 2)
                {
                    iLength = iLength + 1;
                }
            }
        }

        // The second pass must repeat the first pass's tests exactly. If the two disagree, x
        // either runs past iLength or leaves null slots at the end.
        UserCollection oNewUsers = new UserCollection();
        oNewUsers.Items = new UserObject[iLength];

        for (int i = 0; i < Items.length; ++i) {

            if (Items[i].UserID.equals(ATOL.getCurrentUser().UserID) == false)
            {
                iOverlaps = 0;
                for (int xx = 0; xx < userSheduleShiftCollection.Items.length; ++xx) {
                    if (userSheduleShiftCollection.Items[xx].UserID == null)
                    {
                        continue;
                    }
                    else if (userSheduleShiftCollection.Items[xx].UserID.equals(Items[i].UserID))
                    {
                        ScheduleShiftObject thisSchedule = userSheduleShiftCollection.Items[xx];

                        if (requestedShift.ShiftStart.getTime() > thisSchedule.ShiftStart.getTime() && requestedShift.ShiftStart.getTime() < thisSchedule.ShiftEnd.getTime())
                        {
                            iOverlaps++;
                        }
                        if (requestedShift.ShiftEnd.getTime() > thisSchedule.ShiftStart.getTime() && requestedShift.ShiftEnd.getTime() < thisSchedule.ShiftEnd.getTime())
                        {
                            iOverlaps++;
                        }
                        if (requestedShift.ShiftStart.getTime() == thisSchedule.ShiftStart.getTime() && requestedShift.ShiftEnd.getTime() == thisSchedule.ShiftEnd.getTime())
                        {
                            iOverlaps += 2;
                        }
                    }
                }
                if (iOverlaps < 2)
                {
                    oNewUsers.Items[x] = Items[i];
                    x++;
                }
            }
        }

        return oNewUsers;
    }

    public void Add(UserCollection addedUsers) {
        // A null argument leaves the collection unchanged.
        if (addedUsers == null)
        {
            return;
        }
        UserObject [] newUserObjects = Items;
        // Builds a new array holding the old items followed by the added ones. The user objects
        // themselves are shared, not duplicated.
        Items = new UserObject[newUserObjects.length + addedUsers.Items.length];

        for (int i = 0; i < newUserObjects.length; ++i)
        {
            Items[i] = newUserObjects[i];
        }

        for (int i = 0; i < addedUsers.Items.length; ++i)
        {
            Items[newUserObjects.length + i] = addedUsers.Items[i];
        }
    }
}
