// Stand-in for React Native's host activity. The real one starts the React Native runtime, which
// needs Android-only native libraries and a JavaScript bundle that this part of the app does not
// hold; this one shows a plain placeholder that names the component the real host would render.
package com.facebook.react;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView placeholder = new TextView(this);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText(getMainComponentName());
        setContentView(placeholder);
    }
}
