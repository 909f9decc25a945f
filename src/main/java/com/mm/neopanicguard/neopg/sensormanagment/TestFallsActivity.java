/*
 * A debug screen that appends each message from the fall detector to a text view. A button clears
 * the text and resets the detector's fall state.
 */
package com.mm.neopanicguard.neopg.sensormanagment;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;

public class TestFallsActivity extends ActionBarActivity {
    TextView textViewLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_fall);

        FallingSensorManager.getInstance(this).setUpdate(new FallingSensorManager.Update() {
            @Override
            public void update(String string) {
                // Each message goes on a new line, so the log keeps growing until the button
                // clears it.
                textViewLogs.setText(textViewLogs.getText() + "\n" + string);
            }
        });

        textViewLogs = ((TextView) findViewById(R.id.textView5));
        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the manager's fall timestamps, so a half-tracked fall is dropped.
                FallingSensorManager.getInstance(TestFallsActivity.this).clean();
                textViewLogs.setText("");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives this screen: it must no longer write to its log view.
        FallingSensorManager.getInstance(this).setUpdate(null);
    }

}
