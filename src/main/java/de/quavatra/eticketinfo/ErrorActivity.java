/*
 * Builds its whole layout in code: a selectable TextView holding the report string, wrapped in a
 * ScrollView so a long stack trace can be scrolled and copied. A missing extra leaves the text
 * empty.
 */
package de.quavatra.eticketinfo;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the crash report that ExceptionHandler passes under the extra "error".
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView report = new TextView(this);
        report.setText(getIntent().getStringExtra("error"));
        report.setTextIsSelectable(true);
        // These values are raw pixels, not dp.
        report.setPadding(16, 16, 16, 16);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(report);
        setContentView(scrollView);
    }
}
