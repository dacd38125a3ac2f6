/*
 * The start: MainActivity created and set going under Robolectric, as the host does on a phone,
 * printing what its screen shows. Run with mvn -q test -Dtest=Launcher.
 */
package com.caldarel.studio;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Host.codecs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (TextView t : Host.texts(activity.getWindow().getDecorView())) {
            String kind = t instanceof EditText ? "field" : t instanceof android.widget.Button ? "button" : "text";
            String shown = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            System.out.println("[" + kind + "] " + shown);
        }
    }
}
