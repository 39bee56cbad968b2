/*
 * Lets the user pick items across five tabbed fragments and then go on to the hotspot scan screen
 * to send them. The choices live in two static lists that outlive this instance. Back clears them
 * unless the user is on the way to the scan screen, and onResume empties the per-instance lists
 * whenever the matching static list is empty. on_next refuses while Wifi_server_Service reports a
 * running send and offers to stop it instead; on Android 6.0 and later it first warns when
 * location is off.
 */
package quavero.appsshare;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dev.funn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Wifi_select_file_to_send_Activity extends AppCompatActivity {
    List<Fragment> fragments;
    MainPagerAdapter pagerAdapter;
    Button selectedButton;
    volatile ArrayList<String> selectedPackages;
    volatile ArrayList<MediaEntry> appItems;
    volatile ArrayList<MediaEntry> documentItems;
    volatile ArrayList<File> otherFiles;
    volatile ArrayList<MediaEntry> musicItems;
    /**
     * Static so the selection survives this activity going to the scan screen and back. It is
     * cleared only through the back key here.
     */
    static volatile ArrayList<File> selectedFiles = new ArrayList<>();
    static volatile ArrayList<FileItem> selectedItems = new ArrayList<>();
    /**
     * Set just before starting the scan screen so that back does not wipe a selection that is
     * about to be sent; it is reset in onResume.
     */
    volatile boolean navigatingToScan = false;
    final String packageKey = "S_PKG_KEY";


    @Override
    public void onBackPressed() {
        // Leaving by back without heading to the scan screen discards both selections.
        if (!navigatingToScan) {
            selectedFiles.clear();
            selectedItems.clear();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_select_file_to_send);
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        selectedButton = (Button) findViewById(R.id.selected_button1);


        fragments = new ArrayList<>();
        selectedPackages = new ArrayList<>();
        appItems = new ArrayList<>();
        musicItems = new ArrayList<>();
        otherFiles = new ArrayList<>();
        documentItems = new ArrayList<>();


        fragments.add(new AppsFragment());
        fragments.add(new AudioFragment());
        fragments.add(new VideoListFragment());
        fragments.add(new VideosTabFragment());
        fragments.add(new DocumentsTabFragment());
        // Five fragments are handed to the pager in this order, which is the order of the tabs.
        this.pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments, Wifi_select_file_to_send_Activity.this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager11);

        viewPager.setAdapter(pagerAdapter);


        tabLayout.setupWithViewPager(viewPager);


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        navigatingToScan = false;
        // Each per-instance list is cleared whenever its matching static list is empty, keeping
        // the two in step after a send or a discard.
        if (selectedItems.size() == 0)
            selectedPackages.clear();
        if (selectedFiles.size() == 0) {
            appItems.clear();
            musicItems.clear();
            otherFiles.clear();
            documentItems.clear();
        }
        // The button text is reset to the zero label only when nothing at all is selected;
        // otherwise it is left as it was.
        if (selectedItems.size() + selectedFiles.size() == 0) {
            selectedButton.setText(R.string.selected0);
        }
    }


    public void on_next(View view) {
        // A second send cannot start while the server service's static flag says one is running.
        if (!Wifi_server_Service.running) {
            if ((selectedFiles.size() > 0 || selectedItems.size() > 0)) {
                // From Android 6.0, scan results need location enabled, so the user is warned when
                // the location mode is off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                    if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.in_marshmallow_you_must_enable_location_for_scanning));
                        builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(Wifi_select_file_to_send_Activity.this, R.string.the_application_can_not_open_location, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // Cancel still goes to the scan screen, accepting that the scan may find
                        // nothing.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navigatingToScan=true;
                                Intent scanIntent = new Intent(Wifi_select_file_to_send_Activity.this, Wifi_scaning_hotspots_Activity.class);
                                startActivity(scanIntent);
                            }
                        });
                        builder.show();
                    } else {
                        navigatingToScan = true;
                        Intent scanIntent = new Intent(Wifi_select_file_to_send_Activity.this, Wifi_scaning_hotspots_Activity.class);
                        startActivity(scanIntent);
                    }
                } else {
                    navigatingToScan = true;
                    Intent scanIntent = new Intent(Wifi_select_file_to_send_Activity.this, Wifi_scaning_hotspots_Activity.class);
                    startActivity(scanIntent);
                }
            } else {
                Toast.makeText(this, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.wairning));
            // The second sentence is shown in red through HTML markup. The positive button only
            // closes the dialog, and the negative one stops the sending service.
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.the_ongoing_sending_process_is_not_finished) + "<br><font color=\"#ff0000\">" + getResources().getString(R.string.if_you_want_to_stop_sending_operation) + "</font>"));
            builder.setPositiveButton(R.string.cancel, null);
            builder.setNegativeButton(R.string.force_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent stopIntent = new Intent(Wifi_select_file_to_send_Activity.this, Wifi_server_Service.class);
                    stopService(stopIntent);
                }
            });
            builder.show();
        }

    }


}
