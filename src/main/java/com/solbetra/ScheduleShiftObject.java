/*
 * Holds one scheduled shift, including its location, pay rate, trade state and check-in state, as
 * public fields that are serializable. The JSONObject constructor turns the object back into text
 * and lets Gson fill a temporary instance by matching JSON keys to field names exactly. It then
 * copies every field onto this object. Keys with no matching field are ignored. A missing key
 * leaves a wrapper field null, but it leaves the two primitive fields, LocationID and HourlyRate,
 * at 0.
 */
package com.solbetra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

class ScheduleShiftObject implements Serializable {
    public Integer ShiftID;
    public Integer UserID;
    public String UserFirstName;
    public String UserLastName;
    /**
     * A primitive int, so this reads 0 rather than null when the JSON has no LocationID key.
     */
    public int LocationID;
    public String LocationCode;
    public String LocationName;
    public String DayOfWeek;
    public Date ShiftStart;
    public Date ShiftEnd;
    public String ShiftTypeName;
    public String ShiftTypeDescription;
    /**
     * A primitive float, so this is 0 when absent. ShiftSummary multiplies session minutes by this
     * value to get amounts.
     */
    public float HourlyRate;
    public Boolean HasPendingTrade;
    public Boolean TradeYouOffered;
    public String TradeTypeCode;
    public String TradeStatusCode;
    public Integer TradeUserID;
    public Integer TradeShiftID;
    public Integer TradeOriginatorUserID;
    public Integer TradeOriginatorShiftID;
    public String PublicNotes;
    public String ShiftCategory;
    public Boolean CheckedIn;
    public Boolean CheckedOut;
    public Boolean HasCurrentMassage;
    public Integer CurrentMassageID;
    public Date CurrentMassageStartDate;
    public Integer CurrentMassageMinutes;
    public String LocationPayTypeCode;
    public String ProfileImageURL;

    public ScheduleShiftObject() {

    }

    public ScheduleShiftObject(JSONObject jsonObject) {

        GsonBuilder builder = new GsonBuilder();
        // Gson parses every Date field with this pattern: ShiftStart, ShiftEnd and
        // CurrentMassageStartDate. The Z letter expects a numeric offset such as -0500 after the
        // seconds.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Gson gson = builder.create();
        // org.json and Gson do not share a tree type, so the object goes through its string form.
        // Malformed values make Gson throw, and nothing here catches that.
        ScheduleShiftObject gsonscheduleShiftObject = gson.fromJson(jsonObject.toString(), ScheduleShiftObject.class);

        // A constructor cannot replace this, so each parsed field is copied by hand. A field added
        // to the class must also be added to this list, or it keeps its default value.
        this.ShiftID = gsonscheduleShiftObject.ShiftID;
        this.UserID = gsonscheduleShiftObject.UserID;
        this.UserFirstName = gsonscheduleShiftObject.UserFirstName;
        this.UserLastName = gsonscheduleShiftObject.UserLastName;
        this.LocationID = gsonscheduleShiftObject.LocationID;
        this.LocationCode = gsonscheduleShiftObject.LocationCode;
        this.LocationName = gsonscheduleShiftObject.LocationName;
        this.DayOfWeek = gsonscheduleShiftObject.DayOfWeek;
        this.ShiftStart = gsonscheduleShiftObject.ShiftStart;
        this.ShiftEnd = gsonscheduleShiftObject.ShiftEnd;
        this.ShiftTypeName = gsonscheduleShiftObject.ShiftTypeName;
        this.ShiftTypeDescription = gsonscheduleShiftObject.ShiftTypeDescription;
        this.HourlyRate = gsonscheduleShiftObject.HourlyRate;
        this.HasPendingTrade = gsonscheduleShiftObject.HasPendingTrade;
        this.TradeYouOffered = gsonscheduleShiftObject.TradeYouOffered;
        this.TradeTypeCode = gsonscheduleShiftObject.TradeTypeCode;
        this.TradeStatusCode = gsonscheduleShiftObject.TradeStatusCode;
        this.TradeUserID = gsonscheduleShiftObject.TradeUserID;
        this.TradeShiftID = gsonscheduleShiftObject.TradeShiftID;
        this.TradeOriginatorUserID = gsonscheduleShiftObject.TradeOriginatorUserID;
        this.TradeOriginatorShiftID = gsonscheduleShiftObject.TradeOriginatorShiftID;
        this.PublicNotes = gsonscheduleShiftObject.PublicNotes;
        this.ShiftCategory = gsonscheduleShiftObject.ShiftCategory;
        this.CheckedIn = gsonscheduleShiftObject.CheckedIn;
        this.CheckedOut = gsonscheduleShiftObject.CheckedOut;
        this.HasCurrentMassage = gsonscheduleShiftObject.HasCurrentMassage;
        this.CurrentMassageID = gsonscheduleShiftObject.CurrentMassageID;
        this.CurrentMassageStartDate = gsonscheduleShiftObject.CurrentMassageStartDate;
        this.CurrentMassageMinutes = gsonscheduleShiftObject.CurrentMassageMinutes;
        this.LocationPayTypeCode = gsonscheduleShiftObject.LocationPayTypeCode;
        this.ProfileImageURL = gsonscheduleShiftObject.ProfileImageURL;

    }
}
