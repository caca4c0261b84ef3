/*
 * Every request under /WebServices/ goes through one synchronized handler, which routes by path: a
 * GET under ProfileImages/ returns stored image bytes, SaveProfileImage.ashx cuts the file out of
 * a multipart body, and each UserMethods.aspx/ name is dispatched by call(), which needs a token
 * from AuthenticateUser for every method except AuthenticateUser, CheckAuthToken and LogError.
 * Unknown paths answer 404 and JSON or runtime errors answer 500. Users, shifts, tokens, massages
 * and images live in maps that the handler shares with the synchronized accessors under the same
 * lock, so a test can read or change them while the app runs. A shift trade stays Open until
 * RespondToShiftTrade marks both shifts Initiated; then ConfirmShiftTrade swaps their owners, or
 * CancelShiftTrade clears them. A test calls start(), points the app at basePath(), and calls
 * stop() when it is done.
 */
package com.solbetra.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for SolbeTra's .NET web service, which can't be had here. It answers every method the
 * app posts to (UserMethods.aspx/...: JSON in, {"d": "<json text>"} out, the Auth-Token header both
 * ways), SaveProfileImage.ashx and a GET for the saved images, from its own state in memory, on
 * 127.0.0.1 with a free port. The demo data is made relative to the time it starts.
 */
public class StubWebService {
    public static final String DEMO_PASSWORD_ANNA = "massage-anna";
    public static final String DEMO_PASSWORD_BEN = "massage-ben";
    public static final String DEMO_PASSWORD_CARA = "massage-cara";

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final HttpServer server;
    private final Map<Integer, Location> locations = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Shift> shifts = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, StoredMassage> massages = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextMassageID = 1;

    /** What LogError received, newest last. */
    public final List<JSONObject> errors = new ArrayList<>();
    /** The device registration ID each user's device last sent, by UserID. */
    public final Map<Integer, String> deviceRegistrations = new HashMap<>();

    public static class Location {
        int id;
        String code;
        String name;
        String payTypeCode;
    }

    public static class User {
        public int id;
        UUID guid = UUID.randomUUID();
        public String firstName;
        public String lastName;
        public String email;
        String password;
        String timeZoneName = "America/New_York";
        Date createDate;
        String profileImageURL = "";
        int locationID;
        String statusCode = "Hired";
    }

    public static class Shift {
        public int id;
        public Integer userID;
        int locationID;
        public Date start;
        public Date end;
        String typeName = "Chair";
        String typeDescription = "Chair Massage";
        float hourlyRate = 0.5f;
        String publicNotes = "";
        String category = "Regular";
        public boolean checkedIn;
        public boolean checkedOut;
        public boolean hasPendingTrade;
        public String tradeTypeCode;
        public String tradeStatusCode;
        public Integer tradeUserID;
        public Integer tradeShiftID;
        public Integer tradeOriginatorUserID;
        public Integer tradeOriginatorShiftID;

        void clearTrade() {
            hasPendingTrade = false;
            tradeTypeCode = null;
            tradeStatusCode = null;
            tradeUserID = null;
            tradeShiftID = null;
            tradeOriginatorUserID = null;
            tradeOriginatorShiftID = null;
        }

        void openTrade(String type, String status, Integer toUser, Integer toShift, int originatorUser, int originatorShift) {
            hasPendingTrade = true;
            tradeTypeCode = type;
            tradeStatusCode = status;
            tradeUserID = toUser;
            tradeShiftID = toShift;
            tradeOriginatorUserID = originatorUser;
            tradeOriginatorShiftID = originatorShift;
        }
    }

    public static class StoredMassage {
        public String id;
        public int shiftID;
        public int userID;
        Integer tableID;
        Integer seatID;
        Date startDate;
        public int minutes;
        public boolean ended;
        boolean paused;
    }

