/*
 * Shows the signed-in user's own shifts in a list and reloads them from the web service whenever
 * the screen is created or resumed. GetShifts stores the whole response through
 * ATOL.setCurrentShifts and keeps only the "myshifts" subset in scheduleShiftCollection. It then
 * attaches a new ShiftsAdapter that reads from that field. Each row formats the shift start in the
 * user's time zone and derives a colored status label from the trade fields. Tapping a row hands
 * the shift to ShiftDetail through ATOL, and the profile picture is loaded by Picasso and cropped
 * to a circle by DisplayCircleImage.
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

public class MyShifts extends AppCompatActivity {

    /**
     * Filtered subset that the adapter reads from. It is replaced each time a response arrives,
     * and it stays null until the first one arrives.
     */
    ScheduleShiftCollection scheduleShiftCollection;
    ShiftsAdapter shiftsAdapter;
    ListView shiftResults;
    /**
     * Image view that DisplayCircleImage draws into. When it is still null, DisplayCircleImage
     * falls back to ivProfilePicture in the activity layout.
     */
    private ImageView mImageView;
    /**
     * Holds every Picasso Target that getView creates, because Picasso keeps only a weak reference
     * to a Target and an unreferenced one could be collected before its bitmap arrives.
     */
    final List<Target> imgTargets = new ArrayList<Target>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myshifts);
        SetupActionBar();

        GetShifts();
    }

    /**
     * Installs my_toolbar as the support action bar with an up arrow, and taps on that arrow reach
     * onOptionsItemSelected as android.R.id.home.
     */
    private void SetupActionBar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        //show back button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        // The request is asynchronous, so the list only changes when onCompleted fires. On first
        // start both onCreate and onResume run, so two requests are made.
        GetShifts();

        super.onResume();
    }

    public void GetShifts()
    {
        WebServiceHandler.GetScheduleShiftsForLMT(new WebServiceHandler.GetScheduleShiftsForLMTListener() {
            @Override
            public void onCompleted(ScheduleShiftCollection response) {
                // The full response goes to ATOL before filtering, so ATOL sees every shift while
                // this list shows only the "myshifts" subset.
                ATOL.setCurrentShifts(response);
                scheduleShiftCollection = response.Filter("myshifts");
                // A new adapter is built and attached on every response, so all rows are rebuilt
                // from the replaced collection.
                shiftsAdapter = new ShiftsAdapter();
                shiftResults = (ListView) findViewById(R.id.shiftResults);
                shiftResults.setAdapter(shiftsAdapter);
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception error, ExceptionTypes exType) {
                // Failures are only reported, and whatever list was attached before stays on
                // screen.
                ATOL.HandleError(error, "");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       try
       {
           // Both the platform home id and the app's own home id close this screen, and any other
           // item goes to the superclass. If an exception is thrown, it is reported and false is
           // returned to mark the item as not handled.
           switch (item.getItemId()) {
               case android.R.id.home: {
                   finish();
                   return true;
               }
               case R.id.home: {
                   finish();
                   return true;
               }
               default:
                   return super.onOptionsItemSelected(item);
           }
       }
       catch(Exception ex)
       {
           ATOL.HandleError(ex, "");
           return false;
       }
    }


    //circular image functions
    public void DisplayCircleImage(Bitmap bitmap) {
        try
        {
            // The output bitmap has the same size as the source and an alpha channel, so the area
            // outside the oval can stay transparent.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // The output starts fully transparent. The red paint never shows, because its pixels
            // are only used as the mask for the next draw.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.RED);
            canvas.drawOval(rectF, paint);

            // SRC_IN keeps the source pixels only where the oval was already drawn, so the mode
            // must be set after drawOval. The oval fills the full rect, so a 200 by 100 bitmap
            // gives an ellipse, and only square images come out as true circles.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            // After a row's Target has assigned mImageView, this fallback no longer runs, and each
            // later call draws into whichever view was assigned last.
            if (mImageView == null) {
                mImageView = (ImageView) findViewById(R.id.ivProfilePicture);
            }
            mImageView.setImageBitmap(output);
        }
        catch(Exception ex)
        {
            ATOL.HandleError(ex, "");
        }
    }

    //used to load the shift list view items
    private class ShiftsAdapter extends BaseAdapter {

        public ShiftsAdapter()
        {

        }

        @Override
        public int getCount() {
            // Returns the item count, or reports the exception and returns 0 when the collection
            // or its Items array is null.
            try{ return scheduleShiftCollection.Items.length; }catch(Exception ex){ATOL.HandleError(ex, "");}
            return 0;
        }

        @Override
        public Object getItem(int position) {
           // Reports and returns null when the collection is null or the position is out of range.
           try{ return scheduleShiftCollection.Items[position]; }catch(Exception ex){ATOL.HandleError(ex, "");}
            return null;
        }

        @Override
        public long getItemId(int position) {
           // The position is used as the id, so ids are not tied to a particular shift across
           // reloads.
           return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try
            {
                // A new row is inflated on every call and convertView is ignored, so each row gets
                // its own click listener and its own image Target.
                view = getLayoutInflater().inflate(R.layout.myshifts_item, null, true);

                final ScheduleShiftObject shift = scheduleShiftCollection.Items[position];
                TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
                TextView txtLocation = (TextView) view.findViewById(R.id.txtLocation);
                TextView txtCategory = (TextView) view.findViewById(R.id.txtCategory);
                TextView txtBigDate = (TextView) view.findViewById(R.id.txtBigDate);
                TextView txtBigMonth = (TextView) view.findViewById(R.id.txtBigMonth);
                TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
                // Each of the three formatters is given the current user's time zone, so the full
                // date, the large day number and the month abbreviation agree with each other
                // rather than with the device zone. The two leading spaces in this pattern end up
                // in the displayed text.
                SimpleDateFormat sdf = new SimpleDateFormat("  EEE, MMM d yyyy h:mm aa");
                // TimeZone.getTimeZone falls back to GMT when it does not recognise the zone name.
                sdf.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtDate.setText(sdf.format(shift.ShiftStart));
                txtLocation.setText(shift.LocationName);
                txtCategory.setText(shift.ShiftCategory);
                sdf = new SimpleDateFormat("d");
                sdf.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtBigDate.setText(sdf.format(shift.ShiftStart));
                sdf = new SimpleDateFormat("MMM");
                sdf.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtBigMonth.setText(sdf.format(shift.ShiftStart));

                // A status label is only set when the shift's UserID matches this user, and other
                // rows keep the label as the layout defines it.
                UserObject CurrentUser = ATOL.getCurrentUser();

                //display shift status
                if(shift.UserID != null && shift.UserID.equals(CurrentUser.UserID))//shift belongs to the current user
                {
                    if(!shift.HasPendingTrade)//shift does not have a pending trade/pickup
                    {
                        txtStatus.setBackgroundResource(R.drawable.status_green);
                        txtStatus.setText("Scheduled to Work");
                    }
                    else if(shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Open") && shift.TradeOriginatorUserID != null && !shift.TradeOriginatorUserID.equals(CurrentUser.UserID))//user needs to confirm trade for this lmt
                    {
                        // A Trade still Open that another user originated needs this user's
                        // confirmation. It is tested before the general Open branch below, which
                        // would otherwise match it first.
                        txtStatus.setBackgroundResource(R.drawable.status_red);
                        txtStatus.setText("Confirm Proposal");
                    }
                    else if(shift.TradeStatusCode.equals("Open"))
                    {
                        if(shift.TradeTypeCode.equals("Pickup"))
                        {
                            // Within Open, the trade type and target pick the label, and an Open
                            // shift with any other trade type gets no label.
                            txtStatus.setBackgroundResource(R.drawable.status_black);
                            txtStatus.setText("Available for Pickup");
                        }
                        else if(shift.TradeTypeCode.equals("Trade") && shift.TradeUserID == null)
                        {
                            // A null TradeUserID means the trade is offered to anyone, so the
                            // label is black. A set TradeUserID means the trade is aimed at one
                            // user, so the label is yellow.
                            txtStatus.setBackgroundResource(R.drawable.status_black);
                            txtStatus.setText("Offered to Anyone for Trade");
                        }
                        else if(shift.TradeTypeCode.equals("Trade") && shift.TradeUserID != null)
                        {
                            txtStatus.setBackgroundResource(R.drawable.status_yellow);
                            txtStatus.setText("Offered to Other LMT");
                        }
                    }
                    else if(shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Initiated") && shift.TradeOriginatorUserID != null && !shift.TradeOriginatorUserID.equals(CurrentUser.UserID))//user responded to another LMT's trade, waiting for their confirmation
                    {
                        // An Initiated trade originated by someone else means this user answered
                        // it and is waiting. Any remaining Initiated trade falls to the next
                        // branch, where this user must confirm. Other status codes set no label.
                        txtStatus.setBackgroundResource(R.drawable.status_yellow);
                        txtStatus.setText("Responded to Trade - Waiting confirmation");
                    }
                    else if(shift.TradeStatusCode.equals("Initiated"))//other LMT responded to my trade that needs to be reviewed
                    {
                        txtStatus.setBackgroundResource(R.drawable.status_red);
                        txtStatus.setText("LMT Responded to your Trade - Confirm");
                    }
                }

                RelativeLayout rlShiftItem = (RelativeLayout) view.findViewById(R.id.rlShiftItem);
                rlShiftItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped shift is passed to ShiftDetail through ATOL, and the intent
                        // carries no extras.
                        ATOL.setCurrentShift(shift);

                        Intent nextScreen = new Intent(MyShifts.this, ShiftDetail.class);
                        startActivity(nextScreen);
                    }
                });

                final ImageView imgProfilePic = (ImageView) view.findViewById(R.id.ivProfilePic);

                // mImageView is shared by all rows, so each bitmap that loads points it at its own
                // row before it is drawn.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // DisplayCircleImage draws into mImageView, so the field has to point at
                        // this row's view before the call.
                        try{ mImageView = imgProfilePic; DisplayCircleImage(bitmap); }catch(Exception ex){ATOL.HandleError(ex, "");}
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // On failure the error is only reported, and the row keeps the image from
                        // its layout.
                        ATOL.HandleError(new Exception("Error loading image from picasso"), "");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // The Target is stored before the load starts so that it is still strongly held
                // when Picasso delivers the bitmap.
                imgTargets.add(target);
                // A URL that is empty after trimming, such as "   ", starts no request and leaves
                // the layout's default image in place.
                if(!shift.ProfileImageURL.trim().equals(""))
                {
                    Picasso.with(getApplicationContext()).load(shift.ProfileImageURL).into(target);
                }
            }
            catch(Exception ex)
            {
                ATOL.HandleError(ex, "");
            }

            return view;
        }
    }
}
