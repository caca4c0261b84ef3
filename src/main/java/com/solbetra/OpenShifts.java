/*
 * Lists shifts that are open to pick up or trade, refetching them on create and on each resume.
 * GetShifts stores the full response in ATOL and keeps the "open" subset for a new ShiftsAdapter.
 * The screen reuses the myshifts layout, with the toolbar title changed to "Open Shifts". Each row
 * shows the owner's name when the shift has one, an "Open for" label, the start date in the user's
 * time zone and a circular profile picture. Tapping a row opens ShiftDetail through ATOL.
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

public class OpenShifts extends AppCompatActivity {

    ScheduleShiftCollection scheduleShiftCollection;
    ShiftsAdapter shiftsAdapter;
    ListView shiftResults;
    /**
     * Drawing target for DisplayCircleImage. Row Targets repoint it before each draw, and it falls
     * back to ivProfilePicture while still null.
     */
    private ImageView mImageView;
    /**
     * Keeps each row's Picasso Target strongly referenced, since Picasso holds targets only
     * weakly.
     */
    final List<Target> imgTargets = new ArrayList<Target>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myshifts);
        SetupActionBar();

        GetShifts();
    }

    private void SetupActionBar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        //show back button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //change title
        TextView txtActionBarTitle = (TextView) myToolbar.findViewById(R.id.txtActionBarTitle);
        // The title view lives inside the toolbar's own layout, so the lookup is done on the
        // toolbar rather than on the activity.
        txtActionBarTitle.setText("Open Shifts");
    }

    public void GetShifts()
    {
        WebServiceHandler.GetScheduleShiftsForLMT(new WebServiceHandler.GetScheduleShiftsForLMTListener() {
            @Override
            public void onCompleted(ScheduleShiftCollection response) {
                ATOL.setCurrentShifts(response);
                // ATOL gets every shift, while this list keeps only the subset Filter returns for
                // "open".
                scheduleShiftCollection = response.Filter("open");
                shiftsAdapter = new ShiftsAdapter();
                shiftResults = (ListView) findViewById(R.id.shiftResults);
                shiftResults.setAdapter(shiftsAdapter);
            }
        }, new WebServiceHandler.ErrorListener() {
            @Override
            public void onError(Exception error, ExceptionTypes exType) {
                ATOL.HandleError(error, "");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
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

    @Override
    protected void onResume() {
        // Refetches on each resume. Together with the call in onCreate, the first start makes two
        // requests, and the list is replaced when each one completes.
        GetShifts();

        super.onResume();
    }


    //circular image functions
    public void DisplayCircleImage(Bitmap bitmap) {
        try
        {
            // Draws an oval the size of the source onto a transparent bitmap, then applies SRC_IN
            // so that only the source pixels under the oval survive. A non-square image therefore
            // comes out as an ellipse.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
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
            // Returns 0 after reporting when the collection or Items is null.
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
           return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try
            {
                // The open_item layout adds a name field, and a new row is inflated on every call
                // without reusing convertView.
                view = getLayoutInflater().inflate(R.layout.open_item, null, true);

                final ScheduleShiftObject shift = scheduleShiftCollection.Items[position];

                TextView txtName = (TextView) view.findViewById(R.id.txtName);
                TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
                TextView txtLocation = (TextView) view.findViewById(R.id.txtLocation);
                TextView txtCategory = (TextView) view.findViewById(R.id.txtCategory);
                TextView txtBigDate = (TextView) view.findViewById(R.id.txtBigDate);
                TextView txtBigMonth = (TextView) view.findViewById(R.id.txtBigMonth);
                TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);

                // The null check comes first, so the trade branches only run for shifts that have
                // an owner. An owned shift that is not Open for Trade or Pickup gets no label and
                // keeps its name view as the layout defines it.
                if(shift.UserID == null)//no user
                {
                    txtName.setVisibility(View.GONE);
                    txtStatus.setBackgroundResource(R.drawable.status_black);
                    txtStatus.setText("Open for Pickup");
                }
                else if(shift.TradeTypeCode.equals("Trade") && shift.TradeStatusCode.equals("Open"))//open for trade
                {
                    // Visibility is set in each branch so that the name shows only when there is
                    // an owner to name.
                    txtName.setVisibility(View.VISIBLE);
                    txtName.setText(shift.UserFirstName + " " + shift.UserLastName);
                    txtStatus.setBackgroundResource(R.drawable.status_black);
                    txtStatus.setText("Open for Trade");
                }
                else if(shift.TradeTypeCode.equals("Pickup") && shift.TradeStatusCode.equals("Open"))//open for pickup
                {
                    txtName.setVisibility(View.VISIBLE);
                    txtName.setText(shift.UserFirstName + " " + shift.UserLastName);
                    txtStatus.setBackgroundResource(R.drawable.status_black);
                    txtStatus.setText("Open for Pickup");
                }
                // The category line is hidden when the shift has no category.
                if(shift.ShiftCategory.equals("")) {
                    txtCategory.setVisibility(View.GONE);
                }
                // All three formatters use the current user's time zone, so the day number and
                // month shown in large type match the full date line. The pattern's leading spaces
                // appear in the text.
                SimpleDateFormat sdf = new SimpleDateFormat("  EEE, MMM d yyyy h:mm aa");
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

                RelativeLayout rlShiftItem = (RelativeLayout) view.findViewById(R.id.rlShiftItem);
                rlShiftItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped shift is passed to ShiftDetail through ATOL rather than
                        // through intent extras.
                        ATOL.setCurrentShift(shift);

                        Intent nextScreen = new Intent(OpenShifts.this, ShiftDetail.class);
                        startActivity(nextScreen);
                    }
                });

                // The picture view is shared, so a late bitmap points it at its own row first.
                final ImageView imgProfilePic = (ImageView) view.findViewById(R.id.ivProfilePic);
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The field is pointed at this row's view before DisplayCircleImage reads
                        // it.
                        try{ mImageView = imgProfilePic; DisplayCircleImage(bitmap); }catch(Exception ex){ATOL.HandleError(ex, "");}
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // A failed load is only reported, and the row keeps its layout image.
                        ATOL.HandleError(new Exception("Error loading image from picasso"), "");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // Stored before the request starts so that the Target outlives the load.
                imgTargets.add(target);
                // A blank or whitespace-only URL skips the request and leaves the default image.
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