    private StubWebService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/WebServices/", this::handle);
        makeDemoData(System.currentTimeMillis());
    }

    /** Starts a new service with fresh demo data on a free port of 127.0.0.1. */
    public static StubWebService start() throws IOException {
        StubWebService service = new StubWebService();
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for ATOL.BaseServerPath. */
    public String basePath() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/WebServices/";
    }

    public synchronized User user(String email) {
        for (User u : users.values()) {
            if (u.email.equals(email)) {
                return u;
            }
        }
        return null;
    }

    /** Gives every user a picture of their own, as if each had uploaded one from their phone. */
    public synchronized void givePictures(byte[] image) {
        for (User u : users.values()) {
            images.put(u.id + ".png", image);
            u.profileImageURL = basePath() + "ProfileImages/" + u.id + ".png";
        }
    }

    public synchronized Shift shift(int id) {
        return shifts.get(id);
    }

    public synchronized List<StoredMassage> massages() {
        return new ArrayList<>(massages.values());
    }

    /** True while the token signs a user in. */
    public synchronized boolean isSignedIn(String token) {
        return token != null && tokens.containsKey(token);
    }

    //region Demo data
    private void makeDemoData(long now) {
        Location location = new Location();
        location.id = 1;
        location.code = "DT";
        location.name = "Downtown Spa";
        location.payTypeCode = "MassageLogged";
        locations.put(location.id, location);

        User anna = addUser(1, "Anna", "Baker", "anna@solbetra.test", DEMO_PASSWORD_ANNA, now);
        User ben = addUser(2, "Ben", "Carter", "ben@solbetra.test", DEMO_PASSWORD_BEN, now);
        User cara = addUser(3, "Cara", "Diaz", "cara@solbetra.test", DEMO_PASSWORD_CARA, now);

        long minute = now - now % MINUTE;
        // Anna's first shift opens for check-in at once: it starts in five minutes.
        addShift(101, anna.id, minute + 5 * MINUTE, 4);
        addShift(102, anna.id, minute + DAY, 6);
        addShift(103, anna.id, minute + 2 * DAY, 6);
        addShift(201, ben.id, minute + DAY + 2 * HOUR, 6);
        Shift benOffered = addShift(202, ben.id, minute + 3 * DAY, 6);
        addShift(301, cara.id, minute + DAY, 6);
        Shift caraOffered = addShift(302, cara.id, minute + 4 * DAY, 6);
        addShift(401, null, minute + 2 * DAY + 3 * HOUR, 5);
        Shift benDropped = addShift(203, ben.id, minute + 5 * DAY, 6);

        benOffered.openTrade("Trade", "Open", anna.id, null, ben.id, benOffered.id);
        caraOffered.openTrade("Trade", "Open", anna.id, null, cara.id, caraOffered.id);
        benDropped.openTrade("Pickup", "Open", null, null, ben.id, benDropped.id);
    }

    private User addUser(int id, String first, String last, String email, String password, long now) {
        User u = new User();
        u.id = id;
        u.firstName = first;
        u.lastName = last;
        u.email = email;
        u.password = password;
        u.createDate = new Date(now - 90 * DAY);
        u.locationID = 1;
        users.put(id, u);
        return u;
    }

    private Shift addShift(int id, Integer userID, long start, int hours) {
        Shift s = new Shift();
        s.id = id;
        s.userID = userID;
        s.locationID = 1;
        s.start = new Date(start);
        s.end = new Date(start + hours * HOUR);
        shifts.put(id, s);
        return s;
    }
    //endregion

    //region HTTP
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/WebServices/".length());
            String token = exchange.getRequestHeaders().getFirst("Auth-Token");
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject answer;

            if (path.startsWith("ProfileImages/") && exchange.getRequestMethod().equals("GET")) {
                byte[] image = images.get(path.substring("ProfileImages/".length()));
                send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
                return;
            } else if (path.equals("SaveProfileImage.ashx")) {
                answer = saveProfileImage(users.get(tokens.get(token)), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.startsWith("UserMethods.aspx/")) {
                JSONObject params = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
                answer = call(path.substring("UserMethods.aspx/".length()), token, params);
                if (answer != null) {
                    // AuthenticateUser hands its new token back in the header only.
                    if (answer.has("token")) {
                        token = (String) answer.remove("token");
                    }
                    answer = new JSONObject().put("d", answer.toString());
                }
            } else {
                answer = null;
            }

            if (answer == null) {
                send(exchange, 404, "text/plain", ("No such method: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Every answer carries the caller's token back while it is valid; after LogOut it is not.
            if (isSignedIn(token)) {
                exchange.getResponseHeaders().set("Auth-Token", token);
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
    //endregion

    //region Methods
    private JSONObject call(String method, String token, JSONObject p) throws JSONException {
        User caller = users.get(tokens.get(token));
        switch (method) {
            case "AuthenticateUser":
                return authenticate(p.getString("emailAddress"), p.getString("password"));
            case "CheckAuthToken":
                return caller == null ? failure() : success().put("data", userJson(caller));
            case "LogError":
                errors.add(new JSONObject(p.toString()).put("userID", caller == null ? JSONObject.NULL : caller.id));
                return success();
            default:
                break;
        }

        if (caller == null) {
            return failure();
        }

        switch (method) {
            case "LogOut":
                tokens.remove(token);
                return success();
            case "GetScheduleShiftsForLMT":
                return scheduleShifts(caller, p.getString("startDate"), p.getString("endDate"));
            case "GetNextScheduleShiftsForLMT":
                return nextShifts(caller, p.getInt("qtyToReturn"));
            case "SearchUsers":
                return searchUsers(p.getJSONObject("search"));
            case "UpdateDeviceRegistrationID":
                deviceRegistrations.put(caller.id, p.getString("deviceRegistrationID"));
                return success();
            case "OfferShiftTrade":
                return offerShiftTrade(caller, p.getInt("shiftID"), p.getString("tradeTypeCode"), optInt(p, "toUserID"), optInt(p, "toShiftID"));
            case "RespondToShiftTrade":
                return respondToShiftTrade(caller, optInt(p, "shiftID"), optInt(p, "toShiftID"));
            case "ConfirmShiftTrade":
                return confirmShiftTrade(caller, p.getInt("shiftID"));
            case "CancelShiftTrade":
                return cancelShiftTrade(p.getInt("shiftID"));
            case "TakeOpenShift":
                return takeOpenShift(caller, p.getInt("shiftID"));
            case "CheckIntoShift":
            case "CheckIntoShiftOffline":
                return checkIn(caller, p.getInt("shiftID"));
            case "CheckOutOfShift":
                return checkOut(caller, p.getInt("shiftID"));
            case "CheckOutOfShiftOfflineWithMinutes": {
                JSONArray stored = storeMassages(caller, p.getInt("shiftID"), p.getString("jsonData"));
                JSONObject answer = checkOut(caller, p.getInt("shiftID"));
                return answer.getBoolean("success") ? answer.put("massages", stored) : answer;
            }
            case "UpdateShiftMassagesOffline":
                return success().put("massages", storeMassages(caller, p.getInt("shiftID"), p.getString("jsonData")));
            case "GetShiftMassageSummary":
                return massageSummary(caller, p.getInt("shiftID"));
            case "MassageStart":
                return massageStart(caller, p);
            case "MassagePause":
            case "MassageResume":
            case "MassageAddMinutes":
            case "MassageFinish":
                return changeMassage(caller, method, p);
            default:
                return null;
        }
    }

    private JSONObject authenticate(String email, String password) throws JSONException {
        User user = user(email);
        if (user == null || !user.password.equals(password)) {
            return failure();
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        return success().put("data", userJson(user)).put("token", token);
    }

    private JSONObject scheduleShifts(User caller, String startDate, String endDate) throws JSONException {
        SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy", Locale.US);
        Date from;
        Date to;
        try {
            from = df.parse(startDate);
            to = new Date(df.parse(endDate).getTime() + DAY);
        } catch (ParseException e) {
            return failure();
        }

        JSONArray data = new JSONArray();
        for (Shift s : sortedShifts()) {
            if (s.locationID == caller.locationID && !s.start.before(from) && s.start.before(to)) {
                data.put(shiftJson(s, caller));
            }
        }
        return success().put("data", data);
    }

    private JSONObject nextShifts(User caller, int quantity) throws JSONException {
        Date now = new Date();
        JSONArray data = new JSONArray();
        for (Shift s : sortedShifts()) {
            if (data.length() < quantity && Integer.valueOf(caller.id).equals(s.userID) && s.end.after(now)) {
                data.put(shiftJson(s, caller));
            }
        }
        return success().put("data", data);
    }

    private List<Shift> sortedShifts() {
        List<Shift> sorted = new ArrayList<>(shifts.values());
        sorted.sort((a, b) -> a.start.compareTo(b.start));
        return sorted;
    }

    private JSONObject searchUsers(JSONObject search) throws JSONException {
        JSONArray data = new JSONArray();
        for (User u : users.values()) {
            if (u.locationID == search.getInt("LocationID") && u.statusCode.equals(search.getString("StatusCode"))) {
                data.put(userJson(u));
            }
        }
        return success().put("data", data);
    }

    private JSONObject offerShiftTrade(User caller, int shiftID, String type, Integer toUserID, Integer toShiftID) {
        Shift s = shifts.get(shiftID);
        Shift t = toShiftID == null ? null : shifts.get(toShiftID);
        if (s == null || !Integer.valueOf(caller.id).equals(s.userID) || s.hasPendingTrade || (toShiftID != null && t == null)) {
            return failure();
        }

        s.openTrade(type, "Open", toUserID, toShiftID, caller.id, s.id);
        if (t != null) {
            t.openTrade("Trade", "Open", caller.id, s.id, caller.id, s.id);
        }
        return success();
    }

    private JSONObject respondToShiftTrade(User caller, Integer shiftID, Integer toShiftID) {
        Shift s = shiftID == null ? null : shifts.get(shiftID);
        if (s == null || !s.hasPendingTrade || !"Open".equals(s.tradeStatusCode)) {
            return failure();
        }

        if ("Pickup".equals(s.tradeTypeCode)) {
            s.userID = caller.id;
            s.clearTrade();
            return success();
        }

        Shift x = toShiftID == null ? null : shifts.get(toShiftID);
        if (x == null || !Integer.valueOf(caller.id).equals(x.userID)) {
            return failure();
        }
        s.openTrade("Trade", "Initiated", caller.id, x.id, s.tradeOriginatorUserID, s.tradeOriginatorShiftID);
        x.openTrade("Trade", "Initiated", s.userID, s.id, s.tradeOriginatorUserID, s.tradeOriginatorShiftID);
        return success();
    }

    private JSONObject confirmShiftTrade(User caller, int shiftID) {
        Shift s = shifts.get(shiftID);
        Shift t = s == null || s.tradeShiftID == null ? null : shifts.get(s.tradeShiftID);
        if (t == null || !Integer.valueOf(caller.id).equals(s.userID) || !"Initiated".equals(s.tradeStatusCode)) {
            return failure();
        }

        Integer owner = s.userID;
        s.userID = t.userID;
        t.userID = owner;
        s.clearTrade();
        t.clearTrade();
        return success();
    }

    private JSONObject cancelShiftTrade(int shiftID) {
        Shift s = shifts.get(shiftID);
        if (s == null) {
            return failure();
        }
        Shift partner = s.tradeShiftID == null ? null : shifts.get(s.tradeShiftID);
        if (partner != null) {
            partner.clearTrade();
        }
        s.clearTrade();
        return success();
    }

    private JSONObject takeOpenShift(User caller, int shiftID) {
        Shift s = shifts.get(shiftID);
        if (s == null || s.userID != null) {
            return failure();
        }
        s.userID = caller.id;
        return success();
    }

    private JSONObject checkIn(User caller, int shiftID) {
        Shift s = shifts.get(shiftID);
        if (s == null || !Integer.valueOf(caller.id).equals(s.userID)) {
            return failure();
        }
        s.checkedIn = true;
        s.checkedOut = false;
        return success();
    }

    private JSONObject checkOut(User caller, int shiftID) {
        Shift s = shifts.get(shiftID);
        if (s == null || !Integer.valueOf(caller.id).equals(s.userID) || !s.checkedIn) {
            return failure();
        }
        s.checkedOut = true;
        return success();
    }

    /** Stores each massage by its ID once, and answers the IDs it now holds of those sent. */
    private JSONArray storeMassages(User caller, int shiftID, String jsonData) throws JSONException {
        JSONArray sent = new JSONObject(jsonData).optJSONArray("massages");
        JSONArray stored = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject m = sent.getJSONObject(i);
            String id = m.getString("ID");
            if (!massages.containsKey(id)) {
                StoredMassage massage = new StoredMassage();
                massage.id = id;
                massage.shiftID = m.optInt("ShiftID", shiftID);
                massage.userID = caller.id;
                massage.minutes = m.getInt("MassageMinutes");
                massage.ended = m.getBoolean("IsEnded");
                massages.put(id, massage);
            }
            stored.put(id);
        }
        return stored;
    }

    private JSONObject massageSummary(User caller, int shiftID) throws JSONException {
        Shift shift = shifts.get(shiftID);
        if (shift == null) {
            return failure();
        }

        Calendar week = Calendar.getInstance();
        week.setTime(shift.start);
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        week.set(Calendar.HOUR_OF_DAY, 0);
        week.set(Calendar.MINUTE, 0);
        week.set(Calendar.SECOND, 0);
        week.set(Calendar.MILLISECOND, 0);
        Date weekStart = week.getTime();
        week.add(Calendar.DATE, 7);
        Date weekEnd = week.getTime();

        int shiftCount = 0, shiftMinutes = 0, weekCount = 0, weekMinutes = 0;
        double weekRevenue = 0;
        for (StoredMassage m : massages.values()) {
            Shift of = shifts.get(m.shiftID);
            if (!m.ended || of == null) {
                continue;
            }
            if (of.id == shift.id) {
                shiftCount++;
                shiftMinutes += m.minutes;
            }
            if (m.userID == caller.id && !of.start.before(weekStart) && of.start.before(weekEnd)) {
                weekCount++;
                weekMinutes += m.minutes;
                weekRevenue += m.minutes * of.hourlyRate * 2.0;
            }
        }

        JSONObject data = new JSONObject();
        data.put("ShiftMassageCount", shiftCount);
        data.put("ShiftMassageMinutes", shiftMinutes);
        data.put("ShiftRevenue", shiftMinutes * shift.hourlyRate * 2.0);
        data.put("ShiftAmountDue", shiftMinutes * (double) shift.hourlyRate);
        data.put("ScheduleMassageCount", weekCount);
        data.put("ScheduleMassageMinutes", weekMinutes);
        data.put("ScheduleRevenue", weekRevenue);
        data.put("ScheduleAmountDue", weekRevenue / 2);
        return success().put("data", data);
    }

    private JSONObject massageStart(User caller, JSONObject p) throws JSONException {
        Shift s = shifts.get(p.getInt("shiftID"));
        if (s == null || !Integer.valueOf(caller.id).equals(s.userID) || !s.checkedIn || s.checkedOut) {
            return failure();
        }

        StoredMassage m = new StoredMassage();
        m.id = String.valueOf(nextMassageID++);
        m.shiftID = s.id;
        m.userID = caller.id;
        m.tableID = p.getInt("tableID");
        m.seatID = p.getInt("seatID");
        m.minutes = p.getInt("minutes");
        m.startDate = new Date();
        massages.put(m.id, m);
        return success().put("data", massageJson(m));
    }

    private JSONObject changeMassage(User caller, String method, JSONObject p) throws JSONException {
        StoredMassage m = massages.get(String.valueOf(p.getInt("massageID")));
        if (m == null || m.userID != caller.id || m.ended) {
            return failure();
        }

        switch (method) {
            case "MassagePause":
                m.paused = true;
                break;
            case "MassageResume":
                m.paused = false;
                break;
            case "MassageAddMinutes":
                m.minutes += p.getInt("minutes");
                break;
            default:
                m.minutes = p.getInt("finalMinutes");
                m.ended = true;
                break;
        }
        return success();
    }

    private JSONObject saveProfileImage(User caller, String contentType, byte[] body) throws JSONException {
        String boundary = contentType == null ? null : contentType.replaceFirst("(?i).*boundary=", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        int partEnd = boundary == null ? -1 : text.lastIndexOf("\r\n--" + boundary + "--");
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"/\\\\]+)\"").matcher(text);

        if (caller == null || headerEnd < 0 || partEnd < headerEnd || !name.find()) {
            return failure();
        }

        byte[] image = java.util.Arrays.copyOfRange(body, headerEnd + 4, partEnd);
        images.put(name.group(1), image);
        caller.profileImageURL = basePath() + "ProfileImages/" + name.group(1);
        return success().put("url", caller.profileImageURL);
    }
    //endregion

    //region JSON
    private static JSONObject success() {
        return result(true);
    }

    private static JSONObject failure() {
        return result(false);
    }

    private static JSONObject result(boolean success) {
        try {
            return new JSONObject().put("success", success);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Integer optInt(JSONObject p, String key) throws JSONException {
        return p.isNull(key) ? null : p.getInt(key);
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String date(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(d);
    }

    private JSONObject userJson(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("UserID", u.id);
        o.put("UserGuid", u.guid.toString());
        o.put("FirstName", u.firstName);
        o.put("LastName", u.lastName);
        o.put("EmailAddress", u.email);
        o.put("Username", u.email);
        o.put("TimeZoneName", u.timeZoneName);
        o.put("CreateDate", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(u.createDate));
        o.put("ProfileImageURL", u.profileImageURL);
        return o;
    }

    private JSONObject shiftJson(Shift s, User viewer) throws JSONException {
        User owner = s.userID == null ? null : users.get(s.userID);
        Location location = locations.get(s.locationID);
        // The massage under way in this shift, if one was started online (MassageStart gives it
        // its start date and a numeric ID).
        StoredMassage current = null;
        for (StoredMassage m : massages.values()) {
            if (m.shiftID == s.id && !m.ended && m.startDate != null) {
                current = m;
            }
        }

        JSONObject o = new JSONObject();
        o.put("ShiftID", s.id);
        o.put("UserID", orNull(s.userID));
        o.put("UserFirstName", owner == null ? JSONObject.NULL : owner.firstName);
        o.put("UserLastName", owner == null ? JSONObject.NULL : owner.lastName);
        o.put("LocationID", location.id);
        o.put("LocationCode", location.code);
        o.put("LocationName", location.name);
        o.put("DayOfWeek", new SimpleDateFormat("EEEE", Locale.US).format(s.start));
        o.put("ShiftStart", date(s.start));
        o.put("ShiftEnd", date(s.end));
        o.put("ShiftTypeName", s.typeName);
        o.put("ShiftTypeDescription", s.typeDescription);
        o.put("HourlyRate", (double) s.hourlyRate);
        o.put("HasPendingTrade", s.hasPendingTrade);
        o.put("TradeYouOffered", s.hasPendingTrade && Integer.valueOf(viewer.id).equals(s.tradeOriginatorUserID));
        o.put("TradeTypeCode", orNull(s.tradeTypeCode));
        o.put("TradeStatusCode", orNull(s.tradeStatusCode));
        o.put("TradeUserID", orNull(s.tradeUserID));
        o.put("TradeShiftID", orNull(s.tradeShiftID));
        o.put("TradeOriginatorUserID", orNull(s.tradeOriginatorUserID));
        o.put("TradeOriginatorShiftID", orNull(s.tradeOriginatorShiftID));
        o.put("PublicNotes", s.publicNotes);
        o.put("ShiftCategory", s.category);
        o.put("CheckedIn", s.checkedIn);
        o.put("CheckedOut", s.checkedOut);
        o.put("HasCurrentMassage", current != null);
        o.put("CurrentMassageID", current == null ? JSONObject.NULL : Integer.valueOf(current.id));
        o.put("CurrentMassageStartDate", current == null ? JSONObject.NULL : date(current.startDate));
        o.put("CurrentMassageMinutes", current == null ? JSONObject.NULL : current.minutes);
        o.put("LocationPayTypeCode", location.payTypeCode);
        o.put("ProfileImageURL", owner == null ? "" : owner.profileImageURL);
        return o;
    }

    private static JSONObject massageJson(StoredMassage m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("MassageID", Integer.valueOf(m.id));
        o.put("ShiftID", m.shiftID);
        o.put("TableID", orNull(m.tableID));
        o.put("SeatID", orNull(m.seatID));
        o.put("MassageMinutes", m.minutes);
        o.put("StartDate", date(m.startDate));
        return o;
    }
    //endregion
}
