package android.support.v7.app;

/**
 * Stand-in for the Android support library's ActionBarActivity, the older name of
 * AppCompatActivity.
 */
public class ActionBarActivity extends AppCompatActivity {
}
