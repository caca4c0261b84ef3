/*
 * Wraps a JSON-over-HTTP server API for shifts, massages, shift trades, users, devices and error
 * reports, and the local store of massages kept through ATOL. Most server calls come in two forms:
 * a NonAsync method and an async twin. The NonAsync method builds a JSONObject of parameters,
 * sends it through postData and turns the reply into a Boolean, a collection, a user or raw JSON.
 * The async twin runs it in an AsyncTask and then, on the main thread, hands the result to its
 * listener, or hands the exception to the ErrorListener after LogError and GetExceptionType.
 * postData is the shared path for JSON calls: it attaches the stored auth token, stores the token
 * from each response header, and unwraps the reply from its d member. The offline upload methods
 * read the stored massages, post those that are ended but not uploaded, and mark as uploaded only
 * the IDs the server sends back.
 */
package com.solbetra;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields of its own, so all shared state (server base
 * path, auth token, stored massages, current massage ID) lives in ATOL.
 */
public class WebServiceHandler {

	/**
	 * Receives null when the server answers success false, otherwise the collection loaded from
	 * the reply.
	 */
	interface GetScheduleShiftsForLMTListener {
		void onCompleted(ScheduleShiftCollection shifts);
	}

	/**
	 * Gets null when the server rejects the credentials with success false; network and parse
	 * failures go to the ErrorListener instead.
	 */
	interface AuthenticateUserListener {
		void onAuthenticationCompleted(UserObject user);
	}

	/**
	 * Gets the collection loaded from the reply's data array; there is no null case, since a reply
	 * without data throws instead.
	 */
	interface GetNextShiftListenter {
		void onCompleted(ScheduleShiftCollection shifts);
	}

	/**
	 * Gets the stored image URL, or null when the upload handler answers success false.
	 */
	interface UploadImageListener {
		void onCompleted(String url);
	}

	/**
	 * Gets null when the token check answers success false, otherwise the user parsed from the
	 * reply.
	 */
	interface CheckAuthTokenListener {
		void onCompleted(UserObject user);
	}

	/**
	 * This and the other Boolean listeners receive the server's success flag as it came; false
	 * means the request was refused, not that an error occurred.
	 */
	interface CheckIntoShiftListener {
		void onCompleted(Boolean success);
	}

	interface OfferShiftTradeListener {
		void onCompleted(Boolean success);
	}

	interface RespondToShiftTradeListener {
		void onCompleted(Boolean success);
	}

	interface ConfirmShiftTradeListener {
		void onCompleted(Boolean success);
	}

	interface CancelTradeListener {
		void onCompleted(Boolean success);
	}

	/**
	 * Takes a primitive boolean unboxed from the task result, which is set whenever this listener
	 * is reached, because AddDeviceNonAsync returns a boolean or throws.
	 */
	interface AddDeviceListener {
		void onAddDeviceCompleted(boolean isSuccessful);
	}

	interface CheckIntoShiftOfflineListener {
		void onCompleted(Boolean success);
	}

	/**
	 * Also gets false when there was nothing to upload or when any step failed, because
	 * UpdateShiftMassagesOfflineNonAsync catches its own exceptions.
	 */
	interface UpdateShiftMassagesOfflineListener {
		void onCompleted(Boolean success);
	}

	interface CheckOutOfShiftListener {
		void onCompleted(Boolean success);
	}
	
	/**
	 * Gets the massage built from the MassageStart reply's data object.
	 */
	interface MassageStartListener {
		void onCompleted(ScheduleShiftMassageObject massage);
	}
	
	interface MassageFinishListener {
		void onCompleted(Boolean success);
	}
	
	/**
	 * May throw JSONException; the async wrapper catches it and hands it to ATOL.HandleError, not
	 * to the ErrorListener.
	 */
	interface GetShiftMassageSummaryListener {
		void onCompleted(JSONObject massage) throws JSONException;
	}
	
	interface MassagePauseListener {
		void onCompleted(Boolean success);
	}

	interface MassageAddMinutesListener {
		void onCompleted(Boolean success);
	}

	interface MassageResumeListener {
		void onCompleted(Boolean success);
	}

	/**
	 * Gets null when the search answers success false.
	 */
	interface SearchUsersListener {
		void onCompleted(UserCollection users);
	}

	interface TakeOpenShiftListener {
		void onCompleted(Boolean success);
	}

	/**
	 * Takes no result, because the logout reply is not read beyond postData's own parsing.
	 */
	interface LogoutUserListener {
		void onLogoutCompleted();
	}

	/**
	 * The type is IOException for any IOException subclass, such as connect or read timeouts, and
	 * Exception for everything else, JSON errors included.
	 */
	interface ErrorListener {
		void onError(Exception ex, ExceptionTypes type);
	}

