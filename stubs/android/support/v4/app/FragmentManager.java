package android.support.v4.app;

/**
 * Stand-in for the Android support library's FragmentManager: hands the fragments on to the
 * framework's fragment manager of the activity.
 */
public class FragmentManager {
    public final android.app.FragmentManager framework;

    public FragmentManager(android.app.FragmentManager framework) {
        this.framework = framework;
    }
}
