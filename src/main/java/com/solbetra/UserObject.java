/*
 * Holds a user's profile fields and can build itself from a JSON object by parsing it with Gson.
 * The JSON constructor parses into a temporary instance and copies only first name, last name,
 * user ID and profile image URL, so the other fields keep their defaults.
 */
package com.solbetra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

class UserObject implements Serializable
{
    public String FirstName;
    public Integer UserID;
    public String TimeZoneName;
    public String TimeZoneCode;
    public String ProfileImageURL;
    public String Username;
    public String EmailAddress;
    public String LastName;
    public UUID UserGuid;
    public Date CreateDate;
    public Date UpdateDate;
    public UserObject()
    {
        super();
    }
    public UserObject(JSONObject jsonResult)
    {
        // Date fields in the JSON must match this pattern, or the Gson parse throws.
        Gson gson = new GsonBuilder()
                .setDateFormat("EEE, dd MMM yyyy HH:mm:ss z")
                .create();
        UserObject uo = gson.fromJson(jsonResult.toString(), UserObject.class);
        FirstName = uo.FirstName;
        LastName = uo.LastName;
        UserID = uo.UserID;
        ProfileImageURL = uo.ProfileImageURL;
    }
}
