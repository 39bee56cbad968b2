package android.support.v4.app;

/**
 * Stand-in for the Android support library's Fragment: the framework's android.app.Fragment runs
 * the whole lifecycle the app's fragments use.
 */
public class Fragment extends android.app.Fragment {
}
