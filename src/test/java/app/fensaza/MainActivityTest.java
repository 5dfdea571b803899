/*
 * Starts MainActivity the way the launcher does and checks the kind filter, the Listen run and
 * both payment buttons. The shadow text-to-speech engine never calls back by itself, so each test
 * fires its init and progress callbacks by hand and then idles the main looper so that work posted
 * there runs. Packages that Pay looks for are installed into the shadow package manager before
 * start(), because onCreate decides then whether each payment button is shown. Dialog checks read
 * the message of the latest alert dialog.
 */
package app.fensaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Starts the app as the launcher does and drives each of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /**
     * The launch intent comes from the package manager, so the manifest's launcher entry must
     * resolve to MainActivity; setup() takes the activity through create, start and resume.
     */
    private MainActivity start() {
        Intent launch = pm.getLaunchIntentForPackage("app.fensaza");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Registers a bare package so that any lookup for it finds it installed.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(pm).installPackage(info);
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add((String) list.getItemAtPosition(i));
        return out;
    }

    @Test public void kindsFilterTheTable() {
        MainActivity a = start();
        ListView list = a.findViewById(R.id.list);
        // With every box checked, all 15 rows show, the 8 + 6 + 1 that WordsTest counts.
        assertEquals(15, list.getCount());
        ((LinearLayout) a.findViewById(R.id.kinds)).getChildAt(Words.VOWEL).performClick();
        assertEquals(7, list.getCount());
        // The first row left is the first non-vowel row in table order.
        assertEquals("bra / god – bättre – bäst", list.getItemAtPosition(0));
    }

    private TextToSpeech listen(MainActivity a) {
        // Takes the engine that the activity's Speaker has just created and reports a successful
        // init, then idles so setup work posted to the looper finishes before Listen is tapped.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.listen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    @Test public void listenReadsTheShownRowsOrTellsOfNoSwedish() {
        listen(start());
        // No Swedish language has been made available yet, so the run reports the no_voice problem
        // and its dialog.
        assertEquals("No Swedish voice is installed.", dialog());

        // Availability is added before the second start so that the new Speaker finds Swedish.
        ShadowTextToSpeech.addLanguageAvailability(Speaker.SWEDISH);
        MainActivity a = start();
        ListView list = a.findViewById(R.id.list);
        TextToSpeech tts = listen(a);
        // The engine speaks exactly the shown rows, in list order.
        assertEquals(shown(list), shadowOf(tts).getSpokenTextList());
        // An id of this form is passed in by hand so that Speaker reports item 3, and onItem then
        // checks the fourth row.
        shadowOf(tts).getUtteranceProgressListener().onStart("1:3:w:0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getCheckedItemPosition());
    }

    @Test public void swishOpensTheAppOrTellsItIsMissing() {
        start().findViewById(R.id.swish).performClick();
        // No Swish package is installed, so Pay returns 1 and the not-installed message appears.
        assertEquals("The app is not installed.", dialog());

        install(Pay.SWISH_PKG);
        MainActivity a = start();
        a.findViewById(R.id.swish).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Pay.SWISH_PKG, sent.getPackage());
        // Cfg's 070-1234567 becomes 46701234567, and the app name is used as the message.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Fensaza",
                sent.getDataString());
    }

    @Test public void vippsOpensTheAppWithTheNumberCopied() {
        // The package gets a launcher activity so a launch intent can be found for it.
        String pkg = Pay.VIPPS_PKGS[0];
        install(pkg);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        MainActivity a = start();
        a.findViewById(R.id.vipps).performClick();
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        // The clipboard holds Cfg's 070-7654321 as +46707654321.
        assertEquals("+46707654321", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
