/*
 * Shows the trade_shift layout and nothing more, with no data or listeners.
 */
package com.solbetra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TradeShift extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trade_shift);
    }
}
