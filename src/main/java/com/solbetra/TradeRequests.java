/*
 * Lists the shifts that involve a trade and labels each row with the current user's part in it.
 * onCreate sets up the toolbar and fetches the shifts, and onResume fetches them again. Each
 * response is stored in ATOL and filtered with "trades", and a new adapter is bound to the list.
 * Each row draws its own view, opens ShiftDetail on tap and asks Picasso for a profile picture.
 * The loaded picture is cut into an oval by DisplayCircleImage and shown in whichever view
 * mImageView points to at that moment.
 */
package com.solbetra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TradeRequests extends AppCompatActivity {

    /**
     * This is assigned before the adapter is created, so the adapter never sees it unset.
     */
    ScheduleShiftCollection scheduleShiftCollection;
    ShiftsAdapter shiftsAdapter;
    ListView shiftResults;

    /**
     * When this is still null at draw time, DisplayCircleImage falls back to looking up
     * ivProfilePicture in the activity.
     */
    private ImageView mImageView;

    /**
     * One Target is added for every getView call, and the list is never cleared while the activity
     * lives.
     */
    final List<Target> imgTargets = new ArrayList<Target>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myshifts);
        SetupActionBar();
        // onResume also calls GetShifts, so the first launch issues two requests. Each response
        // rebuilds the adapter.
        GetShifts();
    }

    private void SetupActionBar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Together with the next two calls, this shows the back arrow. Its tap reaches
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txtActionBarTitle);
        txtTitle.setText("Trade Requests");
    }

    public void GetShifts() {
        WebServiceHandler.GetScheduleShiftsForLMT(new WebServiceHandler.GetScheduleShiftsForLMTListener() {
            @Override
            public void onCompleted(ScheduleShiftCollection response) {
                // The full collection goes to ATOL, while only the filtered subset feeds this
                // list.
                ATOL.setCurrentShifts(response);
                scheduleShiftCollection = response.Filter("trades");
                // A new adapter replaces the previous one on every response, so the list always
                // reflects the latest fetch.
                shiftsAdapter = new ShiftsAdapter();
                shiftResults = (ListView) findViewById(R.id.shiftResults);
                shiftResults.setAdapter(shiftsAdapter);
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception ex, ExceptionTypes exType) {
                ATOL.HandleError(ex,"");
            }
        });
    }

    private class ShiftsAdapter extends BaseAdapter {

        public ShiftsAdapter() {

        }

        @Override
        public int getCount() {
            try {
                // If the collection is unset, the exception is reported and the list shows no
                // rows.
                return scheduleShiftCollection.Items.length;
            } catch (Exception ex) {
                ATOL.HandleError(ex,"");
                return 0;
            }
        }

        @Override
        public Object getItem(int arg0) {
            try {
                return scheduleShiftCollection.Items[arg0];
            } catch (Exception ex) {
                ATOL.HandleError(ex,"");
                return null;
            }
        }

        @Override
        public long getItemId(int arg0) {
            // A row's id is simply its position in the filtered array.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = null;

            try {
                // convertView is ignored, so a new row is inflated on every call. With a null
                // root, the attachToRoot flag has no effect.
                itemView = getLayoutInflater().inflate(R.layout.traderequests_item, null, true);

                final ScheduleShiftObject schedule = scheduleShiftCollection.Items[position];
                TextView txtDate = (TextView) itemView.findViewById(R.id.txtDate);
                TextView txtLocation = (TextView) itemView.findViewById(R.id.txtLocation);
                TextView txtCategory = (TextView) itemView.findViewById(R.id.txtCategory);
                TextView txtBigDate = (TextView) itemView.findViewById(R.id.txtBigDate);
                TextView txtBigMonth = (TextView) itemView.findViewById(R.id.txtBigMonth);
                TextView txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
                TextView txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtName.setText(schedule.UserFirstName + " " + schedule.UserLastName);

                // Shows the weekday, month, day, year and a 12-hour time with an AM/PM marker, in
                // the user's named time zone. TimeZone.getTimeZone returns GMT for an ID it does
                // not recognise.
                SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d yyyy h:mm aa");
                df.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtDate.setText(df.format(schedule.ShiftStart));

                txtLocation.setText(schedule.LocationName);
                txtCategory.setText(schedule.ShiftCategory);

                // The large date badge shows only the day of the month and the abbreviated month,
                // in the same zone.
                SimpleDateFormat dfd = new SimpleDateFormat("d");
                dfd.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));

                txtBigDate.setText(dfd.format(schedule.ShiftStart));

                SimpleDateFormat dfm = new SimpleDateFormat("MMM");
                dfm.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtBigMonth.setText(dfm.format(schedule.ShiftStart));

                UserObject currentUser = ATOL.getCurrentUser();

                // The current user owns the shift. The branches are tried in order, so an open
                // trade started by someone else always shows "Confirm Proposal" and never reaches
                // the later checks. A null TradeTypeCode or TradeStatusCode throws here, and the
                // outer catch returns the row without a status.
                if (schedule.UserID != null && schedule.UserID.equals(currentUser.UserID)) // if this user owns this shift
                {
                    if (schedule.TradeTypeCode.equals("Trade") && schedule.TradeStatusCode.equals("Open") && schedule.TradeOriginatorUserID != null && !schedule.TradeOriginatorUserID.equals(currentUser.UserID))
                    {
                        // Somebody is proposing trade, but you haven't approved yet
                        txtStatus.setBackgroundResource(R.drawable.status_red);
                        txtStatus.setText("Confirm Proposal");
                    }
                    else if (schedule.TradeStatusCode.equals("Open"))
                    {
                        if (schedule.TradeTypeCode.equals("Trade") && schedule.TradeUserID != null) // if you are trading shift and already have target selected
                        {
                            txtName.setText(schedule.UserFirstName + " " + schedule.UserLastName);
                            txtStatus.setBackgroundResource(R.drawable.status_yellow);
                            txtStatus.setText("Offered to Other LMT");
                        }
                    }
                    else if (schedule.TradeTypeCode.equals("Trade") && schedule.TradeStatusCode.equals("Initiated") && schedule.TradeOriginatorUserID != null && !schedule.TradeOriginatorUserID.equals(currentUser.UserID))
                    {
                        txtStatus.setBackgroundResource(R.drawable.status_yellow);
                        txtStatus.setText("Responded to Trade - Waiting confirmation");
                    }
                    else if (schedule.TradeStatusCode.equals("Initiated"))
                    {
                        txtStatus.setBackgroundResource(R.drawable.status_red);
                        txtStatus.setText("LMT Responded to your Trade - Confirm");
                    }
                }

                else if (schedule.UserID != null && !schedule.UserID.equals(ATOL.getCurrentUser().UserID))  // this user isn't on the shift
                {
                    // TradeUserID is null for a trade offered to anyone.
                    if (currentUser.UserID.equals(schedule.TradeUserID))
                    {
                        // Matches an open trade on someone else's shift that names this user as
                        // the target, was started by another user and carries no TradeShiftID, so
                        // nothing is offered in exchange.
                        if (schedule.TradeTypeCode.equals("Trade") && schedule.TradeStatusCode.equals("Open") && schedule.TradeOriginatorUserID != null && !schedule.TradeOriginatorUserID.equals(currentUser.UserID) && schedule.TradeShiftID == null)
                        {
                            // someone offered this user a shift

                            txtStatus.setBackgroundResource(R.drawable.status_lightblue);
                            txtStatus.setText("Offerered to you");
                        }
                    }
                }

                RelativeLayout rlShiftItem = (RelativeLayout) itemView.findViewById(R.id.rlShiftItem);
                rlShiftItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped shift must be stored before ShiftDetail starts, because that
                        // screen reads the current shift from ATOL.
                        ATOL.setCurrentShift(schedule);
                        Intent i;
                        i = new Intent(TradeRequests.this, ShiftDetail.class);
                        startActivity(i);
                    }
                });

                final ImageView imageView = (ImageView) itemView.findViewById(R.id.ivProfilePic);
                // mImageView is shared by all rows, so each loaded bitmap points it at this row
                // before it is drawn.
                Target imgTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        try {
                            mImageView = imageView;
                            DisplayCircleImage(bitmap);
                        } catch (Exception ex) {
                            ATOL.HandleError(ex, "");
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // A failed load only reports the error. The row keeps whatever image its
                        // layout defines.
                        ATOL.HandleError(new Exception("Error loading image from picasso"), "");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                };

                // keep a strong reference so Picasso's target isn't collected
                imgTargets.add(imgTarget);

                // Blank or whitespace-only URLs skip the load entirely. A null URL throws here,
                // and the catch still returns the row already filled.
                if (!schedule.ProfileImageURL.trim().equals("")) {
                    Picasso
                            .with(getApplicationContext())
                            .load(schedule.ProfileImageURL)
                            .into(imgTarget);
                }

            } catch (Exception ex) {
                ATOL.HandleError(ex,"");
            }

            // This is null only when inflation itself failed.
            return itemView;

        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            // Both the app's home id and the platform's home id close the screen. Any other item
            // goes to the superclass.
            switch (item.getItemId()) {
                case R.id.home:
                    finish();
                    break;
                case android.R.id.home:
                    finish();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }

            return true;
        } catch (Exception ex) {
            ATOL.HandleError(ex,"");
        }
        // Reached only when an exception was caught above.
        return false;
    }

    @Override
    protected void onResume() {
        // This runs on every return to the screen, so trades changed in ShiftDetail show up
        // without a manual refresh.
        GetShifts();
        super.onResume();
    }

    /**
     * Fills an oval the size of the bitmap on a transparent ARGB_8888 canvas. It then draws the
     * bitmap with SRC_IN, so only pixels inside the oval survive. The paint colour matters only
     * for being opaque. A 100×100 image becomes a 100-pixel circle, and a 120×80 image becomes an
     * ellipse.
     */
    public void DisplayCircleImage(Bitmap bitmap) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.RED);

            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, rect, rect, paint);

            if (mImageView == null)
            {
                mImageView = (ImageView)findViewById(R.id.ivProfilePicture);
            }
            mImageView.setImageBitmap(output);
        } catch (Exception ex) {
            ATOL.HandleError(ex, "");
        }
    }
}
