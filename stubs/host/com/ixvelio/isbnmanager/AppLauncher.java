// The host's part of starting the app under Robolectric: the phone stand-in, MainActivity
// from its launcher intent (extra cmd from -Dcmd), and the recognizer's text from -Dtext (lines split at '|').
package com.ixvelio.isbnmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        PhoneStandIn.install();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (System.getProperty("cmd") != null) {
            intent.putExtra("cmd", System.getProperty("cmd"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PhoneStandIn.settle();
        if (System.getProperty("text") != null) {
            activity.onObjectDetected(new ArrayList<>(Arrays.asList(System.getProperty("text").split("\\|"))));
        }
        if (activity.isFinishing()) {
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("finished: result " + shadowOf(activity).getResultCode()
                    + (result == null ? "" : ", SCAN_RESULT " + result.getStringExtra("SCAN_RESULT")));
        } else {
            for (int id : new int[] {R.id.tv_top, R.id.tv_isbn, R.id.btnReload, R.id.btnConfirm, R.id.btnLight, R.id.btnReturn}) {
                View view = activity.findViewById(id);
                if (view.getVisibility() == View.VISIBLE) {
                    System.out.println(activity.getResources().getResourceEntryName(id)
                            + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
                }
            }
        }
        PhoneStandIn.shutdown();
    }
}
