// Stand-in for the Places SDK's AutocompleteActivity (declared in the app's manifest). With no
// place search service here, the user types the place as "latitude,longitude" and presses OK;
// the activity ends with RESULT_OK and the coordinates (extras "latitude", "longitude"), read
// back by Autocomplete.getPlaceFromIntent. Back ends it with RESULT_CANCELED. Its view is built
// in code, so it needs no layout.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText text = new EditText(this);
        text.setHint("latitude,longitude");
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            String[] parts = text.getText().toString().split(",");
            try {
                double latitude = Double.parseDouble(parts[0].trim());
                double longitude = Double.parseDouble(parts[1].trim());
                if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                    setResult(RESULT_OK, new Intent().putExtra("latitude", latitude).putExtra("longitude", longitude));
                    finish();
                    return;
                }
            } catch (RuntimeException e) {
                // not two numbers: asked again below
            }
            text.setError("Type latitude,longitude");
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
