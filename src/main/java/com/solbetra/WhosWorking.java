/*
 * Lists the shifts of other people, fetched from a web service on every create and resume. Each
 * response is stored in full through ATOL, filtered with "other" and handed to a freshly built
 * adapter. Each row shows names, start-time parts in the current user's time zone, location and
 * category. Tapping a row stores that shift in ATOL and opens ShiftDetail. Profile pictures load
 * through Picasso into Targets kept in imgTargets. Each bitmap is cropped to a circle by
 * DisplayCircleImage and drawn into whatever view mImageView holds at that moment.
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

public class WhosWorking extends AppCompatActivity
{
    /**
     * Both are created in the fetch callback and replaced on every response.
     */
    ShiftsAdapter shiftsAdapter;
    ListView shiftResults;

    /**
     * Picasso holds Targets only weakly, so this list keeps them reachable until their load
     * finishes. It is never cleared, so it grows by one for each row built.
     */
    final List <Target> imgTargets = new ArrayList<Target>();
    private ImageView mImageView;

    /**
     * The filtered collection that every adapter method reads; reassigned on each response.
     */
    ScheduleShiftCollection scheduleShiftCollection;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myshifts);
        SetupActionBar();
        GetShifts();
    }

    /**
     * Installs the toolbar as the action bar with a back arrow, and writes the title into the
     * toolbar's own TextView.
     */
    private void SetupActionBar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tvActionBarTitle = (TextView) toolbar.findViewById(R.id.txtActionBarTitle);
        tvActionBarTitle.setText("Who's Working");
    }
    public void GetShifts()
    {
        // Asynchronous: the list is built only when the response arrives, and onCreate plus
        // onResume each start a request.
        WebServiceHandler.GetScheduleShiftsForLMT(
                new WebServiceHandler.GetScheduleShiftsForLMTListener()
                {
                    @Override
                    public void onCompleted(ScheduleShiftCollection response)
                    {
                        // The unfiltered response is stored before filtering, while the list shows
                        // only the filtered part.
                        ATOL.setCurrentShifts(response);
                        scheduleShiftCollection = response.Filter("other");
                        shiftsAdapter = new ShiftsAdapter();
                        shiftResults = (ListView) findViewById(R.id.shiftResults);
                        shiftResults.setAdapter(shiftsAdapter);
                    }
                }
                , new WebServiceHandler.ErrorListener()
        {
            @Override
            public void onError(Exception e, ExceptionTypes exceptionType)
            {
                // On error the current list and adapter are left as they were.
                ATOL.HandleError(e, "");
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Both the app's home ID and the platform's home ID close the screen; the toolbar up
            // arrow reports the platform one.
            switch (item.getItemId())
            {
                case R.id.home:
                    finish();
                    return true;
                case android.R.id.home:
                    finish();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        } catch (Exception e)
        {
            ATOL.HandleError(e, "");
            // Returning false after reporting leaves the menu event unhandled.
            return false;
        }
    }
    @Override
    protected void onResume()
    {
        // Re-fetching here refreshes the list after returning from ShiftDetail.
        GetShifts();
        super.onResume();
    }
    private class ShiftsAdapter extends BaseAdapter
    {

        public ShiftsAdapter()
        {
        }

        @Override
        public int getCount()
        {
            // A null collection or item array is reported and treated as an empty list.
            try
            {
            return scheduleShiftCollection.Items.length;
            } catch (Exception e)
            {
                ATOL.HandleError(e, "");
                return 0;
            }
        }

        @Override
        public Object getItem(int position)
        {
            try
            {
                // An out-of-range or null lookup is reported and yields null.
                return scheduleShiftCollection.Items[position];
            } catch (Exception e)
            {
                ATOL.HandleError(e, "");
                return null;
            }
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is ignored and a new row is inflated each call. If inflation throws,
            // null is returned; a later throw returns a partly filled row.
            View rowView = null;
            try
            {
                rowView = getLayoutInflater().inflate(R.layout.other_item, null, true);

                final ScheduleShiftObject shift = scheduleShiftCollection.Items[position];
                TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
                TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
                TextView txtLocation = (TextView) rowView.findViewById(R.id.txtLocation);
                TextView txtCategory = (TextView) rowView.findViewById(R.id.txtCategory);
                TextView txtBigDate = (TextView) rowView.findViewById(R.id.txtBigDate);
                TextView txtBigMonth = (TextView) rowView.findViewById(R.id.txtBigMonth);
                TextView txtStatus =(TextView)rowView.findViewById(R.id.txtStatus);

                txtName.setText(shift.UserFirstName + " " + shift.UserLastName);
                // The pattern gives two leading spaces, weekday, month abbreviation, day, year and
                // 12-hour time with AM/PM marker. Each formatter uses the current user's
                // TimeZoneName, and TimeZone.getTimeZone falls back to GMT for an unknown ID.
                SimpleDateFormat sdf = new SimpleDateFormat("  EEE, MMM d yyyy h:mm aa");
                sdf.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtDate.setText(sdf.format(shift.ShiftStart));
                txtLocation.setText(shift.LocationName);
                txtCategory.setText(shift.ShiftCategory);
                // Big date
                sdf = new SimpleDateFormat("d");
                sdf.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtBigDate.setText(sdf.format(shift.ShiftStart));
                // Big month
                sdf = new SimpleDateFormat("MMM");
                sdf.setTimeZone(TimeZone.getTimeZone(ATOL.getCurrentUser().TimeZoneName));
                txtBigMonth.setText(sdf.format(shift.ShiftStart));
                // Table row
                RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.rlShiftItem);
                rl.setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The shift is handed over through ATOL, since the intent carries
                                // no extras.
                                ATOL.setCurrentShift(shift);
                                Intent intent = new Intent(WhosWorking.this, ShiftDetail.class);
                                startActivity(intent);
                            }
                        });

                // Process image
                final ImageView iv = (ImageView) rowView.findViewById(R.id.ivProfilePic);
                // Show list image; each loaded bitmap points the shared mImageView at this row.

                Target target = new Target()
                {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
                    {
                        try
                        {
                            // Assigning and drawing in one callback makes this row's view the
                            // target for this bitmap.
                            mImageView = iv;
                            DisplayCircleImage(bitmap);
                        } catch (Exception e)
                        {
                            ATOL.HandleError(e, "");
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable)
                    {
                        // A failed load is only reported; the row keeps whatever image its layout
                        // gives.
                        ATOL.HandleError(new Exception("Error loading image from picasso"), "");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable)
                    {
                    }
                };
                // Added even when no load is started below.
                imgTargets.add(target);
                // A blank URL skips loading. A null URL throws here, which is caught and reported,
                // and the row is still returned.
                if (!shift.ProfileImageURL.trim().equals(""))
                    Picasso.with(getApplicationContext()).load(shift.ProfileImageURL).into(target);
            } catch (Exception e)
            {
                ATOL.HandleError(e, "");
            }
            return rowView;
        }

    }

    /**
     * Builds a transparent ARGB bitmap the size of the source and draws an oval filling its
     * bounds. The source is then drawn with SRC_IN, so only pixels inside the oval survive. A
     * square source gives a circle, while a 100x60 source gives an ellipse 100 wide and 60 tall.
     * The red colour only makes the oval opaque as a mask.
     */
    public void DisplayCircleImage(Bitmap bitmap)
    {
        try
        {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears to fully transparent so everything outside the oval stays invisible.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.RED);
            canvas.drawOval(rectF, paint);

            // SRC_IN keeps source pixels only where the oval already has alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            // This fallback only runs if no row has set mImageView yet. It looks up a different
            // view ID from the one the rows use.
            if (mImageView == null)
                mImageView = (ImageView) findViewById(R.id.ivProfilePicture);
            // Whichever view mImageView holds now receives the image; a second bitmap arriving
            // later overwrites its own target.
            mImageView.setImageBitmap(output);
        } catch (Exception ex)
        {
            ATOL.HandleError(ex, "");
        }
    }

}
