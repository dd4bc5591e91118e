/*
 * Shows a static screen saying a requested app could not be loaded, and closes that screen when
 * the back handler is called.
 */
package co.garvezo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class AppNotFoundActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_not_found);
    }

    public void backClicked(View view){
        finish();
    }
}
