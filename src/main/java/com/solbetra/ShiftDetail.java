/*
 * Shows one shift and offers the actions that fit it: picking it up, checking in or out, logging
 * massages, and offering, answering, accepting or cancelling shift trades. Each onResume calls
 * RefreshShifts. It either redraws from memory when the shift is the checked-in one, or reloads
 * the user's shifts from WebServiceHandler and selects the shift by id. It then runs
 * SetupActionBar, SetupScreen (bind views and hide the action widgets) and SetupActivity (show
 * only what applies), always in that order. Most actions call the web service and, on completion,
 * either refresh again or close the activity. State is shared through ATOL statics (current shift,
 * checked-in shift, next shift, massage data, lat/lon, flags) and through the static pd and alert
 * dialogs.
 */
package com.solbetra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftDetail extends AppCompatActivity {
    private double lat = 0;
    private double lon = 0;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * fusedLocationClient is used by getLocationNew; mFusedLocationClient is created in SetupGPS
     * and is used only by the permission callback, so both must be set before either location path
     * runs.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    /**
     * Image view that DisplayCircleImage draws into. Each adapter's image callback points it at
     * its own row just before drawing, and DisplayCircleImage falls back to ivProfilePicture when
     * it is still null.
     */
    private ImageView mImageView;
    /**
     * Shift on screen, copied from ATOL.getCurrentShift() at the start of SetupActivity. Click
     * handlers read its fields when clicked, so they see the shift as it stood after the latest
     * refresh.
     */
    private ScheduleShiftObject shift;
    Bundle extras;
    /**
     * Filled from the "shiftid" extra when the activity is opened from a notification, and passed
     * to RefreshShifts so that shift is selected after reloading.
     */
    public Integer shiftID;
    Button btnTradeShift;
    Button btnTradeWithAnyone;
    Button btnCheckIn;
    Button btnCheckOut;
    Button btnMassage;
    Button btnDropShift;
    Button btnProposeTrade;
    Button btnRespondToTrade;
    Button btnCancelTrade;
    Button btnAcceptTrade;
    Button btnRejectTrade;
    Button btnTakeShift;
    Button btnCurrentMassage;
    Button btnShiftSummary;

    TextView txtLocation;
    TextView txtDate;
    TextView txtTypeRate;
    TextView txtCategory;
    TextView txtPublicNotes;
    TextView txtProposeTrade;
    TextView txtRespondToTrade;
    TextView txtCancelTrade;
    TextView txtAcceptTrade;
    TextView txtRejectTrade;
    TextView txtTakeShift;
    TextView txtTradeDetails;

    /**
     * Users listed by SelectLMTAdapter; replaced in LoadSelectLMT by the filtered search result
     * before the adapter is attached.
     */
    public UserCollection userCollection;
    /**
     * Inflated anew on each SetupActivity run and reused by every open of the matching dialog, so
     * each load method first detaches it from any earlier parent.
     */
    public View selectShiftLayoutView;
    public View selectLMTLayoutView;
    public ListView shiftResults;
    public ListView lmtResults;
    /**
     * Shared by both shift-picker adapters; LoadRespondToShiftTradeSelectShift and
     * LoadOfferShiftTradeSelectShift assign it before attaching their adapter.
     */
    public ScheduleShiftCollection shiftCollection;
    public AlertDialog selectShiftDialog;
    public AlertDialog selectLMTDialog;

    /**
     * Static, so the latest dialog from any instance is what onDestroy dismisses; each new
     * confirmation dialog replaces the reference.
     */
    public static AlertDialog alert;
    /**
     * Replaced by every CheckIn, CheckOut and RefreshShifts call; callbacks dismiss whichever
     * progress dialog the field holds when they run.
     */
    public static ProgressDialog pd;

    /**
     * Picasso keeps only a weak reference to a Target, so each row's Target is added here to keep
     * it reachable until its bitmap arrives. The list gains one entry per row view built.
     */
    final List<Target> imgTargets = new ArrayList<>();

    /**
     * Only binds views and starts location lookup; shift data is filled in later by onResume
     * through RefreshShifts. Any exception is passed to ATOL.HandleError instead of ending the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shift_detail);

        try{
            // Must exist before SetupGPS, which calls getLocationNew at once when location
            // permission is already granted.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            SetupScreen();
            SetupGPS();
        } catch (Exception ex) {
            ATOL.HandleError(ex, "onCreate");
        }
    }

    /**
     * Binds every widget and hides the trade and check-in controls, so SetupActivity starts from a
     * known state on each refresh. btnCheckOut, btnMassage and btnShiftSummary are not reset here;
     * they keep their current visibility until a SetupActivity branch sets them.
     */
    public void SetupScreen()
    {
        btnTradeShift = (Button)this.findViewById(R.id.btnTradeShift);
        btnTradeWithAnyone = (Button)this.findViewById(R.id.btnTradeWithAnyone);
        btnCheckIn = (Button)this.findViewById(R.id.btnCheckIn);
        btnCheckOut = (Button)this.findViewById(R.id.btnCheckOut);
        btnMassage = (Button)this.findViewById(R.id.btnMassage);
        btnDropShift = (Button)this.findViewById(R.id.btnDropShift);
        btnProposeTrade = (Button)this.findViewById(R.id.btnProposeTrade);
        btnRespondToTrade = (Button)this.findViewById(R.id.btnRespondToTrade);
        btnCancelTrade = (Button)this.findViewById(R.id.btnCancelTrade);
        btnAcceptTrade = (Button)this.findViewById(R.id.btnAcceptTrade);
        btnRejectTrade = (Button)this.findViewById(R.id.btnRejectTrade);
        btnTakeShift = (Button)this.findViewById(R.id.btnTakeShift);
        btnCurrentMassage = (Button)this.findViewById(R.id.btnCurrentMassage);
        btnShiftSummary = (Button)this.findViewById(R.id.btnShiftSummary);
        txtLocation = (TextView)this.findViewById(R.id.txtLocation);
        txtDate = (TextView)this.findViewById(R.id.txtDate);
        txtTypeRate = (TextView)this.findViewById(R.id.txtTypeRate);
        txtCategory = (TextView)this.findViewById(R.id.txtCategory);
        txtPublicNotes = (TextView)this.findViewById(R.id.txtPublicNotes);
        txtProposeTrade = (TextView)this.findViewById(R.id.txtProposeTrade);
        txtRespondToTrade = (TextView)this.findViewById(R.id.txtRespondToTrade);
        txtCancelTrade = (TextView)this.findViewById(R.id.txtCancelTrade);
        txtAcceptTrade = (TextView)this.findViewById(R.id.txtAcceptTrade);
        txtRejectTrade = (TextView)this.findViewById(R.id.txtRejectTrade);
        txtTakeShift = (TextView)this.findViewById(R.id.txtTakeShift);
        txtTradeDetails = (TextView)this.findViewById(R.id.txtTradeDetails);


        btnTradeShift.setVisibility(View.GONE);
        btnTradeWithAnyone.setVisibility(View.GONE);
        btnCheckIn.setVisibility(View.GONE);
        btnDropShift.setVisibility(View.GONE);
        btnProposeTrade.setVisibility(View.GONE);
        btnRespondToTrade.setVisibility(View.GONE);
        btnCancelTrade.setVisibility(View.GONE);
        btnAcceptTrade.setVisibility(View.GONE);
        btnRejectTrade.setVisibility(View.GONE);
        btnTakeShift.setVisibility(View.GONE);
        btnCurrentMassage.setVisibility(View.GONE);

        txtCategory.setVisibility(View.GONE);
        txtPublicNotes.setVisibility(View.GONE);
        txtProposeTrade.setVisibility(View.GONE);
        txtRespondToTrade.setVisibility(View.GONE);
        txtCancelTrade.setVisibility(View.GONE);
        txtAcceptTrade.setVisibility(View.GONE);
        txtRejectTrade.setVisibility(View.GONE);
        txtTakeShift.setVisibility(View.GONE);
        txtTradeDetails.setVisibility(View.GONE);
    }

    /**
     * Every value is read as a string and parsed. A missing key, or a value that is null or not
     * numeric, throws an exception, which is logged.
     */
    public void finishCheckIn(JSONObject data) {
        try {
            double shiftRevenue = Double.parseDouble(data.getString("ShiftRevenue"));
            double shiftAmountDue = Double.parseDouble(data.getString("ShiftAmountDue"));
            double scheduleRevenue = Double.parseDouble(data.getString("ScheduleRevenue"));
            double scheduleAmountDue = Double.parseDouble(data.getString("ScheduleAmountDue"));
            int shiftMassageMinutes = Integer.parseInt(data.getString("ShiftMassageMinutes"));
            int shiftMassageCount = Integer.parseInt(data.getString("ShiftMassageCount"));
            int scheduleMassageMinutes = Integer.parseInt(data.getString("ScheduleMassageMinutes"));
            int scheduleMassageCount = Integer.parseInt(data.getString("ScheduleMassageCount"));

            ShiftSummaryObject summary = new ShiftSummaryObject();
            summary.ShiftRevenue = shiftRevenue;
            summary.ShiftAmountDue = shiftAmountDue;
            summary.ScheduleRevenue = scheduleRevenue;
            summary.ScheduleAmountDue = scheduleAmountDue;
            summary.ScheduleMassageCount = scheduleMassageCount;
            summary.ScheduleMassageMinutes = scheduleMassageMinutes;
            summary.ShiftMassageMinutes = shiftMassageMinutes;
            summary.ShiftMassageCount = shiftMassageCount;

            // Stored through ATOL before the shift is marked checked in, so the summary is in
            // place when the screen is redrawn.
            ATOL.setCurrentShiftSummary(summary);

            // The shift is recorded as both current and checked-in. With the two ids equal,
            // RefreshShifts redraws from memory without a network call and lands in the "checked
            // in, not checked out" branch.
            shift.CheckedIn = true;
            shift.CheckedOut = false;
            ATOL.setCurrentShift(shift);
            ATOL.setCurrentCheckedInShift(shift);
            // A fresh empty array starts this check-in's massage list. Clearing canCheckBackIn
            // stops SetupActivity from offering "Check Back In" later.
            ATOL.setCurrentJSONMassages(new JSONArray());
            ATOL.canCheckBackIn = false;

            RefreshShifts(null);
        } catch (Exception e) {
            ATOL.HandleError(e, "finishCheckIn");
        }
    }

    /**
     * Checks out of ATOL.getCurrentShift() with the last stored coordinates. On a true result it
     * clears the checked-in session state, then either opens ShiftSummary (MassageLogged pay type)
     * or reloads the shift. A false result or a service error only shows a message and leaves all
     * session state unchanged.
     */
    public void CheckOut() {
        try {
            // Guarantees a non-null massage array before the offline check-out call runs.
            if (ATOL.getCurrentJSONMassages() == null) {
                ATOL.setCurrentJSONMassages(new JSONArray());
            }
            // A non-cancelable progress dialog blocks the screen until one of the two callbacks
            // dismisses it.
            pd = new ProgressDialog(ShiftDetail.this, R.style.relivDialog);
            pd.setCancelable(false);
            pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            pd.show();
            WebServiceHandler.CheckOutOfShiftOffline(
                    ATOL.getCurrentShift().ShiftID,
                    "Android",
                    ATOL.lon,
                    ATOL.lat, new WebServiceHandler.CheckOutOfShiftListener() {
                        @Override
                        public void onCompleted(Boolean success) {
                            if (pd != null)
                                pd.dismiss();

                            // Clearing the checked-in shift here matters: RefreshShifts then takes
                            // the network path instead of the in-memory shortcut.
                            if (success) {
                                ATOL.setCurrentJSONMassages(null);
                                ATOL.setCurrentMassageID(null);
                                ATOL.setCurrentCheckedInShift(null);
                                ATOL.setNextShift(null);

                                if (shift.LocationPayTypeCode.equals("MassageLogged")) {
                                    Intent i = new Intent(ShiftDetail.this, ShiftSummary.class);
                                    startActivity(i);
                                } else {
                                    RefreshShifts(null);
                                }
                            } else {
                                Toast.makeText(ShiftDetail.this, "Error checking out.  Please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new WebServiceHandler.ErrorListener() {
                        @Override
                        public void onError(Exception ex, ExceptionTypes type) {
                            if (pd != null)
                                pd.dismiss();

                            // A connection failure only gets a message; other errors are also
                            // passed to ATOL.HandleError.
                            if (type == ExceptionTypes.IOException) {
                                Toast.makeText(ShiftDetail.this, "Could not find an internet connection.  Please try again.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ShiftDetail.this, "Error checking out.  Please try again.", Toast.LENGTH_LONG).show();
                                ATOL.HandleError(ex, "CheckOut_CheckOutOfShit");
                            }

                        }
                    }
            );
        } catch (Exception ex) {
            ATOL.HandleError(ex, "CheckOut");
        }
    }

    /**
     * Runs two calls in a chain: CheckIntoShiftOffline and then, on success,
     * GetShiftMassageSummary, whose data goes to finishCheckIn. The progress dialog stays up
     * through both and is dismissed on whichever branch ends the chain. The summary request reads
     * the shift id from ATOL.getCurrentShift(), which SetupActivity also copied into shift.
     */
    public void CheckIn() {
        pd = new ProgressDialog(ShiftDetail.this, R.style.relivDialog);
        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        pd.show();
        WebServiceHandler.CheckIntoShiftOffline(
                shift.ShiftID,
                "Android",
                ATOL.lon,
                ATOL.lat, new WebServiceHandler.CheckIntoShiftOfflineListener() {
                    @Override
                    public void onCompleted(Boolean success) {
                        // On a false result the chain stops here, with a message, and the summary
                        // is not requested.
                        if (!success) {
                            if (pd != null)
                                pd.dismiss();
                            Toast.makeText(ShiftDetail.this, "Error checking in.  Please try again.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        WebServiceHandler.GetShiftMassageSummary(ATOL.getCurrentShift().ShiftID, new WebServiceHandler.GetShiftMassageSummaryListener() {
                            @Override
                            public void onCompleted(JSONObject data) {
                                if (pd != null)
                                    pd.dismiss();

                                finishCheckIn(data);
                            }
                        }, new WebServiceHandler.ErrorListener() {
                            @Override
                            public void onError(Exception ex, ExceptionTypes type) {
                                // If the summary fails after a successful check-in, the error is
                                // logged and finishCheckIn does not run, so this screen does not
                                // mark the shift checked in.
                                if (pd != null)
                                    pd.dismiss();
                                ATOL.HandleError(ex, "CheckIn_GetshiftMassagesSummary");
                            }
                        });
                    }
                }, new WebServiceHandler.ErrorListener() {
                    @Override
                    public void onError(Exception ex, ExceptionTypes type) {
                        if (pd != null)
                            pd.dismiss();

                        // Same handling as check-out: a connection failure gets its own message,
                        // anything else is also logged.
                        if (type == ExceptionTypes.IOException) {
                            Toast.makeText(ShiftDetail.this, "Could not find an internet connection.  Please try again.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ShiftDetail.this, "Error checking in.  Please try again.", Toast.LENGTH_LONG).show();
                            ATOL.HandleError(ex, "CheckIn_CheckIntoShiftOffline");
                        }
                    }
                }
        );
    }

    /**
     * Reads the current shift, fills the header, then walks one decision tree. If the shift has no
     * user, it can be picked up. If it belongs to the current user, it is split by checked out,
     * checked in, or not yet, and then by trade state. If it belongs to someone else, it is split
     * by trade state. Only the chosen branch makes its buttons visible and binds their listeners.
     * The else-if chains are tested in order, so the first match wins.
     */
    public void SetupActivity()
    {
        shift = ATOL.getCurrentShift();

        selectShiftLayoutView = getLayoutInflater().inflate(R.layout.select_shift, null);
        selectLMTLayoutView = getLayoutInflater().inflate(R.layout.select_lmt, null);

        UserObject me = ATOL.getCurrentUser();

        txtLocation.setText(shift.LocationName);

        // The start line shows weekday, date and time, the end line only the time, both in the
        // user's time zone, joined with " - ". The two leading spaces in the pattern are part of
        // the output.
        SimpleDateFormat formatter = new SimpleDateFormat("  EEE, MMM d yyyy h:mm aa");
        formatter.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

        String txtStart = formatter.format(shift.ShiftStart);

        formatter = new SimpleDateFormat("h:mm aa");
        formatter.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

        String txtEnd = formatter.format(shift.ShiftEnd);

        txtDate.setText(txtStart + " - " + txtEnd);

        // Currency follows the device's default locale. The rate is labelled per minute for the
        // MassageLogged pay type and per hour otherwise, and the massage button is hidden for
        // every other pay type.
        String hourlyRate = NumberFormat.getCurrencyInstance().format(shift.HourlyRate);
        String payType = "hour";

        if (shift.LocationPayTypeCode.equals("MassageLogged")) {
            payType = "minute";
        } else {
            btnMassage.setVisibility(View.GONE);
        }

        txtTypeRate.setText(shift.ShiftTypeDescription + " " + hourlyRate + " / " + payType);

        // ShiftCategory and PublicNotes must be non-null here; an empty value hides its text view.
        if (shift.ShiftCategory.length() > 0) {
            txtCategory.setVisibility(View.VISIBLE);
            txtCategory.setText(shift.ShiftCategory);
        } else {
            txtCategory.setVisibility(View.GONE);
        }

        if (shift.PublicNotes.length() > 0) {
            txtPublicNotes.setVisibility(View.VISIBLE);
            txtPublicNotes.setText(shift.PublicNotes);
        } else {
            txtPublicNotes.setVisibility(View.GONE);
        }

        SimpleDateFormat tradeDateFormat = new SimpleDateFormat("  EEE, MMM d yyyy h:mm aa");
        tradeDateFormat.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

        // A null UserID marks an unassigned shift; picking it up refreshes the screen on success.
        if (shift.UserID == null) {
            txtTradeDetails.setVisibility(View.VISIBLE);
            txtTradeDetails.setText(Html.fromHtml("This shift is available for pick up.  If you want to work this shift, click pickup below."));

            btnTakeShift.setVisibility(View.VISIBLE);
            btnTakeShift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TakeOpenShift(shift.ShiftID, true);
                }
            });
        } else if (shift.UserID.equals(me.UserID)) {
            // A checked-out shift shows only the summary button (for MassageLogged) and, while
            // ATOL.canCheckBackIn is true, a "Check Back In" button that asks for confirmation and
            // then runs the normal CheckIn chain.
            if (shift.CheckedOut) {
                btnCheckIn.setVisibility(View.GONE);
                btnCheckOut.setVisibility(View.GONE);
                btnMassage.setVisibility(View.GONE);

                txtTradeDetails.setVisibility(View.VISIBLE);
                txtTradeDetails.setText("You worked this shift.");

                if (shift.LocationPayTypeCode.equals("MassageLogged")) {
                    btnShiftSummary.setVisibility(View.VISIBLE);
                    btnShiftSummary.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent i = new Intent(ShiftDetail.this, ShiftSummary.class);
                            startActivity(i);
                        }
                    });
                }

                if (ATOL.canCheckBackIn) {
                    btnCheckIn.setVisibility(View.VISIBLE);
                    btnCheckIn.setText("Check Back In");
                    btnCheckIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(ShiftDetail.this);
                            String title="CHECK BACK IN?";
                            String message="You are already checked out of this shift.  Do you want to check back in?";
                            builder1.setTitle(title);
                            builder1.setMessage(message);
                            builder1.setCancelable(true);
                            builder1.setNegativeButton("CANCEL", null);
                            builder1.setPositiveButton("CHECK IN", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try
                                    {
                                        CheckIn();
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            });
                            alert = builder1.create();
                            alert.show();
                        }
                    });
                }
            } else if (shift.CheckedIn && !shift.CheckedOut) {
                if (shift.LocationPayTypeCode.equals("MassageLogged")) {
                    btnShiftSummary.setVisibility(View.VISIBLE);
                    btnShiftSummary.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent i = new Intent(ShiftDetail.this, ShiftSummary.class);
                            startActivity(i);
                        }
                    });
                }

                btnCheckOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ShiftDetail.this);
                        String title="CHECK OUT?";
                        String message="Ready to check out and end this shift?";
                        builder1.setTitle(title);
                        builder1.setMessage(message);
                        builder1.setCancelable(true);
                        builder1.setNegativeButton("CANCEL", null);
                        builder1.setPositiveButton("CHECK OUT", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CheckOut();
                            }
                        });
                        alert = builder1.create();
                        alert.show();
                    }
                });

                btnMassage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            Intent i = new Intent(ShiftDetail.this, Massage.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        catch (Exception ex) {

                        }
                    }
                });

                btnCurrentMassage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent i = new Intent(ShiftDetail.this, MassageSession.class);
                        startActivity(i);
                    }
                });

                // A massage in progress shows only "current massage"; check-out and starting a new
                // massage stay hidden until the current massage id is cleared.
                if (ATOL.getCurrentMassageID() != null) {
                    btnCurrentMassage.setVisibility(View.VISIBLE);
                    btnCheckOut.setVisibility(View.GONE);
                    btnMassage.setVisibility(View.GONE);
                } else {
                    btnCurrentMassage.setVisibility(View.GONE);
                    btnCheckOut.setVisibility(View.VISIBLE);
                    btnMassage.setVisibility(View.VISIBLE);
                }

                // Only when no massage is running is a check-out forced. This happens once the
                // time is past ShiftEnd plus 6 hours (a shift ending at 5:00 PM triggers it after
                // 11:00 PM), or past the next shift's start. Both tests are made, and each one
                // that holds opens ForceCheckOut.
                if (ATOL.getCurrentMassageID() == null) {
                    Date date = shift.ShiftEnd;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.HOUR, 6);

                    Date newDate = cal.getTime();
                    Date now = new Date();
                    if (now.after(newDate)) {
                        btnCheckOut.setVisibility(View.VISIBLE);
                        btnMassage.setVisibility(View.GONE);
                        ForceCheckOut();
                    }

                    if (ATOL.getNextShift() != null && now.after(ATOL.getNextShift().ShiftStart)) {
                        btnCheckOut.setVisibility(View.VISIBLE);
                        btnMassage.setVisibility(View.GONE);

                        ForceCheckOut();
                    }
                }

            } else {
                btnCheckOut.setVisibility(View.GONE);
                btnMassage.setVisibility(View.GONE);

                // Check-in is offered only when no shift is checked in at all. The window opens 15
                // minutes before start (a 9:00 AM shift after 8:45 AM), and this test sets no
                // later limit.
                if (ATOL.getCurrentCheckedInShift() == null) {
                    Date date = shift.ShiftStart;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.MINUTE, -15);
                    Date newDate = cal.getTime();
                    Date now = new Date();

                    if (now.after(newDate)) {
                        btnCheckIn.setVisibility(View.VISIBLE);
                        btnCheckIn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                CheckIn();
                            }
                        });

                        // Returning here skips all trade options while check-in is available.
                        return;
                    }
                }

                // With no pending trade the owner can trade with a chosen user (LoadSelectLMT),
                // trade with anyone (null user id) or drop the shift (trade type "Pickup").
                if (!shift.HasPendingTrade) {
                    txtTradeDetails.setVisibility(View.VISIBLE);
                    txtTradeDetails.setText(Html.fromHtml("You are scheduled to work this shift."));

                    btnTradeShift.setVisibility(View.VISIBLE);
                    btnTradeShift.setBackgroundResource(R.drawable.status_darkblue);
                    btnTradeShift.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            LoadSelectLMT();
                        }
                    });

                    btnTradeWithAnyone.setVisibility(View.VISIBLE);
                    btnTradeWithAnyone.setBackgroundResource(R.drawable.status_darkblue);
                    btnTradeWithAnyone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            OfferShiftTrade(shift.ShiftID, "Trade", null, null, true);
                        }
                    });

                    btnDropShift.setVisibility(View.VISIBLE);
                    btnDropShift.setBackgroundResource(R.drawable.status_darkblue);
                    btnDropShift.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            OfferShiftTrade(shift.ShiftID, "Pickup", null, null, true);
                        }
                    });
                } else if (shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Open") && !shift.TradeOriginatorUserID.equals(me.UserID)) {
                    txtTradeDetails.setVisibility(View.VISIBLE);
                    ScheduleShiftObject tradeshift = findShift(shift.TradeShiftID);
                    String txtTradeStart = tradeDateFormat.format(tradeshift.ShiftStart);

                    txtTradeDetails.setText(Html.fromHtml(tradeshift.UserFirstName + " " + tradeshift.UserLastName + " wants to trade their shift on <br/> " + txtTradeStart));

                    btnAcceptTrade.setVisibility(View.VISIBLE);
                    btnAcceptTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            RespondToShiftTrade(shift.TradeShiftID, shift.ShiftID, false);
                        }
                    });

                    btnRejectTrade.setVisibility(View.VISIBLE);
                    btnRejectTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            CancelTrade(shift.TradeShiftID, true);
                        }
                    });
                } else if (shift.TradeStatusCode.equals("Open")) {
                    if (shift.TradeTypeCode.equals("Pickup")) {
                        txtTradeDetails.setVisibility(View.VISIBLE);
                        txtTradeDetails.setText(Html.fromHtml("You have made this shift available for pickup. <strong>You are still scheduled to work this shift until someone picks it up.</strong>  You may cancel this trade if you want."));

                        btnCancelTrade.setVisibility(View.VISIBLE);
                        btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                CancelTrade(shift.ShiftID, true);
                            }
                        });
                    } else if (shift.TradeTypeCode.equals("Trade") && shift.TradeUserID == null) {
                        txtTradeDetails.setVisibility(View.VISIBLE);
                        txtTradeDetails.setText(Html.fromHtml("You have offered this shift for Trade with anyone.  You may cancel this trade if you want."));

                        btnCancelTrade.setVisibility(View.VISIBLE);
                        btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                CancelTrade(shift.ShiftID, true);
                            }
                        });
                    } else if (shift.TradeTypeCode.equals("Trade") && shift.TradeUserID != null) {
                        txtTradeDetails.setVisibility(View.VISIBLE);
                        // The target user's name is found by searching the shift location's users
                        // for TradeUserID; the first match wins, and the name stays empty if none
                        // matches. On an error nothing is set, and the cancel button stays hidden.
                        WebServiceHandler.SearchUsers(shift.LocationID, new WebServiceHandler.SearchUsersListener() {
                            @Override
                            public void onCompleted(UserCollection collection) {
                                String name = "";
                                for (int i = 0; i < collection.Items.length; i++) {
                                    if (shift.TradeUserID.equals(collection.Items[i].UserID)) {
                                        name  = collection.Items[i].FirstName + " " + collection.Items[i].LastName;
                                        break;
                                    }
                                }

                                txtTradeDetails.setText(Html.fromHtml("You have offered this shift for Trade with " + name + ".  You may cancel this trade if you want."));

                                btnCancelTrade.setVisibility(View.VISIBLE);
                                btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        CancelTrade(shift.ShiftID, true);
                                    }
                                });
                            }


                        }, new WebServiceHandler.ErrorListener() {
                            @Override
                            public void onError(Exception ex, ExceptionTypes type) {

                            }
                        });
                    }
                } else if (shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Initiated") && !shift.TradeOriginatorUserID.equals(me.UserID)) {
                    ScheduleShiftObject tradeshift = findShift(shift.TradeShiftID);
                    String txtTradeStart = tradeDateFormat.format(tradeshift.ShiftStart);

                    txtTradeDetails.setVisibility(View.VISIBLE);
                    txtTradeDetails.setText(Html.fromHtml("You have you responded to " + tradeshift.UserFirstName + " " + tradeshift.UserLastName + " for their shift on <br/><br/>" + txtTradeStart));

                    btnCancelTrade.setVisibility(View.VISIBLE);
                    btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            CancelTrade(shift.TradeShiftID, true);
                        }
                    });
                } else if (shift.TradeStatusCode.equals("Initiated")) {
                    txtTradeDetails.setVisibility(View.VISIBLE);

                    ScheduleShiftObject tradeshift = findShift(shift.TradeShiftID);
                    String txtTradeStart = tradeDateFormat.format(tradeshift.ShiftStart);

                    txtTradeDetails.setText(Html.fromHtml(tradeshift.UserFirstName + " " + tradeshift.UserLastName + " has responded to your trade request.  They would like to offer you their shift on </br> " + txtTradeStart));

                    btnAcceptTrade.setVisibility(View.VISIBLE);
                    btnAcceptTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ConfirmShiftTrade(shift.ShiftID);
                        }
                    });

                    btnRejectTrade.setVisibility(View.VISIBLE);
                    btnRejectTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            CancelTrade(shift.ShiftID, true);
                        }
                    });
                }
            }
        } else if (shift.UserID != null && !shift.UserID.equals(me.UserID)) {
            if (!shift.HasPendingTrade) {
                txtTradeDetails.setVisibility(View.VISIBLE);
                txtTradeDetails.setText(Html.fromHtml("You may propose a trade for this shift if you are available to work it."));

                btnProposeTrade.setVisibility(View.VISIBLE);
                btnProposeTrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        LoadOfferShiftTradeSelectShift();
                    }
                });
            } else if (shift.TradeUserID != null && shift.TradeUserID.equals(me.UserID) && shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Open") && !shift.TradeOriginatorUserID.equals(me.UserID)) {
                if (shift.TradeShiftID != null) {
                    txtTradeDetails.setVisibility(View.VISIBLE);

                    ScheduleShiftObject tradeshift = findShift(shift.TradeShiftID);
                    String txtTradeStart = tradeDateFormat.format(tradeshift.ShiftStart);

                    txtTradeDetails.setText(Html.fromHtml(shift.UserFirstName + " " + shift.UserLastName + " would like to trade this shift for your shift on <br />" + txtTradeStart + " <br /><br /> Click Accept or Reject below."));

                    btnAcceptTrade.setVisibility(View.VISIBLE);
                    btnAcceptTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            RespondToShiftTrade(shift.ShiftID, shift.TradeShiftID, true);
                        }
                    });

                    btnCancelTrade.setVisibility(View.VISIBLE);
                    btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            CancelTrade(shift.ShiftID, false);
                        }
                    });
                } else {
                    txtTradeDetails.setVisibility(View.VISIBLE);
                    String txtTradeStart = tradeDateFormat.format(shift.ShiftStart);
                    txtTradeDetails.setText(Html.fromHtml(shift.UserFirstName + " " + shift.UserLastName + " would like to trade their shift on <br/>" + txtTradeStart));

                    btnRespondToTrade.setVisibility(View.VISIBLE);
                    btnRespondToTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            LoadRespondToShiftTradeSelectShift();
                        }
                    });

                    btnCancelTrade.setVisibility(View.VISIBLE);
                    btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            CancelTrade(shift.ShiftID, true);
                        }
                    });
                }
            } else if (shift.TradeUserID != null && shift.TradeUserID.equals(me.UserID) && shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Initiated") && !shift.TradeOriginatorUserID.equals(me.UserID)) {
                ScheduleShiftObject tradeshift = findShift(shift.TradeShiftID);
                String txtTradeStart = tradeDateFormat.format(tradeshift.ShiftStart);

                txtTradeDetails.setVisibility(View.VISIBLE);
                txtTradeDetails.setText(Html.fromHtml("You offered your shift on " + txtTradeStart + " for this shift.  Waiting for other LMT to respond."));

                btnCancelTrade.setVisibility(View.VISIBLE);
                btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        CancelTrade(shift.ShiftID, true);
                    }
                });
            } else if (shift.TradeUserID != null && shift.TradeUserID.equals(me.UserID) && shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Initiated") && shift.TradeOriginatorUserID.equals(me.UserID)) {
                // Initiated trade that the current user both started and is the target of: nothing is shown
            } else if (shift.UserID != null && !shift.UserID.equals(me.UserID) && shift.TradeTypeCode.equals("Trade") && shift.TradeUserID == null && shift.HasPendingTrade && shift.TradeStatusCode.equals("Open")) {
                txtTradeDetails.setVisibility(View.VISIBLE);
                txtTradeDetails.setText(Html.fromHtml("This shift is available to trade. <br/><br/> Select a shift to offer in return"));

                btnRespondToTrade.setVisibility(View.VISIBLE);
                btnRespondToTrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        LoadRespondToShiftTradeSelectShift();
                    }
                });
            } else if (shift.UserID != null && !shift.UserID.equals(me.UserID) && shift.TradeTypeCode.equals("Pickup") && shift.TradeUserID == null && shift.HasPendingTrade) {
                txtTradeDetails.setVisibility(View.VISIBLE);
                txtTradeDetails.setText(Html.fromHtml("This shift is available for pick up.  If you want to work this shift, click pickup."));

                btnTakeShift.setVisibility(View.VISIBLE);
                btnTakeShift.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        RespondToShiftTrade(shift.ShiftID, shift.TradeShiftID, true);
                    }
                });
            } else if (shift.TradeOriginatorUserID != null && shift.TradeOriginatorUserID.equals(me.UserID) && shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Open")) {
                txtTradeDetails.setVisibility(View.VISIBLE);

                ScheduleShiftObject tradeshift = findShift(shift.TradeShiftID);
                String txtTradeStart = tradeDateFormat.format(tradeshift.ShiftStart);

                txtTradeDetails.setText(Html.fromHtml("You offered your shift on " + txtTradeStart + " for this shift.  Waiting for other LMT to respond."));

                btnCancelTrade.setVisibility(View.VISIBLE);
                btnCancelTrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        CancelTrade(shift.TradeShiftID, true);
                    }
                });
            }
        }
    }
        /**
         * The dialog is cancelable, so dismissing it leaves the user checked in. SetupActivity
         * runs on each refresh and opens it again while the forcing conditions still hold.
         */
        private void ForceCheckOut()
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        String title="CHECK OUT";
        String message="Your previous shift has ended.  Please check out.";
        builder1.setTitle(title);
        builder1.setMessage(message);
        builder1.setCancelable(true);
        builder1.setNegativeButton("CANCEL", null);
        builder1.setPositiveButton("CHECK OUT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CheckOut();
            }
        });
        alert = builder1.create();
        alert.show();
    }

    /**
     * Set again on every refresh. The title is "Shift Detail" for an unassigned shift, and the
     * assigned user's name otherwise.
     */
    private void SetupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tv = (TextView) toolbar.findViewById(R.id.txtActionBarTitle);

        if (ATOL.getCurrentShift().UserID == null) {
            tv.setText("Shift Detail");
        } else {
            String name = ATOL.getCurrentShift().UserFirstName + " " + ATOL.getCurrentShift().UserLastName;
            tv.setText(name);
        }
    }

    /**
     * Asks for fine location with request code 2. The answer arrives in
     * onRequestPermissionsResult, which reads grantResults without checking the code.
     */
    private void SetupGPS()
    {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else {
            getLocationNew();
        }
    }

    /**
     * Takes only the last known location, once. The result arrives asynchronously, so until it
     * does ATOL.lat and ATOL.lon keep whatever they held, and those values go with any check-in or
     * check-out started in the meantime.
     */
    @SuppressLint("MissingPermission")
    public void getLocationNew() {

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            ATOL.lat = location.getLatitude();
                            ATOL.lon = location.getLongitude();
                        }
                    }
                });
    }

    /**
     * Lists userCollection in the trade-with-user dialog. Tapping a row offers this shift to that
     * user as a trade and refreshes on success; OfferShiftTrade closes the dialog. getView
     * inflates a new row on every call and does not reuse convertView.
     */
    private class SelectLMTAdapter extends BaseAdapter {

        public SelectLMTAdapter(){

        }

        /**
         * If userCollection has not arrived yet the access throws, and the list reports 0 rows.
         */
        public int getCount() {
            try {
                return userCollection.Items.length;
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "SelectLMTAdapter_getCount");
                return 0;
            }
        }

        public Object getItem(int position) {
            try {
                return userCollection.Items[position];
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "SelectLMTAdapter_getItem");
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = null;
            try {
                vi = getLayoutInflater().inflate(R.layout.lmt_item, null, true);
                final UserObject lmt = userCollection.Items[position];

                TextView txtName = (TextView) vi.findViewById(R.id.txtLMTName);
                txtName.setText(lmt.FirstName + " " + lmt.LastName);

                RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.rlLMT);
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        OfferShiftTrade(shift.ShiftID, "Trade", lmt.UserID, null, true);
                    }
                });

                // mImageView is a single shared field, so each bitmap that arrives points it at
                // its own row before DisplayCircleImage draws into it.
                final ImageView ivProfilePic = (ImageView)vi.findViewById(R.id.ivProfilePic);

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        try
                        {
                            mImageView = ivProfilePic;
                            DisplayCircleImage(bitmap);
                        }
                        catch(Exception ex)
                        {
                            ATOL.HandleError(ex, "SelectLMTAdapter_getView_onBitmapLoaded");
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        ATOL.HandleError(new Exception("Error loading image from picasso"), "SelectLMTAdapter_getView_onBitmapFailed");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                imgTargets.add(target);
                // A blank URL skips loading, so the row keeps the layout's own image. A null URL
                // throws here; the catch below logs it, and the row is still returned.
                if(!lmt.ProfileImageURL.trim().equals(""))
                {
                    Picasso.with(getApplicationContext())
                            .load(lmt.ProfileImageURL)
                            .into(target);
                }

            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "SelectLMTAdapter_getView");
            }
            return vi;
        }

    }

    /**
     * Picker used when responding to another user's trade. Tapping one of the listed shifts offers
     * it in return for the shift on screen, then refreshes on success.
     */
    private  class RespondToShiftTradeSelectShiftAdapter extends BaseAdapter {
        public RespondToShiftTradeSelectShiftAdapter(){

        }
        public int getCount() {
            try {
                return shiftCollection.Items.length;
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "RespondToShiftTradeSelectShiftAdapter_getCount");
                return 0;
            }
        }
        public Object getItem(int position) {
            try {
                return shiftCollection.Items[position];
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "RespondToShiftTradeSelectShiftAdapter_getItem");
                return null;
            }
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = null;
            try {
                vi = getLayoutInflater().inflate(R.layout.myshifts_item, null, true);
                final ScheduleShiftObject selectedShift = shiftCollection.Items[position];

                TextView txtDate = (TextView) vi.findViewById(R.id.txtDate);
                TextView txtLocation = (TextView) vi.findViewById(R.id.txtLocation);
                TextView txtCategory = (TextView) vi.findViewById(R.id.txtCategory);
                TextView txtBigDate = (TextView) vi.findViewById(R.id.txtBigDate);
                TextView txtBigMonth = (TextView) vi.findViewById(R.id.txtBigMonth);
                TextView txtStatus = (TextView) vi.findViewById(R.id.txtStatus);

                // The row shows the full start time, plus a large day-of-month ("d") and short
                // month ("MMM") badge, each in the user's time zone.
                SimpleDateFormat df = new SimpleDateFormat("  EEE, MMM d yyyy h:mm aa");
                df.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

                String txtStart = df.format(selectedShift.ShiftStart);
                txtDate.setText(txtStart);
                txtLocation.setText(selectedShift.LocationName);
                txtCategory.setText(selectedShift.ShiftCategory);

                df = new SimpleDateFormat("d");
                df.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

                txtBigDate.setText(df.format(selectedShift.ShiftStart));

                df = new SimpleDateFormat("MMM");
                df.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtBigMonth.setText(df.format(selectedShift.ShiftStart));

                RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.rlShiftItem);
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The shift on screen goes first and the picked shift second, the same
                        // order the other RespondToShiftTrade calls use.
                        RespondToShiftTrade(shift.ShiftID, selectedShift.ShiftID, true);
                    }
                });

                final ImageView ivProfilePic = (ImageView) vi.findViewById(R.id.ivProfilePic);

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        try {
                            mImageView = ivProfilePic;
                            DisplayCircleImage(bitmap);
                        } catch (Exception ex) {
                            ATOL.HandleError(ex, "RespondToShiftTradeSelectShiftAdapter_getView_onBitmapLoaded");
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        ATOL.HandleError(new Exception("Error loading image from picasso"), "RespondToShiftTradeSelectShiftAdapter_getView_onBitmapfailed");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                imgTargets.add(target);
                if (!selectedShift.ProfileImageURL.trim().equals("")) {
                    Picasso.with(getApplicationContext())
                            .load(selectedShift.ProfileImageURL)
                            .into(target);
                }
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "RespondToShiftTradeSelectShiftAdapter_getView");
            }
            return vi;
        }
    }

    /**
     * Picker used when proposing a trade for another user's shift. Tapping a listed shift offers
     * it as a trade to the shift's owner, naming the shift on screen as the one wanted. Refresh is
     * false, so the activity closes on success, and onDestroy dismisses the picker.
     */
    private  class OfferShiftTradeSelectShiftAdapter extends BaseAdapter {

        public OfferShiftTradeSelectShiftAdapter(){

        }

        public int getCount() {
            try {
                return shiftCollection.Items.length;
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "OfferShiftTradeSelectShiftAdapter_getCount");
                return 0;
            }
        }

        public Object getItem(int position) {
            try {
                return shiftCollection.Items[position];
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "OfferShiftTradeSelectShiftAdapter_getItem");
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = null;
            try {
                vi = getLayoutInflater().inflate(R.layout.myshifts_item, null, true);
                final ScheduleShiftObject selectedShift = shiftCollection.Items[position];

                TextView txtDate = (TextView) vi.findViewById(R.id.txtDate);
                TextView txtLocation = (TextView) vi.findViewById(R.id.txtLocation);
                TextView txtCategory = (TextView) vi.findViewById(R.id.txtCategory);
                TextView txtBigDate = (TextView) vi.findViewById(R.id.txtBigDate);
                TextView txtBigMonth = (TextView) vi.findViewById(R.id.txtBigMonth);
                TextView txtStatus = (TextView) vi.findViewById(R.id.txtStatus);

                SimpleDateFormat df = new SimpleDateFormat("  EEE, MMM d yyyy h:mm aa");
                df.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

                String txtStart = df.format(selectedShift.ShiftStart);
                txtDate.setText(txtStart);
                txtLocation.setText(selectedShift.LocationName);
                txtCategory.setText(selectedShift.ShiftCategory);

                df = new SimpleDateFormat("d");
                df.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

                txtBigDate.setText(df.format(selectedShift.ShiftStart));

                df = new SimpleDateFormat("MMM");
                df.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtBigMonth.setText(df.format(selectedShift.ShiftStart));

                RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.rlShiftItem);
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        OfferShiftTrade(selectedShift.ShiftID, "Trade", shift.UserID, shift.ShiftID, false);
                    }
                });

                final ImageView ivProfilePic = (ImageView) vi.findViewById(R.id.ivProfilePic);

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        try {
                            mImageView = ivProfilePic;
                            DisplayCircleImage(bitmap);
                        }
                        catch(Exception ex)
                        {
                            ATOL.HandleError(ex, "OfferShiftTradeSelectShiftAdapter_getView_onBitmapLoaded");
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        ATOL.HandleError(new Exception("Error loading image from picasso"), "OfferShiftTradeSelectShiftAdapter_getView_onBitmapFailed");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                imgTargets.add(target);
                if (!selectedShift.ProfileImageURL.trim().equals("")) {
                    Picasso.with(getApplicationContext())
                            .load(selectedShift.ProfileImageURL)
                            .into(target);
                }
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "OfferShiftTradeSelectShiftAdapter_getView");
            }
            return vi;
        }
    }

    /**
     * Redraws the screen, reloading the user's shifts first unless the shift on screen is the
     * checked-in one. On a load error it shows a message and closes the activity.
     * ATOL.getCurrentShift() must be non-null on both paths.
     */
    private void RefreshShifts(final Integer shiftID)
    {
        pd = new ProgressDialog(ShiftDetail.this, R.style.relivDialog);
        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        pd.show();

        // An open shift-picker dialog is closed so it does not stay over the redrawn screen.
        if (selectShiftDialog != null && selectShiftDialog.isShowing()) {
            selectShiftDialog.dismiss();
        }

        // In-memory shortcut: the checked-in shift is redrawn from ATOL's copy without a network
        // call, keeping the local check-in state set by finishCheckIn.
        if (ATOL.getCurrentCheckedInShift() != null) {
            if (ATOL.getCurrentShift().ShiftID.equals(ATOL.getCurrentCheckedInShift().ShiftID)) {
                SetupActionBar();
                SetupScreen();
                SetupActivity();
                if (pd != null)
                    pd.dismiss();
                return;
            }
        }
        WebServiceHandler.GetScheduleShiftsForLMT(new WebServiceHandler.GetScheduleShiftsForLMTListener() {
            @Override
            public void onCompleted(ScheduleShiftCollection collection) {
                if (pd != null)
                    pd.dismiss();

                ATOL.setCurrentShifts(collection);
                // The id argument wins; with null, the current shift's own id is used to re-select
                // its fresh copy. If no item matches, the current shift stays the old object.
                Integer id = shiftID;
                if (id == null) {
                    id = ATOL.getCurrentShift().ShiftID;
                }

                for (int i = 0; i < collection.Items.length; i++) {
                    // Items with a null ShiftID are skipped, so the equals call below cannot fail
                    // on them.
                    if (collection.Items[i].ShiftID != null) {
                        if(collection.Items[i].ShiftID.equals(id)) {
                            ATOL.setCurrentShift(collection.Items[i]);
                            break;
                        }
                    }
                }

                SetupActionBar();
                SetupScreen();
                SetupActivity();
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes type) {
                if (pd != null)
                    pd.dismiss();

                if (type == ExceptionTypes.IOException) {
                    Toast.makeText(ShiftDetail.this, "Could not find an internet connection.  Please try again.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ShiftDetail.this, "Loading shift.  Please try again.", Toast.LENGTH_LONG).show();
                    ATOL.HandleError(ex, "RefreshShifts_GetScheduleShiftsForLmt");
                }

                // A failed load closes the screen instead of showing stale data.
                finish();
            }
        });
    }

    /**
     * When refresh is true, the screen reloads after success. When it is false, the activity
     * closes. A failure is reported with a message.
     */
    public void OfferShiftTrade(final Integer shiftID, String tradeType, Integer userID, Integer tradeShiftID, final boolean refresh)
    {
        // A null userID offers the trade to anyone, and a null tradeShiftID offers this shift
        // without asking for a particular one back.
        WebServiceHandler.OfferShiftTrade(shiftID, tradeType, userID, tradeShiftID, new WebServiceHandler.OfferShiftTradeListener() {
            @Override
            public void onCompleted(Boolean success) {
                // Completion runs the same way whatever the success value is. The user-picker
                // dialog, if one was ever opened, is dismissed first.
                if (selectLMTDialog != null) {
                    selectLMTDialog.dismiss();
                }

                if (refresh) {
                    RefreshShifts(null);
                } else {
                    finish();
                }

            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes type) {
                // A failure keeps the screen and any open dialog as they are; only a message and a
                // log entry follow.
                Toast.makeText(ShiftDetail.this, "Error offering this shift.  Please try again.", Toast.LENGTH_LONG).show();
                ATOL.HandleError(ex, "OfferShiftTrade");
            }
        });
    }

    /**
     * The first id is the shift that carries the trade and the second is the shift given in
     * return, which is null for a pickup, as the call sites pass them. Completion refreshes or
     * closes the screen whatever the success value; errors are only logged, with no message.
     */
    public void RespondToShiftTrade(Integer myShiftID, Integer tradeShiftID, final boolean refresh)
    {
        WebServiceHandler.RespondToShiftTrade(myShiftID, tradeShiftID, new WebServiceHandler.RespondToShiftTradeListener() {
            @Override
            public void onCompleted(Boolean success) {
                if (refresh) {
                    RefreshShifts(null);
                } else {
                    finish();
                }
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes type) {
                ATOL.HandleError(ex, "RespondToShiftTrade");
            }
        });
    }

    /**
     * Cancels the trade recorded on the given shift. Completion refreshes or closes the screen;
     * errors are only logged.
     */
    public void CancelTrade(Integer myShiftID, final boolean refresh)
    {
        WebServiceHandler.CancelTrade(myShiftID, new WebServiceHandler.CancelTradeListener() {
            @Override
            public void onCompleted(Boolean success) {
                if (refresh) {
                    RefreshShifts(null);
                } else {
                    finish();
                }
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes type) {
                ATOL.HandleError(ex, "CancelTrade");
            }
        });
    }

    /**
     * Completion closes the screen whatever the success value is; errors are only logged and the
     * screen stays.
     */
    public void ConfirmShiftTrade(Integer myShiftID)
    {
        WebServiceHandler.ConfirmShiftTrade(myShiftID, new WebServiceHandler.ConfirmShiftTradeListener() {
            @Override
            public void onCompleted(Boolean success) {
                finish();
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes type) {
                ATOL.HandleError(ex, "ConfirmShiftTrade");
            }
        });
    }

    /**
     * Claims an unassigned shift for the current user. Completion refreshes or closes the screen;
     * errors are only logged.
     */
    public void TakeOpenShift(Integer shiftID, final boolean refresh)
    {
        WebServiceHandler.TakeOpenShift(shiftID, new WebServiceHandler.TakeOpenShiftListener() {
            @Override
            public void onCompleted(Boolean success) {
                if (refresh) {
                    RefreshShifts(null);
                } else {
                    finish();
                }
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes type) {
                ATOL.HandleError(ex, "TakeOpenShift");
            }
        });

    }

    /**
     * Opens a dialog covering 95% of each screen side (a 1080-pixel-wide screen gives 1026 pixels)
     * listing the user's shifts that FilterShiftsForProposal keeps for the shift on screen. The
     * shared view is detached from any earlier dialog first, because a view can have only one
     * parent. The list is looked up after show(), once the dialog's content exists.
     */
    public void LoadRespondToShiftTradeSelectShift()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShiftDetail.this);

        selectShiftDialog = builder.create();

        if(selectShiftLayoutView.getParent() != null) {
            ((ViewGroup) selectShiftLayoutView.getParent()).removeView(selectShiftLayoutView);
        }

        selectShiftDialog.setView(selectShiftLayoutView);
        int dialogWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.95);
        int dialogHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.95);

        //this will set the size of the shift item dialog
        selectShiftDialog.getWindow().setLayout(dialogWidth, dialogHeight);

        selectShiftDialog.show();

        shiftResults = (ListView)selectShiftDialog.findViewById(R.id.shiftResults);
        // Clearing the adapter first drops rows from an earlier open before shiftCollection is
        // replaced.
        shiftResults.setAdapter(null);
        shiftCollection = ATOL.getCurrentShifts().FilterShiftsForProposal(shift);
        RespondToShiftTradeSelectShiftAdapter adapter = new RespondToShiftTradeSelectShiftAdapter();
        shiftResults.setAdapter(adapter);
    }

    /**
     * Same dialog and candidate shifts as the respond picker, but rows use the proposal adapter,
     * so a tap offers the picked shift to this shift's owner.
     */
    public void LoadOfferShiftTradeSelectShift()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShiftDetail.this);

        selectShiftDialog = builder.create();

        if(selectShiftLayoutView.getParent() != null) {
            ((ViewGroup) selectShiftLayoutView.getParent()).removeView(selectShiftLayoutView);
        }

        selectShiftDialog.setView(selectShiftLayoutView);
        int dialogWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.95);
        int dialogHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.95);

        //this will set the size of the shift item dialog
        selectShiftDialog.getWindow().setLayout(dialogWidth, dialogHeight);

        selectShiftDialog.show();

        shiftResults = (ListView)selectShiftDialog.findViewById(R.id.shiftResults);
        shiftResults.setAdapter(null);
        shiftCollection = ATOL.getCurrentShifts().FilterShiftsForProposal(shift);
        OfferShiftTradeSelectShiftAdapter adapter = new OfferShiftTradeSelectShiftAdapter();
        shiftResults.setAdapter(adapter);
    }

    /**
     * Opens the user-picker dialog at 95% of the screen, then fills it asynchronously. The list
     * stays empty until SearchUsers returns the location's users and FilterUsersForShift narrows
     * them against this shift and the cached shifts. A search error is only logged, and the list
     * stays empty.
     */
    public void LoadSelectLMT()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShiftDetail.this);

        selectLMTDialog = builder.create();

        if(selectLMTLayoutView.getParent() != null) {
            ((ViewGroup) selectLMTLayoutView.getParent()).removeView(selectLMTLayoutView);
        }

        selectLMTDialog.setView(selectLMTLayoutView);
        int dialogWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.95);
        int dialogHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.95);

        //this will set the size of the LMT dialog
        selectLMTDialog.getWindow().setLayout(dialogWidth, dialogHeight);

        selectLMTDialog.show();

        lmtResults = (ListView)selectLMTDialog.findViewById(R.id.lmtResults);

        TextView tv = (TextView) selectLMTDialog.findViewById(R.id.txtActionBarTitle);
        tv.setText("Users");

        lmtResults.setAdapter(null);
        WebServiceHandler.SearchUsers(shift.LocationID, new WebServiceHandler.SearchUsersListener() {
            @Override
            public void onCompleted(UserCollection collection) {
                userCollection = collection;
                userCollection = userCollection.FilterUsersForShift(shift, ATOL.getCurrentShifts());
                SelectLMTAdapter adapter = new SelectLMTAdapter();
                lmtResults.setAdapter(adapter);
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes type) {
                ATOL.HandleError(ex, "LoadSelectLMT");
            }
        });

    }

    /**
     * Linear search of ATOL's cached shifts; returns the first match, or null when the id is
     * absent. A null ShiftID in the list throws here.
     */
    private ScheduleShiftObject findShift(Integer shiftID)
    {
        ScheduleShiftCollection shifts = ATOL.getCurrentShifts();
        for(int i = 0; i < shifts.Items.length; i++)
        {
            if(shifts.Items[i].ShiftID.equals(shiftID))
                return shifts.Items[i];
        }

        return null;
    }

    /**
     * Both the platform home id and the app's own home id close the screen; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
                case R.id.home:
                    finish();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception ex) {
            ATOL.HandleError(ex, "onOptionsItemSelected");
            return false;
        }
    }

    /**
     * Crops a bitmap to an oval. It draws a filled oval over the whole bitmap area on a
     * transparent ARGB_8888 canvas, then draws the image with SRC_IN, which keeps image colour
     * only where the oval is opaque. The red paint acts as a mask and never shows. A 200x100 image
     * gives an ellipse 200 wide and 100 tall, not a circle.
     */
    public void DisplayCircleImage(Bitmap bitmap)
    {
        try
        {
            Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(circleBitmap);

            Paint paint = new Paint();
            Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(r);
            paint.setAntiAlias(true);
            c.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.RED);
            c.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(bitmap, r, r, paint);

            // With no row image set, the result goes to the activity's own ivProfilePicture view.
            if(mImageView == null)
                mImageView = (ImageView)findViewById(R.id.ivProfilePicture);

            mImageView.setImageBitmap(circleBitmap);
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "DisplayCircleImage");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only request code 42 with a non-OK result retries reading the last location; every
        // result is then passed to the superclass.
        switch (requestCode)
        {
            case 42:
            {
                if(resultCode != RESULT_OK)
                {
                    try {
                        getLocationNew();
                    }
                    catch(Exception ex)
                    {
                        ATOL.HandleError(ex, "onActivityResult");
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // When permission is granted, a location is read through the second client.
        if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reads the last location once after a grant; a denial or empty result leaves ATOL.lat
            // and ATOL.lon unchanged.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                ATOL.lat = location.getLatitude();
                                ATOL.lon = location.getLongitude();
                            }
                        }
                    });
        }
    }

    /**
     * Dismisses every dialog this screen may hold before the activity goes away. Errors are logged
     * so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy()
    {
        try {
            if(alert != null)
                alert.dismiss();

            if(selectShiftDialog != null)
                selectShiftDialog.dismiss();

            if(selectLMTDialog != null)
                selectLMTDialog.dismiss();

            if(pd != null)
                pd.dismiss();
        } catch (Exception ex) {
            ATOL.HandleError(ex, "onDestroy");
        }

        super.onDestroy();
    }

    /**
     * Runs on every return to the screen. Notification extras refresh toward the given shift id;
     * no extras refresh the current shift. Extras of any other type skip the refresh. A massage
     * sync follows in every case that does not throw.
     */
    @Override
    public void onResume()
    {
        try {
            extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.get("type") != null && extras.get("type").equals("notification")) {
                    // The extra must hold an Integer; any other type throws ClassCastException,
                    // which the catch logs.
                    shiftID = (Integer) extras.get("shiftid");

                    RefreshShifts(shiftID);
                }
            } else {
                RefreshShifts(null);
            }
            UpdateMassages();
        } catch (Exception ex) {
            ATOL.HandleError(ex, "onResume");
        } finally {
            // super.onResume runs after the work above, even when it throws.
            super.onResume();
        }
    }

    /**
     * Syncs the checked-in shift's massages with the stored coordinates. ATOL.isProcessing blocks
     * a second sync while one is running; both callbacks clear it. Success shows a short message,
     * and a failure passes silently.
     */
    public void UpdateMassages() {
        if (ATOL.getCurrentCheckedInShift() != null) {
            if (!ATOL.isProcessing) {
                Log.i("ATOL", "not processing");
                ATOL.isProcessing = true;
                WebServiceHandler.UpdateShiftMassagesOffline(
                        ATOL.getCurrentCheckedInShift().ShiftID,
                        "Android",
                        ATOL.lon,
                        ATOL.lat,
                        new WebServiceHandler.UpdateShiftMassagesOfflineListener() {
                            @Override
                            public void onCompleted(Boolean success) {
                                ATOL.isProcessing = false;

                                if (success) {
                                    Toast.makeText(ShiftDetail.this, "Massage Data Synced", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new WebServiceHandler.ErrorListener() {
                            @Override
                            public void onError(Exception ex, ExceptionTypes type) {
                                ATOL.isProcessing = false;
                            }
                        }
                );
            } else {
                Log.i("ATOL", "processing");
            }

        }
    }
}
