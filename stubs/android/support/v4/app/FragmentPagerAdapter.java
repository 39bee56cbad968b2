package android.support.v4.app;

/**
 * Stand-in for the Android support library's FragmentPagerAdapter: names the pages that
 * android.support.v4.view.ViewPager hosts through the framework's fragment manager.
 */
public abstract class FragmentPagerAdapter {
    public final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract int getCount();

    public abstract Fragment getItem(int position);

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
