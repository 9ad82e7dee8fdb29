/*
 * Shows the FAQ string resource as the screen's only view, a bare TextView built in code with no
 * layout file.
 */
package com.ixvelio.isbnmanager;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FaqActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.faq_text);
        setContentView(text);
    }
}
