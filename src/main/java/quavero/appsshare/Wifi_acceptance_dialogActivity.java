/*
 * Shows a full-screen prompt that keeps the screen on, wakes it and can appear over the lock
 * screen, asking the user to accept or cancel what the message describes. onCreate builds the text
 * once from the H_M intent extra, splitting a trailing item list into dash-prefixed lines, and
 * stores the finished text in the saved state so a recreated instance only restores it. Accept,
 * cancel and back each end the prompt by writing the two static flags, which is how the outcome
 * leaves this screen.
 */
package quavero.appsshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dev.funn.R;

public class Wifi_acceptance_dialogActivity extends AppCompatActivity {
    /**
     * Static and volatile so code outside this instance can poll it. It starts true and every exit
     * path (accept, cancel, back) sets it false; nothing here sets it back to true.
     */
    volatile static boolean running = true;
    /**
     * True after cancel or back, false after accept; read it together with running to tell how the
     * prompt ended.
     */
    volatile static boolean cancelled = false;
    String message = null;
    final String messageKey = "MESSAGE_STRING_KEY";

    @Override
    public void onBackPressed() {
        cancelled = true;
        running = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_acceptance_dialog);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // A recreated instance reuses the already formatted text instead of parsing the extra
        // again, which would repeat the replacements.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString(messageKey);
            if (message != null) {
                TextView messageTextView = (TextView) findViewById(R.id.message_textView2);
                messageTextView.setText(message);
            }
        } else {
            //get items list
            message = getIntent().getStringExtra("H_M");
            String fileList_str = null;
            if (message != null) {
                if (message.contains("items")) {
                    try {
                        // Everything after the first "items" is the list, and the message is cut
                        // just after that word. Example: "Send 2 items: a.apk , b.mp3" gives
                        // fileList_str "a.apk , b.mp3" once the leading ": " is dropped, and the
                        // message becomes "Send 2 items".
                        fileList_str = message.substring(message.indexOf("items") + "items".length());
                        if (fileList_str.startsWith(": "))
                            fileList_str = fileList_str.substring(2);
                        message = message.substring(0, message.indexOf("items") + "items".length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The untranslated greeting is swapped for the localized one, then the word
                // "items" for the localized file word, so the prompt appears in the device's
                // language.
                String untranslatedGreeting=getResources().getString(R.string.hello_message_no_translation);
                if(message.contains(untranslatedGreeting)){
                    message=message.replace(untranslatedGreeting,getResources().getString(R.string.hello_message));
                }
                if (message.contains("items")) {
                    message = message.replace("items", getResources().getString(R.string.file));
                }
                if (fileList_str != null) {
                    // Items are separated by " , ", and each becomes its own "- " line, with ": "
                    // before the first. Continuing the example, the text ends ": \n- a.apk\n-
                    // b.mp3". Entries starting with ten dashes are left out.
                    if (fileList_str.contains(" , ")) {
                        String[] items = fileList_str.split(" , ");
                        for (int i = 0; i < items.length; i++) {
                            if (!items[i].startsWith("----------")) {
                                if (i == 0)
                                    message += ": \n- " + items[i];
                                else
                                    message += "\n- " + items[i];
                            }
                        }
                    } else {
                        // A single item without separators gets one line; an empty remainder adds
                        // nothing.
                        if (fileList_str.length() > 0)
                            message += ": \n- " + fileList_str;
                    }
                }
                TextView messageTextView = (TextView) findViewById(R.id.message_textView2);
                messageTextView.setText(message);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null message is stored, so a restore that finds no key leaves the text view
        // as laid out.
        if (message != null)
            outState.putString(messageKey, message);

    }


    public void on_accept(View view) {
        running = false;
        cancelled = false;
        this.finish();
    }

    public void on_cancel(View view) {
        cancelled = true;
        running = false;
        this.finish();
    }
}
