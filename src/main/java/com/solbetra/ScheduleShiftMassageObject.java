package com.solbetra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * One massage of a shift as the web service returns it; field names match the JSON keys, since
 * Gson maps by field name. Keys it does not hold, such as a summary's totals, are skipped.
 */
class ScheduleShiftMassageObject implements Serializable {
    public Integer MassageID;
    public Integer ShiftID;
    public Integer TableID;
    public Integer SeatID;
    public Integer MassageMinutes;
    public Date StartDate;

    public ScheduleShiftMassageObject() {

    }

    public ScheduleShiftMassageObject(JSONObject jsonObject) {
        // Dates must carry an offset such as -0500 right after the seconds, for example
        // 2016-03-01T09:30:00-0500. Fractional seconds are not accepted.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        // The JSONObject is turned into text so Gson can parse it. Gson builds a second object,
        // whose fields are then copied into this one.
        ScheduleShiftMassageObject massage = gson.fromJson(jsonObject.toString(), ScheduleShiftMassageObject.class);

        this.MassageID = massage.MassageID;
        this.ShiftID = massage.ShiftID;
        this.TableID = massage.TableID;
        this.SeatID = massage.SeatID;
        this.MassageMinutes = massage.MassageMinutes;
        this.StartDate = massage.StartDate;
    }
}
