package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the Android support library's AppCompatActivity: a framework Activity whose
 * support fragment manager hands on to the framework's one.
 */
public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // A new wrapper is made on each call, unlike the library's single manager.
        return new FragmentManager(getFragmentManager());
    }
}