	// Get Schedule Shifts For LMT
	public static void GetScheduleShiftsForLMT(final GetScheduleShiftsForLMTListener listener, final ErrorListener errorListener) {
		// The task returns a two-slot array, with slot 0 for the exception and slot 1 for the
		// result, so onPostExecute on the main thread can choose the path; most wrappers below
		// follow this shape.
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				ScheduleShiftCollection result = null;

				Object[] ret = new Object[2];

				try {
					result = GetScheduleShiftsForLMTNonAsync();
				} catch (Exception ex) {
					// The exception is stored instead of thrown so it can cross to the main
					// thread; slot 1 then stays null.
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {
				// A set slot 0 wins: the error is sent to the server log, classified and passed
				// on, and the result listener is not called.
				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					// May pass null, which GetScheduleShiftsForLMTNonAsync returns when the server
					// answers success false.
					listener.onCompleted((ScheduleShiftCollection) input[1]);
				}
			}

		}.execute();
	}

	/**
	 * Asks for the shifts from yesterday up to two months after yesterday and loads them into a
	 * ScheduleShiftCollection, or returns null when the reply's success is false.
	 */
	public static ScheduleShiftCollection GetScheduleShiftsForLMTNonAsync() throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		// Initialize start and end dates
		String startDate = "";
		String endDate = "";

		// Month is zero-padded to two digits, day is not padded and the year has four digits; the
		// formatter uses the device's default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat("MM/d/yyyy");

		// Get Current Date and Time
		Calendar currentDate = Calendar.getInstance();

		// Start Date Is Yesterday
		currentDate.add(Calendar.DATE, -1);

		// Taken after the one-day step back and before the month step, since both steps change the
		// same Calendar.
		Date start = currentDate.getTime();

		// Add Months To Current Date
		currentDate.add(Calendar.MONTH, 2);

		// Two months after the start date, not after today; Calendar clamps the day to the end of
		// a shorter target month, so a start on the 31st before a 30-day month ends on the 30th.
		Date end = currentDate.getTime();

		startDate = df.format(start);
		endDate = df.format(end);

		dataParams.put("startDate", startDate);

		dataParams.put("endDate", endDate);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/GetScheduleShiftsForLMT", dataParams.toString());

		// getBoolean throws JSONException when success is missing, and through the async wrapper
		// that exception reaches the ErrorListener.
		Boolean success = postResult.getBoolean("success");

		if (success) {
			JSONArray data = postResult.getJSONArray("data");

			ScheduleShiftCollection result = new ScheduleShiftCollection();

			result.Load(data);

			return result;

		} else {
			return null;
		}
	}

	// Get Next Shift For LMT
	public static void GetNextShift(final GetNextShiftListenter listener, final ErrorListener errorListener) {
		// Runs GetNextShiftNonAsync in the background and reports on the main thread, using the
		// same two-slot result array as GetScheduleShiftsForLMT.
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				ScheduleShiftCollection result = null;

				Object[] ret = new Object[2];

				try {
					result = GetNextShiftNonAsync();
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {
				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					// Never null here, since GetNextShiftNonAsync either returns a collection or
					// throws.
					listener.onCompleted((ScheduleShiftCollection) input[1]);
				}
			}

		}.execute();
	}

	/**
	 * Asks for the next two upcoming shifts: Home shows the first and keeps the second as the next
	 * shift. There is no "success" check, so a failure reply without "data" throws JSONException.
	 */
	public static ScheduleShiftCollection GetNextShiftNonAsync() throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("qtyToReturn", 2);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/GetNextScheduleShiftsForLMT", dataParams.toString());

		JSONArray data = postResult.getJSONArray("data");

		ScheduleShiftCollection result = new ScheduleShiftCollection();

		result.Load(data);

		return result;
	}

	// Cancel Trade
	public static void CancelTrade(final Integer shiftID, final CancelTradeListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = CancelTradeNonAsync(shiftID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID);
	}

	public static Boolean CancelTradeNonAsync(Integer shiftID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/CancelShiftTrade", dataParams.toString());

		// Returns the server's success flag; a reply without the flag throws JSONException instead
		// of returning false.
		return postResult.getBoolean("success");
	}

	// Migrate Massages
	public static void migrateMassages() {
		try {
			// Upgrades stored massages that lack a Version key so that each one has the Version,
			// IsUploaded and IsEnded keys that getMassagesToUpload reads; entries that already
			// have Version are left as they are.
			JSONArray massages = ATOL.getCurrentJSONMassages();

			if (massages != null) {
				for (int i = 0; i < massages.length(); i++) {
					// Version marks an entry as migrated, so a second run changes nothing.
					if (!massages.getJSONObject(i).has("Version")) {
						massages.getJSONObject(i).put("Version", ATOL.getAppVersionCode());

						// A migrated entry counts as not uploaded, so it is sent on the next
						// offline upload once it is ended.
						massages.getJSONObject(i).put("IsUploaded", false);

						// Only the entry whose ID equals the current massage ID stays open, and
						// with no current massage every migrated entry is ended; with current ID
						// 7, migrated entries 5 and 7 become ended and open.
						if (ATOL.getCurrentMassageID() != null) {
							if (ATOL.getCurrentMassageID().equals(massages.getJSONObject(i).getString("ID"))) {
								massages.getJSONObject(i).put("IsEnded", false);
							} else {
								massages.getJSONObject(i).put("IsEnded", true);
							}
						} else {
							massages.getJSONObject(i).put("IsEnded", true);
						}
					}

				}

				// The whole array is written back once, after the loop; an exception in the loop,
				// such as an entry with no ID, skips this save and goes to ATOL.HandleError.
				ATOL.setCurrentJSONMassages(massages);
			}
		} catch (Exception e) {
			ATOL.HandleError(e, "");
		}
	}

	// Get Massages local storage
	public static JSONArray getMassagesToUpload() {
		// Migration runs first so that older entries carry the IsUploaded and IsEnded keys the
		// filter below reads.
		try {
			migrateMassages();
		} catch (Exception e) {
			ATOL.HandleError(e, "");
		}

		JSONArray massages = new JSONArray();
		
		try {
			// When no store exists, calling length() on null throws, the catch reports it and an
			// empty array is returned.
			JSONArray orgMassages = ATOL.getCurrentJSONMassages();

			for (int i = 0; i < orgMassages.length(); i++) {
				// Keeps only entries that are ended and not yet uploaded, so the open massage and
				// entries already sent stay out; a missing key throws and stops the loop, but the
				// entries collected so far are still returned.
				if (!orgMassages.getJSONObject(i).getBoolean("IsUploaded") && orgMassages.getJSONObject(i).getBoolean("IsEnded")) {
					// Copied by converting to text and reparsing, so later changes to the returned
					// objects do not touch the stored entries.
					massages.put(new JSONObject(orgMassages.getJSONObject(i).toString()));
				}
			}
		} catch (Exception e) {
			ATOL.HandleError(e, "");
		}

		return massages;
	}

	// Set Task Details To Uploaded True
	public static void setMassagesUploaded(JSONArray massageIDs) {
		// Marks as uploaded each stored massage whose ID appears in massageIDs, comparing both as
		// strings, then saves the whole store once.
		JSONArray massages = ATOL.getCurrentJSONMassages();

		try {

			for (int i = 0; i < massageIDs.length(); i++) {
				// Nested scan: each returned ID is checked against every stored entry, so IDs the
				// store lacks are ignored and a duplicate ID just sets the flag twice; 3 IDs
				// against 10 entries make 30 comparisons.
				for (int j = 0; j < massages.length(); j++) {
					if (massages.getJSONObject(j).getString("ID").equals(massageIDs.getString(i))) {
						massages.getJSONObject(j).put("IsUploaded", true);
					}
				}
			}

			// Because the save comes after the loop, a failure inside it, such as a null store or
			// an entry without ID, is reported through ATOL.HandleError and nothing is saved.
			ATOL.setCurrentJSONMassages(massages);

		} catch (Exception ex) {
			ATOL.HandleError(ex, "");
		}
	}
				
	// Get Total Minutes to upload
	public static int getTotalMinutes() {

		int totalMinutes = 0;
		
		try {
			// Sums MassageMinutes over every stored massage, uploaded or not, so entries of 30 and
			// 45 minutes give 75; a missing key or a null store stops the sum, reports the error
			// and returns the total reached so far.
			JSONArray massages = ATOL.getCurrentJSONMassages();

			for (int i = 0; i < massages.length(); i++) {
				totalMinutes = totalMinutes + massages.getJSONObject(i).getInt("MassageMinutes");
			}

		} catch (Exception e) {
			ATOL.HandleError(e, "");
		}
		
		return totalMinutes;
	}
	
	// Check Into Shift
	public static void CheckIntoShift(final Integer shiftID, final String source, final double longitude, final double latitude, final CheckIntoShiftListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = CheckIntoShiftNonAsync(shiftID, source, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID, source, longitude, latitude);
	}

	public static Boolean CheckIntoShiftNonAsync(Integer shiftID, String source, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		dataParams.put("source", source);

		// Coordinates go as JSON numbers; JSONObject.put rejects NaN and infinite doubles with a
		// JSONException.
		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/CheckIntoShift", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Check Into Shift Offline
	public static void CheckIntoShiftOffline(final Integer shiftID, final String source, final double longitude, final double latitude, final CheckIntoShiftOfflineListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = CheckIntoShiftOfflineNonAsync(shiftID, source, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID, source, longitude, latitude);
	}

	/**
	 * Takes the same parameters as CheckIntoShiftNonAsync and sends them to the
	 * CheckIntoShiftOffline endpoint instead.
	 */
	public static Boolean CheckIntoShiftOfflineNonAsync(Integer shiftID, String source, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		dataParams.put("source", source);

		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/CheckIntoShiftOffline", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Check Out Of Shift Offline
	public static void CheckOutOfShiftOffline(final Integer shiftID, final String source, final double longitude, final double latitude, final CheckOutOfShiftListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = CheckOutOfShiftOfflineNonAsync(shiftID, source, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID, source, longitude, latitude);
	}

	/**
	 * Checks out and uploads in one call: it sends the ended, unuploaded massages, the total
	 * stored minutes and the stored massage count, then marks as uploaded the IDs the server
	 * returns.
	 */
	public static Boolean CheckOutOfShiftOfflineNonAsync(Integer shiftID, String source, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();
		
		try {
			JSONObject massageData = new JSONObject();	
			
			// Fetched first because getMassagesToUpload runs the migration the stored entries need
			// before they are filtered.
			JSONArray massagesToUpload = getMassagesToUpload();

			dataParams.put("shiftID", shiftID);

			// getTotalMinutes and the count both cover every stored massage, not only the ones in
			// massagesToUpload.
			dataParams.put("massageMinutes", getTotalMinutes());

			dataParams.put("massageCount", ATOL.getCurrentJSONMassages().length());

			massageData.put("massages", massagesToUpload);

			// The massages travel as a JSON string inside the JSON body, with jsonData set to text
			// such as {"massages":[...]}, not as a nested object.
			dataParams.put("jsonData", massageData.toString());

			dataParams.put("source", source);

			dataParams.put("longitude", longitude);

			dataParams.put("latitude", latitude);
		
		} catch (Exception e) {
			// Reports the failure and continues, so the post below still goes out, carrying only
			// the keys put before the failure.
			ATOL.HandleError(e, "");
		}

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/CheckOutOfShiftOfflineWithMinutes", dataParams.toString());

		// Variable To Hold Result Of Service Call
		Boolean ret = postResult.getBoolean("success");

		// If Service Was Successful, Set Massages As Uploaded
		if (ret) {
			// Massages Uploaded, Set To Uploaded True
			JSONArray data = null;
			
			// The reply's massages array lists the IDs the server stored; if it is absent nothing
			// is marked, and the same entries are offered again on the next upload.
			try {
				data = postResult.getJSONArray("massages");
			} catch (Exception e) {
				data = new JSONArray();
			}

			// Only IDs sent back are flagged, so entries the server skipped stay pending.
			setMassagesUploaded(data);
		}

		return ret;
	}
	
	// Check Out Of Shift
	public static void CheckOutOfShift(final Integer shiftID, final String source, final double longitude, final double latitude, final CheckOutOfShiftListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = CheckOutOfShiftNonAsync(shiftID, source, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID, source, longitude, latitude);
	}

	/**
	 * Plain checkout: unlike the offline variant it sends no massage data and leaves the local
	 * store untouched.
	 */
	public static Boolean CheckOutOfShiftNonAsync(Integer shiftID, String source, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		dataParams.put("source", source);

		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/CheckOutOfShift", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Update Shift Massages Offline
	public static void UpdateShiftMassagesOffline(final Integer shiftID, final String source, final double longitude, final double latitude, final UpdateShiftMassagesOfflineListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = UpdateShiftMassagesOfflineNonAsync(shiftID, source, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID, source, longitude, latitude);
	}

	/**
	 * Unlike the other calls, this one lets no Exception escape: every failure, network errors
	 * included, is reported through ATOL.HandleError and returned as false, so the async wrapper
	 * calls the listener rather than the ErrorListener.
	 */
	public static Boolean UpdateShiftMassagesOfflineNonAsync(Integer shiftID, String source, double longitude, double latitude) throws IOException, JSONException {
		// Build Params

		// Variable To Hold Result Of Service Call
		Boolean ret = false;
		
		 try {
			JSONObject dataParams = new JSONObject();

			JSONObject massageData = new JSONObject();

			dataParams.put("shiftID", shiftID);

			JSONArray massagesToUpload = getMassagesToUpload();

			// With nothing ended and unuploaded, no request is made and false is returned, the
			// same value a failure gives.
			if (massagesToUpload != null && massagesToUpload.length() > 0) {
				massageData.put("massages", massagesToUpload);

				dataParams.put("jsonData", massageData.toString());

				dataParams.put("source", source);

				dataParams.put("longitude", longitude);

				dataParams.put("latitude", latitude);

				// Build Web Service String
				JSONObject postResult = postData("UserMethods.aspx/UpdateShiftMassagesOffline", dataParams.toString());

				// Service Call Was Successful
				if (postResult.getBoolean("success")) {
					ret = true;
				}

				// If Service Was Successful, Set Massages As Uploaded
				if (ret) {
					// Massages Uploaded, Set To Uploaded True
					JSONArray massageIDs = null;

					try {
						// A reply without a massages array leaves every entry pending, yet true is
						// still returned because success was true.
						massageIDs = postResult.getJSONArray("massages");
					} catch (Exception e) {
						massageIDs = new JSONArray();
					}

					setMassagesUploaded(massageIDs);
				}
			}
		 } catch (Exception e) {
			 ATOL.HandleError(e, "");
		 }

		return ret;
	}

	// Take Open Shift
	public static void TakeOpenShift(final Integer shiftID, final TakeOpenShiftListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = TakeOpenShiftNonAsync(shiftID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID);
	}

	public static Boolean TakeOpenShiftNonAsync(Integer shiftID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/TakeOpenShift", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Check In Massage
	public static void MassageStart(final Integer shiftID, final Integer tableID, final Integer seatID, final Integer minutes, final double longitude, final double latitude, 
			final MassageStartListener listener, final ErrorListener errorListener) {
		// The listener gets the started massage, never null here, since MassageStartNonAsync
		// either builds one or throws.
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				ScheduleShiftMassageObject result = null;

				Object[] ret = new Object[2];

				try {
					result = MassageStartNonAsync(shiftID, tableID, seatID, minutes, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((ScheduleShiftMassageObject) input[1]);
				}
			}

		}.execute(shiftID, tableID, seatID, minutes, longitude, latitude);
	}

	public static ScheduleShiftMassageObject MassageStartNonAsync(Integer shiftID, Integer tableID, Integer seatID, Integer minutes, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		dataParams.put("tableID", tableID);

		dataParams.put("seatID", seatID);

		dataParams.put("minutes", minutes);

		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/MassageStart", dataParams.toString());

		// success is not read: the massage is built from the reply's data object, and a reply
		// without one throws JSONException, which goes to the ErrorListener.
		JSONObject dataResult = postResult.getJSONObject("data");

		return new ScheduleShiftMassageObject(dataResult);
	}

	// Massage Finish
	public static void MassageFinish(final Integer massageID, final Integer finalMinutes, final String changeReason, final double longitude, final double latitude, final MassageFinishListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = MassageFinishNonAsync(massageID, finalMinutes, changeReason, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(massageID, finalMinutes, changeReason, longitude, latitude);
	}

	public static Boolean MassageFinishNonAsync(Integer massageID, Integer finalMinutes, String changeReason, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("massageID", massageID);

		// JSONObject.put with a null value removes the key, so a null changeReason is left out of
		// the body rather than sent as null.
		dataParams.put("changeReason", changeReason);

		dataParams.put("finalMinutes", finalMinutes);

		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/MassageFinish", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Get Shift Massage Summary
	public static void GetShiftMassageSummary(final Integer shiftID, final GetShiftMassageSummaryListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				JSONObject result = null;

				Object[] ret = new Object[2];

				try {
					result = GetShiftMassageSummaryNonAsync(shiftID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					// A JSONException from the listener's own parsing goes to ATOL.HandleError
					// instead of the ErrorListener, and is not sent through LogError.
					try {
						listener.onCompleted((JSONObject) input[1]);
					} catch (JSONException e) {
						ATOL.HandleError(e, "");
					}
				}
			}

		}.execute(shiftID);
	}

	public static JSONObject GetShiftMassageSummaryNonAsync(Integer shiftID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/GetShiftMassageSummary", dataParams.toString());

		// The reply's data object is returned as raw JSON for the listener to read; a reply
		// without data throws JSONException.
		JSONObject dataResult = postResult.getJSONObject("data");

		new ScheduleShiftMassageObject(dataResult);
		
		return dataResult;
	}

	// Massage Pause
	public static void MassagePause(final Integer massageID, final double longitude, final double latitude, final MassagePauseListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = MassagePauseNonAsync(massageID, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(massageID, longitude, latitude);
	}

	public static Boolean MassagePauseNonAsync(Integer massageID, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		// Pause, resume and add-minutes identify the massage by massageID rather than by shift,
		// and each sends the device coordinates with the request.
		dataParams.put("massageID", massageID);

		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/MassagePause", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Massage Add Minutes
	public static void MassageAddMinutes(final Integer massageID, final Integer minutes, final double longitude, final double latitude, final MassageAddMinutesListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = MassageAddMinutesNonAsync(massageID, minutes, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(massageID, minutes, longitude, latitude);
	}

	public static Boolean MassageAddMinutesNonAsync(Integer massageID, Integer minutes, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("massageID", massageID);

		// minutes is sent as given; no range or sign check is done here.
		dataParams.put("minutes", minutes);

		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/MassageAddMinutes", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Massage Resume
	public static void MassageResume(final Integer massageID, final double longitude, final double latitude, final MassageResumeListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = MassageResumeNonAsync(massageID, longitude, latitude);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(massageID, longitude, latitude);
	}

	public static Boolean MassageResumeNonAsync(Integer massageID, double longitude, double latitude) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("massageID", massageID);

		dataParams.put("longitude", longitude);

		dataParams.put("latitude", latitude);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/MassageResume", dataParams.toString());

		return postResult.getBoolean("success");
	}
	
	// Upload Profile Image
	public static void UploadProfileImage(final Bitmap image, final UploadImageListener uploadListener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {
			// A field of the task, set in doInBackground from the second execute argument and read
			// in onPostExecute; AsyncTask makes fields written in doInBackground visible to
			// onPostExecute.
			public UploadImageListener listener = null;

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				String result = null;
				// Shadows the outer image parameter; both refer to the Bitmap passed to execute.
				Bitmap image = (Bitmap) inputs[0];
				listener = (UploadImageListener) inputs[1];

				Object[] ret = new Object[2];

				try {
					result = UploadProfileImageNonAsync(image);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {
				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((String) input[1]);
				}
			}

		}.execute(image, uploadListener);
	}

	/**
	 * Sends the bitmap as one file part of a multipart/form-data POST to SaveProfileImage.ashx and
	 * returns the URL from the reply, or null when success is false.
	 */
	public static String UploadProfileImageNonAsync(Bitmap bitmapOrg) throws IOException, JSONException {
		String url = null;
		String responseText = "";
		// A random UUID name, so each upload is sent under a new file name.
		String fileName = UUID.randomUUID().toString() + ".png";
		// The chunk cap of 1 MiB (1,048,576 bytes) for copying the compressed image into the
		// request.
		int maxBufferSize = 1024 * 1024;

		try {
			// ------------------ CLIENT REQUEST

			URL urlObj = new URL(ATOL.BaseServerPath + "SaveProfileImage.ashx");

			// Open a HTTP connection to the URL
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

			// Allow Inputs
			conn.setDoInput(true);

			// Allow Outputs
			conn.setDoOutput(true);

			// Don't use a cached copy.
			conn.setUseCaches(false);

			// Use a post method.
			conn.setRequestMethod("POST");

			// Carries the stored token the same way postData does.
			conn.setRequestProperty("Auth-Token", ATOL.getCurrentAuthToken());

			conn.setRequestProperty("Connection", "Keep-Alive");

			// The boundary declared here must match the delimiter lines written before and after
			// the file bytes.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

			// The file name is also sent as a request header named image1, alongside the one in
			// the part's Content-Disposition.
			conn.setRequestProperty("image1", fileName);
			conn.setRequestProperty("app-version", ATOL.getAppVersionName());

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Compressed as JPEG at quality 50 into memory, so the whole encoded image is held
			// before any of it is sent.
			bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 50, stream);
			byte[] pixels = stream.toByteArray();
			InputStream input = new ByteArrayInputStream(pixels);

			// The part header is the boundary line, the disposition with field name image1 and the
			// file name, the content type, and then a blank line before the bytes.
			dos.writeBytes("--" + "*****" + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"image1\";filename=\"" + fileName + "\"" + "\r\n");
			dos.writeBytes("Content-Type: image/png" + "\r\n");
			dos.writeBytes("\r\n");

			// available() on a ByteArrayInputStream is the count of unread bytes, so the first
			// chunk is the smaller of the size and 1 MiB; the buffer is sized once from it, and
			// later chunks are never larger because the remainder only shrinks.
			int bytesAvailable = input.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = input.read(buffer, 0, bufferSize);

			// For a 2.5 MiB image this writes 1 MiB, 1 MiB and 0.5 MiB; then available() is 0, the
			// read returns 0 or -1 and the loop ends. An empty image writes no bytes.
			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = input.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);

				bytesRead = input.read(buffer, 0, bufferSize);
			}

			// send multipart form data necessary after file data...
			dos.writeBytes("\r\n");
			// The boundary followed by two dashes ends the multipart body.
			dos.writeBytes("--" + "*****" + "--" + "\r\n");

			// Sends the request and reads the status; a status of 400 or more makes getInputStream
			// throw an IOException, which propagates to the caller.
			conn.getResponseCode();

			InputStream inStream = conn.getInputStream();
			Boolean loggedin = false;
			String authToken = null;

			if (conn.getHeaderField("Auth-Token") != null) {
				authToken = conn.getHeaderField("Auth-Token");
			}

			if (conn.getHeaderField("reliv_mobile_logged_in") != null) {
				String strLoggedIn = conn.getHeaderField("reliv_mobile_logged_in");

				if (strLoggedIn != null || !strLoggedIn.isEmpty()) {
					loggedin = Boolean.valueOf(strLoggedIn);
				}
			}

			// Called even when no Auth-Token header came back, in which case null is passed to
			// ATOL.setAuthToken.
			ATOL.setAuthToken(authToken);

			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

			String line = null;
			while ((line = reader.readLine()) != null) {
				responseText += line;
			}

			stream.flush();
			stream.close();

			dos.flush();
			dos.close();
		} catch (IOException ioe) {
			throw ioe;

		} catch (NetworkOnMainThreadException nmt) {
			throw nmt;
		} catch (Exception e) {
			throw e;
		}

		// This handler's reply is parsed as it is, not unwrapped from a d member as in postData.
		JSONObject postResult = new JSONObject(responseText);

		Boolean successResult = postResult.getBoolean("success");
		if (!successResult) {
			url = null;
		} else {
			url = postResult.getString("url");
		}

		return url;
	}

	/**
	 * Builds a UserObject from a server user object; UserID and UserGuid are required, and the
	 * other fields are copied only when present and not JSON null.
	 */
	private static UserObject GetUserFromJson(JSONObject user) throws JSONException {
		UserObject ret = new UserObject();

		// getString also turns a numeric UserID into text, so both 42 and "42" give 42;
		// non-numeric text throws NumberFormatException, which is not a JSONException but still
		// reaches the ErrorListener as type Exception.
		ret.UserID = Integer.valueOf(user.getString("UserID"));
		// A malformed GUID makes UUID.fromString throw IllegalArgumentException.
		ret.UserGuid = UUID.fromString(user.getString("UserGuid"));

		// Nullable
		if (!user.isNull("FirstName")) {
			// isNull is true for both a missing key and JSON null, so neither stores anything; the
			// same check guards each optional field below.
			ret.FirstName = user.getString("FirstName");
		}

		if (!user.isNull("LastName")) {
			ret.LastName = user.getString("LastName");
		}

		if (!user.isNull("Username")) {
			ret.Username = user.getString("Username");
		}

		if (!user.isNull("EmailAddress")) {
			ret.EmailAddress = user.getString("EmailAddress");
		}

		if (!user.isNull("CreateDate")) {
			try {
				// Expects an RFC 1123 style date such as "Tue, 05 Mar 2024 14:30:00 GMT", parsed
				// with English day and month names whatever the device's locale. A date that fails
				// to parse is only logged, and the field stays unset.
				ret.CreateDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(user.getString("CreateDate"));
			} catch (Exception e) {
				// Reading the raw value again for the warning does not fail, since isNull already
				// showed it is present and getString converts any non-null value to text.
				Log.w("GetUser:CreateDate", "Unable to parse CreateDate '" + user.getString("CreateDate") + "'");
			}
		}

		if (!user.isNull("UpdateDate")) {
			try {
				// Uses the same format and locale as CreateDate; a failure only logs a warning and
				// leaves UpdateDate unset.
				ret.UpdateDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(user.getString("UpdateDate"));
			} catch (Exception e) {
				Log.w("GetUser:UpdateDate", "Unable to parse UpdateDate '" + user.getString("UpdateDate") + "'");
			}
		}

		if (!user.isNull("TimeZoneCode")) {
			ret.TimeZoneCode = user.getString("TimeZoneCode");
		}
		if (!user.isNull("TimeZoneName")) {
			ret.TimeZoneName = user.getString("TimeZoneName");
		}
		if (!user.isNull("ProfileImageURL")) {
			ret.ProfileImageURL = user.getString("ProfileImageURL");
		}

		return ret;
	}

	// Authenticate User
	public static void AuthenticateUser(final String emailAddress, final String password, final AuthenticateUserListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				UserObject result = null;
				// Credentials come from the execute arguments, in the order they were passed.
				String emailAddress = (String) inputs[0];
				String password = (String) inputs[1];

				Object[] ret = new Object[2];

				try {
					result = AuthenticateUserNonAsync(emailAddress, password);
					ret[0] = null;
				} catch (Exception ex) {
					ret[0] = ex;
				}

				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {
				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					LogError(ex, "");

					ExceptionTypes exType = GetExceptionType(ex);

					errorListener.onError(ex, exType);
				} else {
					listener.onAuthenticationCompleted((UserObject) input[1]);
				}
			}

		}.execute(emailAddress, password);
	}

	/**
	 * Sends the email and password in the JSON body and returns the parsed user, or null when
	 * success is false, which the listener sees as a refused login.
	 */
	public static UserObject AuthenticateUserNonAsync(String emailAddress, String password) throws IOException, JSONException {
		JSONObject dataParams = new JSONObject();

		dataParams.put("emailAddress", emailAddress);
		
		dataParams.put("password", password);

		JSONObject postResult = postData("UserMethods.aspx/AuthenticateUser", dataParams.toString());

		Boolean success = postResult.getBoolean("success");

		if (!success) {
			return null;
		}

		JSONObject userObject = postResult.getJSONObject("data");

		UserObject user = GetUserFromJson(userObject);

		return user;
	}

	// Check Auth Token
	public static void CheckAuthToken(final CheckAuthTokenListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				UserObject result = null;

				Object[] ret = new Object[2];

				try {

					// A null return, which means success false, is replaced by an empty two-slot
					// array, so slot 0 reads as null and the listener gets a null user.
					Object[] temp = CheckAuthTokenNonAsync();

					if (temp == null) {
						temp = new Object[2];
					}

					result = (UserObject) temp[0];
				} catch (Exception ex) {
					ret[0] = ex;
				}

				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] returnArray) {
				if (returnArray[0] != null) {
					Exception ex = (Exception) returnArray[0];

					LogError(ex, "");

					ExceptionTypes exType = GetExceptionType(ex);

					errorListener.onError(ex, exType);

				} else {
					listener.onCompleted((UserObject) returnArray[1]);
				}
			}

		}.execute();
	}

	/**
	 * Sends an empty body, so the check rests only on the Auth-Token header that postData
	 * attaches; returns the user in slot 0 with slot 1 always null, or returns null when success
	 * is false.
	 */
	public static Object[] CheckAuthTokenNonAsync() throws IOException, JSONException {
		JSONObject dataParams = new JSONObject();

		JSONObject postResult = postData("UserMethods.aspx/CheckAuthToken", dataParams.toString());

		Boolean success = postResult.getBoolean("success");

		if (!success) {
			return null;
		}

		JSONObject userObject = postResult.getJSONObject("data");

		UserObject user = GetUserFromJson(userObject);

		return new Object[] { user, null };
	}

	// Offer Shift Trade
	public static void OfferShiftTrade(final Integer shiftID, final String tradeTypeCode, final Integer toUserID, final Integer toShiftID, final OfferShiftTradeListener listener,
			final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = OfferShiftTradeNonAsync(shiftID, tradeTypeCode, toUserID, toShiftID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID, tradeTypeCode, toUserID, toShiftID);
	}

	public static Boolean OfferShiftTradeNonAsync(Integer shiftID, String tradeTypeCode, Integer toUserID, Integer toShiftID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		dataParams.put("tradeTypeCode", tradeTypeCode);

		// JSONObject.put with a null value removes the key, so JSONObject.NULL is put to send an
		// explicit null; shiftID and tradeTypeCode have no such guard and are left out of the body
		// when null.
		if (toUserID == null) {
			dataParams.put("toUserID", JSONObject.NULL);
		} else {
			dataParams.put("toUserID", toUserID);
		}

		if (toShiftID == null) {
			dataParams.put("toShiftID", JSONObject.NULL);
		} else {
			dataParams.put("toShiftID", toShiftID);
		}

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/OfferShiftTrade", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Search Users
	public static void SearchUsers(final Integer locationID, final SearchUsersListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				UserCollection result = null;

				Object[] ret = new Object[2];

				try {
					result = SearchUsersNonAsync(locationID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onCompleted((UserCollection) input[1]);
				}
			}

		}.execute(locationID);
	}

	public static UserCollection SearchUsersNonAsync(Integer locationID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		JSONObject locationObject = new JSONObject();

		// The search criteria sit in an object under search, and the search always filters to
		// StatusCode Hired at the given location.
		locationObject.put("LocationID", locationID);

		locationObject.put("StatusCode", "Hired");

		dataParams.put("search", locationObject);

		// Build Web Service String
		JSONObject postResult = postData("UserMethods.aspx/SearchUsers", dataParams.toString());

		Boolean success = postResult.getBoolean("success");

		if (!success) {
			return null;
		}
		
		JSONArray result = postResult.getJSONArray("data");

		UserCollection userList = new UserCollection();

		userList.Load(result);

		return userList;
	}

	// Respond To Shift Trade
	public static void RespondToShiftTrade(final Integer shiftID, final Integer toShiftID, final RespondToShiftTradeListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = RespondToShiftTradeNonAsync(shiftID, toShiftID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {

				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					LogError(ex, "");

					ExceptionTypes exType = GetExceptionType(ex);

					errorListener.onError(ex, exType);

				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID, toShiftID);
	}

	public static Boolean RespondToShiftTradeNonAsync(Integer shiftID, Integer toShiftID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		// Both IDs are sent as explicit JSON null when absent, as in OfferShiftTradeNonAsync.
		if (shiftID == null) {
			dataParams.put("shiftID", JSONObject.NULL);
		} else {
			dataParams.put("shiftID", shiftID);
		}

		if (toShiftID == null) {
			dataParams.put("toShiftID", JSONObject.NULL);
		} else {
			dataParams.put("toShiftID", toShiftID);
		}

		JSONObject postResult = postData("UserMethods.aspx/RespondToShiftTrade", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Confirm Shift Trade
	public static void ConfirmShiftTrade(final Integer shiftID, final ConfirmShiftTradeListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;

				Object[] ret = new Object[2];

				try {
					result = ConfirmShiftTradeNonAsync(shiftID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {
				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					LogError(ex, "");

					ExceptionTypes exType = GetExceptionType(ex);

					errorListener.onError(ex, exType);

				} else {
					listener.onCompleted((Boolean) input[1]);
				}
			}

		}.execute(shiftID);
	}

	public static Boolean ConfirmShiftTradeNonAsync(Integer shiftID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("shiftID", shiftID);

		JSONObject postResult = postData("UserMethods.aspx/ConfirmShiftTrade", dataParams.toString());

		return postResult.getBoolean("success");
	}

	// Add Device
	public static void AddDevice(final String deviceRegistrationID, final AddDeviceListener listener, final ErrorListener errorListener) {
		new AsyncTask<Object, Void, Object[]>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object[] doInBackground(Object... inputs) {
				Boolean result = null;
				// The registration ID is read from the execute argument, which holds the same
				// value as the captured parameter.
				String deviceRegistrationID = (String) inputs[0];

				Object[] ret = new Object[2];

				try {
					result = AddDeviceNonAsync(deviceRegistrationID);
				} catch (Exception ex) {
					ret[0] = ex;
				}
				ret[1] = result;

				return ret;
			}

			protected void onPostExecute(Object[] input) {
				if (input[0] != null) {
					Exception ex = (Exception) input[0];

					LogError(ex, "");

					ExceptionTypes exType = GetExceptionType(ex);

					errorListener.onError(ex, exType);

				} else {
					listener.onAddDeviceCompleted((Boolean) input[1]);
				}
			}

		}.execute(deviceRegistrationID);

	}

	public static boolean AddDeviceNonAsync(String deviceRegistrationID) throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		dataParams.put("deviceTypeCode", "Android");

		// A null registration ID would be dropped from the body by put rather than sent as null.
		dataParams.put("deviceRegistrationID", deviceRegistrationID);

		JSONObject result = postData("UserMethods.aspx/UpdateDeviceRegistrationID", dataParams.toString());

		return result.getBoolean("success");
	}

	/**
	 * Sends an exception's message, stack trace and cause message to the LogError endpoint; any
	 * failure, network ones included, is swallowed and returns false, so reporting an error never
	 * raises another.
	 */
	public static boolean LogErrorNonAsync(Exception e, String jsonObjectString) {
		try {
			// Build Params
			JSONObject dataParams = new JSONObject();

			String stackTrace = "";
			// getStackTrace returns an array, empty when no frames were recorded, which gives an
			// empty string below.
			if (e.getStackTrace() != null) {
				stackTrace = stackTraceToString(e);
			}

			dataParams.put("source", "Android");

			dataParams.put("infoJson", jsonObjectString);

			String message = e.getMessage();
			// A null message is sent as empty text, because putting null would drop the msg key.
			if (message == null) {
				message = "";
			}

			dataParams.put("msg", message);

			dataParams.put("stackTrace", stackTrace);

			String cause = "";
			Throwable causeObject = e.getCause();
			if (causeObject != null) {
				// A cause with no message yields null here, and put then leaves cause out of the
				// body; with no cause at all, cause is sent as empty text.
				cause = causeObject.getMessage();
			}

			dataParams.put("cause", cause);

			// This post also goes through postData, so it too replaces the stored auth token from
			// the reply header.
			JSONObject result = postData("UserMethods.aspx/LogError", dataParams.toString());

			return result.getBoolean("success");
		} catch (Exception exc) {
			// Something went wrong when logging the error of the service call
			return false;
		}
	}

	/**
	 * Fire and forget: the task has no onPostExecute, so the Boolean result is dropped, and
	 * because LogErrorNonAsync never throws, no report leads to another.
	 */
	public static void LogError(final Exception e, final String jsonObjectString) {
		new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... inputs) {
				Boolean result = false;
				Exception e = (Exception) inputs[0];

				result = LogErrorNonAsync(e, jsonObjectString);

				return result;
			}

		}.execute(e);
	}

	/**
	 * Each frame's text is followed by a newline, so three frames give three lines; the cause
	 * chain is not included.
	 */
	public static String stackTraceToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : e.getStackTrace()) {
			sb.append(element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Posts params as UTF-8 JSON to BaseServerPath plus method and returns the object found inside
	 * the reply's d member; every JSON call in this class goes through here.
	 */
	private static JSONObject postData(String method, String params) throws IOException, JSONException {

		URL url = new URL(ATOL.BaseServerPath + method);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		// Allow Inputs
		// this sets the method to POST rather than GET
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);

		// this sets the request method, headers and timeouts
		con.setRequestMethod("POST");
		// The stored token goes with every call, and the reply may carry a new one that replaces
		// it below.
		con.setRequestProperty("Auth-Token", ATOL.getCurrentAuthToken());
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("app-version", ATOL.getAppVersionName());
		// Ten seconds to connect and thirty to read; when either runs out, SocketTimeoutException,
		// an IOException, is thrown, so the ErrorListener gets type IOException.
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);

		// this gets the output stream from the server
		OutputStream ostream = con.getOutputStream();

		// converts the params string to bytes and sends them to the server
		ostream.write(params.getBytes("UTF-8"));

		// Closing the stream ends the body before the response is read.
		ostream.close();

		// this gets the response code from the server
		con.getResponseCode();

		// For a status of 400 or more this throws IOException, so server errors never reach the
		// JSON parsing below.
		InputStream inStream = con.getInputStream();
		Boolean loggedin = false;
		String authToken = null;

		// authToken stays null when the header is absent, and that null is still passed to
		// ATOL.setAuthToken below.
		if (con.getHeaderField("Auth-Token") != null) {
			authToken = con.getHeaderField("Auth-Token");
		}

		if (con.getHeaderField("reliv_mobile_logged_in") != null) {
			String strLoggedIn = con.getHeaderField("reliv_mobile_logged_in");

			if (strLoggedIn != null || !strLoggedIn.isEmpty()) {
				loggedin = Boolean.valueOf(strLoggedIn);
			}
		}

		// Save Auth-Token from the response
		ATOL.setAuthToken(authToken);

		String responseText = "";

		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

		String line = null;
		// readLine drops line breaks, which JSON parsing does not need, and the whole reply is
		// joined into one string.
		while ((line = reader.readLine()) != null) {
			responseText += line;
		}
		reader.close();

		// .NET responses with an object called d
		String dataJson = new JSONObject(responseText).getString("d");

		// The d member holds the real reply as a JSON string, so it is parsed a second time; for
		// example {"d":"{\"success\":true}"} yields an object with success true.
		JSONObject postResult = new JSONObject(dataJson);

		return postResult;
	}

	// Logout
	public static void Logout(final LogoutUserListener listener, final ErrorListener errorListener) {
		// The task's result is the exception itself, or null on success, since logout returns no
		// value.
		new AsyncTask<Object, Void, Exception>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Exception doInBackground(Object... inputs) {
				Exception result = null;

				try {
					LogoutNonAsync();
				} catch (Exception ex) {
					result = ex;
				}

				return result;
			}

			protected void onPostExecute(Exception ex) {
				if (ex != null) {
					ExceptionTypes exType = GetExceptionType(ex);

					LogError(ex, "");

					errorListener.onError(ex, exType);
				} else {
					listener.onLogoutCompleted();
				}
			}

		}.execute();
	}

	/**
	 * Sends an empty body and ignores the reply, but postData still stores the token header from
	 * the reply and throws if the body is not the expected d wrapper.
	 */
	public static void LogoutNonAsync() throws IOException, JSONException {
		// Build Params
		JSONObject dataParams = new JSONObject();

		// Build Web Service String
		postData("UserMethods.aspx/LogOut", dataParams.toString());
	}

	/**
	 * Only two categories: IOException and its subclasses, such as timeouts and unknown hosts,
	 * versus everything else, including JSONException and runtime errors.
	 */
	public static ExceptionTypes GetExceptionType(Exception ex) {
		ExceptionTypes exType;

		if (ex instanceof IOException) {
			exType = ExceptionTypes.IOException;
		} else {
			exType = ExceptionTypes.Exception;
		}

		return exType;
	}
}
