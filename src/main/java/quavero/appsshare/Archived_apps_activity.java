/*
 * Lists the .apk files in the app-named folder on external storage. A tap installs one, a long
 * press deletes one after confirmation, and a search box filters the list by name. apkNames keeps
 * the full sorted list while the adapter holds what is shown, so the search watcher can rebuild
 * the visible rows from apkNames at any time; deletions update both. The search text is saved in
 * onSaveInstanceState and put back at the end of onCreate, which applies the filter again.
 */
package quavero.appsshare;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dev.funn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Archived_apps_activity extends ActionBarActivity
{
	ListView listView;
	File backupDir;
	volatile ArrayList<String>apkNames;
	volatile ApkFileAdapter adapter;
	PackageManager packageManager;
	EditText searchEdit;
	Handler handler;
	/**
	 * Reused by every search and cleared at the start of each afterTextChanged, so it holds only
	 * the current matches.
	 */
	ArrayList<String>filteredNames;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archived_apps);
		AdView adView=(AdView)findViewById(R.id.adView);
		AdRequest adRequest=new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		listView=(ListView)findViewById(R.id.listView1);
		searchEdit=(EditText)findViewById(R.id.editText1);
		backupDir=new File(Environment.getExternalStorageDirectory(),getResources().getString(R.string.app_name));
		apkNames=new ArrayList<String>();
		handler=new Handler();
		filteredNames=new ArrayList<String>();
		packageManager=getPackageManager();
		searchEdit.setEnabled(false);
		if(backupDir.exists())
		{
			// list() can return null if the folder can't be read, which is treated the same as an
			// empty folder.
			String fileNames[]=backupDir.list();
			if(fileNames!=null&&fileNames.length>0)
			{
				
				for(int i=0;i<fileNames.length;i++)
				{
					// The suffix test is case-sensitive, so a file named "App.APK" is not listed.
					if(fileNames[i].endsWith(".apk")){
						apkNames.add(fileNames[i]);
					}
				}
				// Case-insensitive sorting puts "beta.apk" before "Camera.apk".
				Collections.sort(apkNames, String.CASE_INSENSITIVE_ORDER);
				// The adapter gets its own copy, so clearing it during a search does not empty
				// apkNames.
				adapter=new ApkFileAdapter(this, R.layout.custum_archived_apps_list,new ArrayList<String>(apkNames), backupDir,handler);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String  name=(String)parent.getItemAtPosition(position);
						File file=new File(backupDir, name);
						// From API 14 the dedicated install action is used. Older versions fall
						// back to viewing the file with the MIME type registered for "apk". A
						// failure to start, such as no matching activity, is ignored.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							Intent intent=new Intent(Intent.ACTION_INSTALL_PACKAGE);
							intent.setData(Uri.fromFile(file));
							try
							{
								startActivity(intent);
							}catch (Exception e) {}
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							String extension = "apk";
							MimeTypeMap mime = MimeTypeMap.getSingleton();
							String type = mime.getMimeTypeFromExtension(extension);
							intent.setDataAndType(Uri.fromFile(file), type);
							try
							{
								startActivity(intent);
							}catch (Exception e) {}
							
						}
					}
				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id)
					{
						final String  name=(String)parent.getItemAtPosition(position);
						final File apkFile=new File(backupDir, name);
						
						AlertDialog.Builder builder=new AlertDialog.Builder(Archived_apps_activity.this);
						builder.setTitle(R.string.delet);
						// The dialog names the entry by the label shown in the pressed row rather
						// than by the file name.
						TextView nameText=(TextView)view.findViewById(R.id.textView1);
						builder.setMessage(getResources().getString(R.string.do_you_want_to_delet)+" "+nameText.getText()+" ?");
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The lists change only if the file was actually deleted. Removing
								// the name from apkNames as well as the adapter keeps the next
								// filter from bringing it back. The flag tells the installed-apps
								// screen to reload.
								if(apkFile.delete())
								{
									apkNames.remove(name);
									adapter.remove(name);
									adapter.notifyDataSetChanged();
									InstalledAppsFragment.needsRefresh=true;
								}
							}
						});
						builder.show();
						return true;
					}
				});
				searchEdit.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void afterTextChanged(Editable s) {
						filteredNames.clear();
						// Matching is a lowercase substring test, so typing "Cam" keeps
						// "Camera.apk" and "mycam.apk". An empty box restores the full apkNames
						// list.
						String filter=s.toString().toLowerCase(Locale.ROOT);
						if (filter.length() > 0) {
							for (String apkName : apkNames) {
								try {
									if (apkName
											.toLowerCase(Locale.ROOT)
											.contains(filter)) {
										filteredNames.add(apkName);
									}
								} catch (Exception e) {e.printStackTrace();}
							}
							adapter.clear();
							adapter.addAll(filteredNames);
							adapter.notifyDataSetChanged();
						}else
						{
							adapter.clear();
							adapter.addAll(apkNames);
							adapter.notifyDataSetChanged();
						}
					}   
				});

			}
			else Toast.makeText(this, R.string.no_backed_up_apps, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, R.string.no_backed_up_apps, Toast.LENGTH_LONG).show();
		searchEdit.setEnabled(true);
		if(savedInstanceState!=null)
		{
			try
			{
				// Setting the restored text fires the watcher when one was added, so the previous
				// filter is applied again after recreation.
				searchEdit.setText(savedInstanceState.getCharSequence("txt"));
			}catch (Exception e) {}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putCharSequence("txt", searchEdit.getText());
	}
}
