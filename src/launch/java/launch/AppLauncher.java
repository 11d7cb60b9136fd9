/*
 * Boots MainActivity under Robolectric with native graphics, so views draw into real bitmaps. It
 * prints the preference tree of the SettingsFragment in the content container, then renders the
 * window's decor view into a bitmap and saves it as a PNG. The test has no assertions and passes
 * unless a step throws.
 */
package launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.obrazo.alarmnew.ui.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import se.l_t.sakerhet.R;
import settings.SettingsFragment;

/**
 * The host's part of a start, run by `mvn -q -Pstart test`: Robolectric boots ObrazoApplication and
 * MainActivity as Android would; this prints the preferences on the screen and writes a picture of
 * it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The cast assumes the fragment in the content container is a SettingsFragment. Another
        // fragment type throws ClassCastException, and no fragment leaves null, which fails on the
        // next line.
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        print(settings.getPreferenceScreen(), "");
        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // laid out; setupActivity takes the activity through to resumed and visible first.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Walks the tree depth first and adds four spaces of indent per level. For example, a category
     * "Alarm" holding "Test alarm" prints "Alarm" and then "    Test alarm" followed by its
     * summary, if any.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // A null summary prints the title alone, without the colon.
            System.out.println(indent + preference.getTitle()
                + (preference.getSummary() == null ? "" : ": " + preference.getSummary()));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "    ");
            }
        }
    }
}
