/*
 * Keeps app-wide state in static fields of the Application object and mirrors most of it in
 * private files, one file per key, through writeObject and readObject. The user, shift, summary,
 * file-name and trade-type getters read from the file only while their cached field is empty, and
 * their setters write the file and then set the field. Massage sessions are tracked by
 * createMassage and endMassage as a JSON array of records plus a current-ID file. onCreate must
 * have run before any helper, because every file call goes through the context it stores. Most
 * failures are reported through HandleError rather than thrown.
 */
package com.solbetra;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.LocationCallback;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATOL extends Application {
    /**
     * Set only in onCreate and returned by getContext. Calls made before onCreate get null, and
     * their file access fails into the catch blocks.
     */
    private static Context context;
    private static ATOL instance;
    private static boolean DEBUG = true;
    private static UserObject _currentUser = null;
    private static ScheduleShiftCollection _currentShifts = null;
    private static ScheduleShiftObject _currentShift = null;
    private static ScheduleShiftObject _currentCheckedInShift = null;
    private static ShiftSummaryObject _currentShiftSummary = null;
    private static String _currentFileName = null;
    /**
     * Starts as "" rather than null; getCurrentTradeType treats both as unset and reloads from the
     * file.
     */
    private static String _currentTradeType = "";
    private static String _authToken = null;
    public static boolean bDevMode;
    public static boolean bSummaryRefresh = false;
    public static String RegistrationID = "";
    /**
     * Holds notification ids added by GcmIntentService; it stays null until the first message
     * creates the list.
     */
    public static ArrayList<Integer> notifications = null;
    public static boolean shiftFinished;
    public static String _currentMassageID = null;
    public static JSONArray _JSONMassages;
    private static ScheduleShiftObject _nextShift = null;
    private static Bitmap bmp;
    private static boolean _currentMassagePaused = false;
    public static LocationCallback mLocationCallback;



    public static double lat = 0;
    public static double lon = 0;
    public static boolean isProcessing = false;
    public static boolean canCheckBackIn = false;
    public final static String prodUrl = "https://app.shiftservice.example/WebServices//";
    public final static String devUrl = "https://dev.app.shiftservice.example/WebServices/";
     // set base server path
    public static String BaseServerPath = prodUrl ;



    @Override
    public void onCreate() {

        // context and instance are stored before super.onCreate and the Crashlytics setup, and
        // getCurrentUser below depends on that because it reads the "currentUser" file through
        // getContext. When no user is stored, the Crashlytics user fields are set to empty
        // strings. Any exception here is swallowed without a report.
        try {
            context=getApplicationContext();
            instance = this;
            super.onCreate();
            Fabric.with(this, new Crashlytics());
            if (getCurrentUser() == null) {
                Crashlytics.setString("username", "");
                Crashlytics.setUserIdentifier("");
                Crashlytics.setUserName("");
                Crashlytics.setUserEmail("");
            }
        }catch (Exception e) {

        }

    }


    /**
     * Clears the cached token and user and deletes their files, so the next getCurrentAuthToken
     * and getCurrentUser return null instead of reloading. Shift, summary and massage files are
     * left in place.
     */
    public static void Logout() {
        _authToken = null;
        _currentUser = null;
        try {
            getContext().deleteFile("Auth-Token");
            getContext().deleteFile("currentUser");
        } catch (Exception e) {
            ATOL.HandleError(e, "Logout");
        }
    }


    /**
     * A missing file leaves the field null, so every later call tries the file again until
     * setCurrentFileName stores a value.
     */
    public static String getCurrentFileName() {
        if (_currentFileName == null) {
            try {
                 _currentFileName = (String)readObject(getContext(), "currentFileName");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _currentFileName;
    }

    public static void setCurrentFileName(String fileName) {
        try {
            // writeObject reports its own failures and does not rethrow them, so the field is set
            // even when the write failed.
            writeObject(getContext(), "currentFileName", fileName);
            _currentFileName = fileName;
        } catch (Exception e) {
        ATOL.HandleError(e, "");
    }
    }

    public static Context getContext(){
        return context;
    }

    /**
     * Assigns the field both inside the try and after the catch, so the in-memory value always
     * changes even when the write fails. The other shift, user and trade-type setters below follow
     * the same pattern.
     */
    public static void setCurrentShiftSummary(ShiftSummaryObject value) {
        try {
            writeObject(getContext(), "_currentShiftSummary", value);
            _currentShiftSummary = value;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        _currentShiftSummary = value;
    }

    /**
     * Reads the file only while the field is null. A missing file or a stored null keeps the field
     * null, so the file is tried again on the next call.
     */
    public static ShiftSummaryObject getCurrentShiftSummary() {
        if (_currentShiftSummary==null) {
            try {
                _currentShiftSummary = (ShiftSummaryObject) readObject(getContext(), "_currentShiftSummary");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _currentShiftSummary;
    }

    public static void setCurrentCheckedInShift(ScheduleShiftObject value) {
        try {
            writeObject(getContext(), "_currentCheckedInShift", value);
            _currentCheckedInShift = value;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        _currentCheckedInShift = value;
    }

    public static ScheduleShiftObject getCurrentCheckedInShift() {
        if (_currentCheckedInShift==null) {
            try {
                _currentCheckedInShift = (ScheduleShiftObject) readObject(getContext(), "_currentCheckedInShift");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _currentCheckedInShift;
    }

    public static void setCurrentShift(ScheduleShiftObject value) {
        try {
            writeObject(getContext(), "_currentShift", value);
            _currentShift = value;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        _currentShift = value;
    }

    public static ScheduleShiftObject getCurrentShift() {
        if (_currentShift==null) {
            try {
                _currentShift = (ScheduleShiftObject) readObject(getContext(), "_currentShift");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _currentShift;
    }

    public static void setNextShift(ScheduleShiftObject value) {
        try {
            writeObject(getContext(), "_nextShift", value);
            _nextShift = value;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        _nextShift = value;
    }

    public static ScheduleShiftObject getNextShift() {
        if (_nextShift==null) {
            try {
                _nextShift = (ScheduleShiftObject) readObject(getContext(), "_nextShift");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _nextShift;
    }

    public static void setCurrentShifts(ScheduleShiftCollection value) {
        try {
            writeObject(getContext(), "_currentShifts", value);
            _currentShifts = value;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        _currentShifts = value;
    }

    public static ScheduleShiftCollection getCurrentShifts() {
        if (_currentShifts==null) {
            try {
                _currentShifts = (ScheduleShiftCollection) readObject(getContext(), "_currentShifts");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _currentShifts;
    }

    public static void setCurrentUser(UserObject value) {
        try {
            writeObject(getContext(), "currentUser", value);
            _currentUser = value;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        _currentUser = value;
    }

    /**
     * getInfoJson reads _currentUser directly, so error reports carry the user key only after this
     * getter or setCurrentUser has filled the cache.
     */
    public static UserObject getCurrentUser() {
        if (_currentUser==null) {
            try {
                _currentUser = (UserObject) readObject(getContext(), "currentUser");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _currentUser;
    }

    /**
     * An empty string counts as unset, so storing "" makes each call read the file again. A
     * missing file sets the field to null, which the next call also treats as unset.
     */
    public static String getCurrentTradeType() {
        if (_currentTradeType==null || _currentTradeType.isEmpty()) {
            try {
                _currentTradeType = (String) readObject(getContext(), "_currentTradeType");
            } catch (Exception e) {
                ATOL.HandleError(e, "");
            }
        }
        return _currentTradeType;
    }

    public static void setCurrentTradeType(String value) {
        try {
            writeObject(getContext(), "_currentTradeType", value);
            _currentTradeType = value;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        _currentTradeType = value;
    }

    /**
     * Only the file is written; there is no cached field, and getCurrentMassageLog reads the file
     * on each call.
     */
    public static void setCurrentMassageLog(ArrayList<MassageLog> value) {
        try {

            writeObject(getContext(), "massage_log", value);

        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }

    }

    /**
     * Not cached. Passing null serializes a null, which getCurrentMassageID reads back as null,
     * the same as when the file is missing.
     */
    public static void setCurrentMassageID(String value)  {
        try {
            writeObject(getContext(), "currentMassageID", value);
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
    }

    /**
     * Returns null for a missing file or a stored null. It returns "" only when an exception
     * escapes to this catch, because readObject already catches its own failures.
     */
    public static String getCurrentMassageID() {
        try {
            Object o = readObject(getContext(), "currentMassageID");
            return (o == null ? null : o.toString());
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        return "";
    }

    /**
     * The array is stored as its JSON text. A null array stores a null, which
     * getCurrentJSONMassages treats like a missing file.
     */
    public static void setCurrentJSONMassages(JSONArray value) {
        try {
            if (value == null) {
                writeObject(getContext(), "_JSONMassages", null);
            } else {
                writeObject(getContext(), "_JSONMassages", value.toString());
            }
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
    }

    /**
     * When nothing is stored, _JSONMassages is set to a new empty array but the method returns
     * null, so callers must handle null, as createMassage does. Text that fails to parse also
     * gives null, after a report.
     */
    public static JSONArray getCurrentJSONMassages() {
        try {
            Object o = readObject(getContext(), "_JSONMassages");
            if (o == null) {
                _JSONMassages = new JSONArray();
            } else {
                _JSONMassages = new JSONArray(o.toString());
            }
            return (o == null ? null : _JSONMassages);
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        return null;
    }

    /**
     * The key is built from the current ID, so with no current session it becomes "massage_null".
     * After createMassage, the file holds "BEGIN:" followed by the start time in epoch
     * milliseconds.
     */
    public static String getCurrentMassage() {
        try {
            Object o = readObject(getContext(), "massage_" + getCurrentMassageID());
            return (o == null ? null : o.toString());
        } catch (Exception e) {
            ATOL.HandleError(e,"");
        }
        return null;
    }

    /**
     * The new ID is stored first because the session file name at the end is read back through
     * getCurrentMassageID. If no checked-in shift is cached or stored, the ShiftID lookup throws.
     * By then the log, ID and paused flag are already written, but no record is added and no
     * session file is created.
     */
    public static void createMassage(String table, String seat) {
        try {
            Date d = new Date();
            ArrayList<MassageLog> ml = new ArrayList<>();
            ml.add(new MassageLog(d, "BEGIN"));
            setCurrentMassageLog(ml);
            UUID uuid = UUID.randomUUID();
            setCurrentMassageID(uuid.toString());
            setCurrentMassagePaused(false);

            JSONArray massages = getCurrentJSONMassages();
            if(massages == null) massages = new JSONArray();

            JSONObject jo = new JSONObject();
            jo.put("ID", uuid.toString());
            jo.put("ShiftID", ATOL.getCurrentCheckedInShift().ShiftID);
            jo.put("Table", table);
            jo.put("Seat", seat);
            // Formats the start time in the device's default time zone, with Z giving a numeric
            // offset such as +0100.
            jo.put("StartDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(d.getTime()));
            jo.put("MassageMinutes",0);
            jo.put("IsEnded",false);
            jo.put("IsUploaded",false);
            // Stores the app's versionCode as text, or "" or an error marker when it cannot be
            // read.
            jo.put("Version", getAppVersionCode());
            massages.put(jo);

            setCurrentJSONMassages(massages);

            writeObject(getContext(), "massage_" + getCurrentMassageID(), "BEGIN:" + d.getTime() );

        } catch (Exception e) {
            ATOL.HandleError(e,"");
        }
    }

    /**
     * Walks the records until one's ID equals the current ID, then sets MassageMinutes to duration
     * and IsEnded to true. If none matches, the array is written back unchanged. The current ID is
     * cleared either way, so a second call finds no match. With no stored array,
     * getCurrentJSONMassages returns null and length() throws into the catch, which leaves the ID
     * in place.
     */
    public static void endMassage(int duration) {
        try {
            JSONArray massages = getCurrentJSONMassages();

            for(int i = 0; i < massages.length(); i++) {
                JSONObject jo = (JSONObject)(massages.get(i));

                if(jo.get("ID").equals(getCurrentMassageID())) {
                    jo.put("MassageMinutes", duration);
                    jo.put("IsEnded", true);
                    break;
                }
            }


            setCurrentJSONMassages(massages);
            setCurrentMassageID(null);
        } catch (Exception e) {
            ATOL.HandleError(e,"");
        }
    }

    public static void syncMassageData() {

        // Uses the static context directly and has no catch, so a null context throws to the
        // caller.
        String[] s = context.getFilesDir().list();

        for(int i=0; i<s.length; i++){
            // The prefix "massage" matches both "massage_log" and the per-session "massage_<id>"
            // files.
            if(s[i].startsWith("massage")) {

            }
        }
   }

    public static ArrayList<MassageLog> getCurrentMassageLog() {
        ArrayList<MassageLog> ml = null;
        try {
            // The cast is unchecked, and a missing file yields null rather than an empty list.
            ml = (ArrayList<MassageLog>)readObject(getContext(), "massage_log");
        } catch (Exception e) {
            ATOL.HandleError(e,"");
        }

        return ml;
    }

    public static boolean getCurrentMassagePaused() {
        try {
            Object o = readObject(getContext(), "currentMassagePaused");
            // A missing file or a stored null reads as false, and so does any caught exception.
            return (o == null ? false : (Boolean)o);
        } catch (Exception e) {
            ATOL.HandleError(e,"");
        }

        return false;
    }

    public static void setCurrentMassagePaused(boolean value) {
        try {
            writeObject(getContext(), "currentMassagePaused", value);
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }

    }

    public static String getCurrentAuthToken() {

        // Logs only whether a token is cached, never its value.
        Log.d("PIFLI1", "getCurrentAuthToken() = " + (_authToken == null ? "null" : "<hidden>"));
        try {
            // Only a non-null file value is cached. A missing file returns null here, and the file
            // is read again on the next call.
            if (_authToken == null){
                Object o = readObject(getContext(), "Auth-Token");
                if (o == null) {
                    return null;
                } else {
                    _authToken = o.toString();
                }
            }
        } catch (Exception e) {
            _authToken = null;
            ATOL.HandleError(e, "");
        }

        return _authToken;
    }

    public static void setAuthToken(String value) {
        try {
            // The cache is set before the write, so the token stays usable for this process even
            // if the file write fails.
            _authToken = value;
            writeObject(getContext(), "Auth-Token", value);
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }

    }

    public static void HandleError(Exception e, String userMessage) {
        // Builds the context JSON and hands it, with the exception, to WebServiceHandler.LogError.
        String j = ATOL.getInfoJson(userMessage);
        WebServiceHandler.LogError(e, j);
    }

    /**
     * Returns "" if building the JSON fails, so callers always get a non-null string. The user is
     * taken from the cache, not the user file: a file that cannot be read is reported through here.
     */
    public static String getInfoJson(String userMessage) {

        try {
            JSONObject jo = new JSONObject();
            if (_currentUser != null) {
                jo.put("user_key", _currentUser.UserID);
            } else {
                jo.put("user_key", "");
            }
            jo.put("message", userMessage);
            jo.put("device_model", android.os.Build.MODEL);
            jo.put("device_SDK", android.os.Build.VERSION.SDK_INT);
            jo.put("device_version", android.os.Build.VERSION.RELEASE);

            return jo.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: versionName "1.2" and versionCode 12 with bDevMode set give "android:1.2:12 DEV". A
     * package that is not found gives "", and any other failure gives
     * "error_getting_package_name".
     */
    public static String getAppVersionName() {
        try {
            String result = "";
            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;
            String bdev = bDevMode? " DEV" : "";
            try {
                info = manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                result = "android:" +  info.versionName + ":" + info.versionCode + bdev;
            } catch (PackageManager.NameNotFoundException e) {

            }
            return result;
        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }
        return "error_getting_package_name";
    }

    /**
     * Returns versionCode as text, "" when the package is not found, and
     * "error_getting_package_name" on other failures.
     */
    public static String getAppVersionCode() {
        String result = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                result = String.valueOf(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {

            }
        } catch (Exception e) {
            ATOL.HandleError(e, "");
            result = "error_getting_package_name";
        }

        return result;

    }

    /**
     * The key is used as the file name in the app's private files directory, and MODE_PRIVATE
     * replaces any earlier contents. The value must be Serializable. All exceptions are caught and
     * reported here, so the declared IOException does not reach callers.
     */
    public static void writeObject(Context context, String key, Object object) throws IOException {
        FileOutputStream fos;

try {
    fos = context.openFileOutput(key, Context.MODE_PRIVATE);

    ObjectOutputStream oos = new ObjectOutputStream(fos);
    oos.writeObject(object);
    oos.close();

    fos.close();
}catch(Exception e){
            ATOL.HandleError(e, "");
        }
    }

    /**
     * Returns null when the file does not exist and also when opening or deserializing fails
     * (after reporting), so callers cannot tell a missing file from an unreadable one. The cast to
     * the expected type happens in the caller.
     */
    public static Object readObject(Context context, String key) throws IOException,
            ClassNotFoundException {
        Object object = null;
        try {

            File f = context.getFileStreamPath(key);

            if ((f != null) && f.exists()) {

                FileInputStream fis = context.openFileInput(key);
                ObjectInputStream ois = new ObjectInputStream(fis);
                object = ois.readObject();
                ois.close();
            }

        } catch (Exception e){
            ATOL.HandleError(e,"");
        }
        return object;

}

    /**
     * Decodes a raw resource into the shared bmp field. If decoding throws, the method returns the
     * bitmap from an earlier call, or null.
     */
    public static Bitmap getBackround(int resourceId){

        try {

            Resources res = getContext().getResources();

            // decode Input Stream
            InputStream stream = res.openRawResource(resourceId);
            bmp = BitmapFactory.decodeStream(stream);
            stream.close();

        }catch (Exception e){
            ATOL.HandleError(e,"");
        }
        return bmp;
    }



}
