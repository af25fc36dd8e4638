/*
 * Drives SettingsActivity under Robolectric and checks it against the preferences file
 * noiraude_prefs and the background picture on external storage. Each test opens the activity,
 * clicks its controls by view id, and reads back both the stored values and what the views show. A
 * fresh activity over the same preferences proves that stored values come back into the controls.
 * Most writes are expected to set the update flag too, so the tests clear that flag first and each
 * assertion sees only the effect of the last click.
 */
package com.dalneren.nlp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both are set in open() before every test and name the file and picture that the activity
     * reads and writes.
     */
    SharedPreferences prefs;
    File background;

    @Before
    public void open() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("noiraude_prefs", Context.MODE_PRIVATE);
        background = new File(Environment.getExternalStorageDirectory(), "noiraude_background.png");
    }

    /**
     * The cast covers switches and radio buttons alike; a view of another type would throw
     * ClassCastException.
     */
    static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * textView1 shows the stored number, compared here as a string.
     */
    static String number(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    /**
     * Checks every default twice, in storage and on screen: switches on, color 1, number 15,
     * velocity 1, size 5, mode 1, update set. Each read uses a fallback that differs from the
     * default (false or -1), so a missing key fails.
     */
    static void assertDefaults(Activity activity, SharedPreferences prefs) {
        assertTrue(prefs.getBoolean("touch", false) && prefs.getBoolean("gravity", false) && prefs.getBoolean("variance", false));
        assertEquals(1, prefs.getInt("color", -1));
        assertEquals(15, prefs.getInt("number", -1));
        assertEquals(1f, prefs.getFloat("velocity", -1), 0);
        assertEquals(5, prefs.getInt("size", -1));
        assertEquals(1, prefs.getInt("mode", -1));
        assertTrue(prefs.getBoolean("update", false));
        assertTrue(checked(activity, R.id.switch1) && checked(activity, R.id.switch2) && checked(activity, R.id.switch3));
        // radio4 and radio10 are the default picks in their groups, as are radio13 and radio16
        // below.
        assertTrue(checked(activity, R.id.radio4) && checked(activity, R.id.radio10));
        assertTrue(checked(activity, R.id.radio13) && checked(activity, R.id.radio16));
        assertEquals("15", number(activity));
    }

    @Test
    public void firstLaunchWritesAndShowsTheDefaults() throws Exception {
        // An empty background file left before the first launch must be gone afterwards.
        new FileOutputStream(background).close();
        Activity activity = Robolectric.setupActivity(SettingsActivity.class);
        // install marks that the first-launch defaults were written.
        assertTrue(prefs.getBoolean("install", false));
        assertFalse(background.exists());
        assertDefaults(activity, prefs);
    }

    @Test
    public void controlsStoreTheirValuesAndRaiseUpdate() {
        Activity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Cleared so that the next assertion proves the switch click itself raised it.
        prefs.edit().putBoolean("update", false).commit();
        // switch1 starts on, so one click turns touch off.
        activity.findViewById(R.id.switch1).performClick();
        assertFalse(prefs.getBoolean("touch", true));
        assertTrue(prefs.getBoolean("update", false));
        activity.findViewById(R.id.switch2).performClick();
        activity.findViewById(R.id.switch3).performClick();
        // Together these four radio clicks are expected to store color 2, velocity 1.5, size 3 and
        // mode 2.
        activity.findViewById(R.id.radio5).performClick();
        activity.findViewById(R.id.radio11).performClick();
        activity.findViewById(R.id.radio14).performClick();
        activity.findViewById(R.id.radio17).performClick();
        // button2 lowers the number by one, so 15 becomes 14.
        activity.findViewById(R.id.button2).performClick();
        assertFalse(prefs.getBoolean("gravity", true) || prefs.getBoolean("variance", true));
        assertEquals(2, prefs.getInt("color", -1));
        assertEquals(1.5f, prefs.getFloat("velocity", -1), 0);
        assertEquals(3, prefs.getInt("size", -1));
        assertEquals(2, prefs.getInt("mode", -1));
        assertEquals(14, prefs.getInt("number", -1));

        // A second activity reads the stored values back, so each control must show what the
        // clicks left.
        Activity again = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(checked(again, R.id.switch1) || checked(again, R.id.switch2) || checked(again, R.id.switch3));
        assertTrue(checked(again, R.id.radio5) && checked(again, R.id.radio11));
        assertTrue(checked(again, R.id.radio14) && checked(again, R.id.radio17));
        assertEquals("14", number(again));

        // The number stops at 0 and at 100 and writes nothing there.
        for (int bound : new int[] {0, 100}) {
            // Puts the number right at the bound and clears update, so a step that writes anything
            // would show.
            prefs.edit().putInt("number", bound).putBoolean("update", false).commit();
            Activity shown = Robolectric.setupActivity(SettingsActivity.class);
            // Steps outward: button2 at 0, button3 at 100.
            shown.findViewById(bound == 0 ? R.id.button2 : R.id.button3).performClick();
            assertEquals(String.valueOf(bound), number(shown));
            assertFalse(prefs.getBoolean("update", true));
            // The opposite button then moves one step inward, 0 to 1 or 100 to 99, so the buttons
            // still work at the bound.
            shown.findViewById(bound == 0 ? R.id.button3 : R.id.button2).performClick();
            assertEquals(bound == 0 ? 1 : 99, prefs.getInt("number", -1));
        }
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        Activity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Touch, one radio group and the number are moved off their defaults before the reset.
        activity.findViewById(R.id.switch1).performClick();
        activity.findViewById(R.id.radio12).performClick();
        activity.findViewById(R.id.button3).performClick();
        // A background file made after the activity opened must also be deleted by the reset.
        new FileOutputStream(background).close();

        // button1 resets, and the same activity's controls must then show the defaults without
        // reopening.
        activity.findViewById(R.id.button1).performClick();
        assertFalse(background.exists());
        assertDefaults(activity, prefs);
        // The reset confirms itself with a toast.
        assertEquals(activity.getString(R.string.tab_settings_reset_settings), ShadowToast.getTextOfLatestToast());
    }

    /** Native graphics, so that a file that isn't a picture decodes to no bitmap, as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPictureBecomesTheBackground() throws Exception {
        Activity activity = Robolectric.setupActivity(SettingsActivity.class);
        // imageButton7 announces the pick with a toast and starts the system picker for images.
        activity.findViewById(R.id.imageButton7).performClick();
        assertEquals(activity.getString(R.string.tab_settings_bg_process), ShadowToast.getTextOfLatestToast());
        // Robolectric records the started intent instead of launching it, and receiveResult later
        // hands the picker's answer to the activity.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled pick changes nothing.
        prefs.edit().putBoolean("update", false).commit();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(background.exists() || prefs.getBoolean("update", false));

        // A real 40 x 30 PNG, served for the Uri through the content resolver as the picker's
        // choice.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Bytes 1 to 3 of a PNG file spell PNG, so the saved background is a PNG, and it decodes
        // back to the same size.
        assertEquals("PNG", new String(Files.readAllBytes(background.toPath()), 1, 3, "US-ASCII"));
        Bitmap saved = BitmapFactory.decodeFile(background.getPath());
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
        // A saved picture raises update like any other setting.
        assertTrue(prefs.getBoolean("update", false));

        // A Uri that can't be opened, or a file that isn't a picture, shows the error toast and keeps the saved one.
        prefs.edit().putBoolean("update", false).commit();
        // No stream is registered for this Uri, and the activity must answer with the error toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/none")));
        assertEquals(activity.getString(R.string.tab_settings_bg_error), ShadowToast.getTextOfLatestToast());
        Uri text = Uri.parse("content://media/external/file/8");
        shadowOf(activity.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("not a picture".getBytes("US-ASCII")));
        // Clears the toast record so the next assertion sees a toast from this pick, not from the
        // one before.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(text));
        assertEquals(activity.getString(R.string.tab_settings_bg_error), ShadowToast.getTextOfLatestToast());
        // The earlier picture still decodes at width 40, so the failed picks did not overwrite it.
        assertEquals(40, BitmapFactory.decodeFile(background.getPath()).getWidth());
        assertFalse(prefs.getBoolean("update", false));
    }
}
