/*
 * Tests Speaker against Robolectric's TextToSpeech shadow, with Swedish made available before each
 * Speaker is built. Every test fires the engine's init callback by hand, records the Listener
 * calls as strings in events, and idles the main looper so that callbacks posted there run. The
 * Silence shadow registered through @Config stores the id of the last pause, so a test can end a
 * run by reporting that id as done.
 */
package app.fensaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerTest.Silence.class)
public class SpeakerTest {
    /** Robolectric leaves playSilentUtterance to the unbound engine; this keeps its id. */
    @Implements(TextToSpeech.class)
    public static class Silence extends ShadowTextToSpeech {
        /**
         * Static, so it carries over between tests; each test reads it only after its own speak.
         */
        static String lastId;

        @Implementation protected int playSilentUtterance(long ms, int mode, String id) {
            lastId = id;
            return TextToSpeech.SUCCESS;
        }
    }

    /**
     * Listener calls in order: "item n", "end true" or "end false", or the problem reason itself.
     */
    private final List<String> events = new ArrayList<>();
    private Speaker speaker;
    private TextToSpeech tts;

    @Before public void create() {
        ShadowTextToSpeech.addLanguageAvailability(Speaker.SWEDISH);
        speaker = new Speaker(RuntimeEnvironment.getApplication(), new Speaker.Listener() {
            @Override public void onItem(int index) { events.add("item " + index); }
            @Override public void onEnd(boolean completed) { events.add("end " + completed); }
            @Override public void onProblem(String reason) { events.add(reason); }
        });
        // Read right after the constructor, so the last engine created is the one Speaker owns.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void init(int status) {
        shadowOf(tts).getOnInitListener().onInit(status);
        idle();
    }

    private void speak(String... texts) {
        List<Speaker.Item> items = new ArrayList<>();
        // A pause of zero means no silent utterance follows the item.
        for (String t : texts) items.add(new Speaker.Item(t, 0));
        speaker.speak(items, 1f, 1f, null);
    }

    @Test public void onlyTheLatestSpeakBeforeInitRunsAfterIt() {
        // Both calls come before init, yet only "b" is spoken, so a pending request replaces the
        // earlier one rather than queueing behind it.
        speak("a");
        speak("b");
        init(TextToSpeech.SUCCESS);
        assertEquals(List.of("b"), shadowOf(tts).getSpokenTextList());
    }

    @Test public void failedInitReportsNoEngineThenAndOnSpeak() {
        // A failed init reports no_engine at once, and again on each later speak.
        init(TextToSpeech.ERROR);
        speak("a");
        assertEquals(List.of("no_engine", "no_engine"), events);
    }

    @Test public void blanksAreSkippedAndTheLastIdEndsTheRun() {
        init(TextToSpeech.SUCCESS);
        // Blank and null texts give nothing to say, so the run ends as completed straight away.
        speak(" ", null);
        assertEquals(List.of("end true"), events);

        events.clear();
        // The blank middle item is skipped, and "b" is reported as item 1, not 2: the index counts
        // spoken items.
        speak("a", " ", "b");
        idle();
        assertEquals(List.of("a", "b"), shadowOf(tts).getSpokenTextList());
        assertEquals(List.of("item 0", "item 1", "end true"), events);

        events.clear();
        // With 500 ms of silence after "b", the run does not end until that pause's utterance is
        // reported done.
        speaker.speak(List.of(new Speaker.Item("a", 0), new Speaker.Item("b", 500)), 1f, 1f, null);
        idle();
        assertEquals(List.of("item 0", "item 1"), events);
        shadowOf(tts).getUtteranceProgressListener().onDone(Silence.lastId);
        idle();
        assertEquals(List.of("item 0", "item 1", "end true"), events);
    }

    @Test public void stopEndsOnceAndOldCallbacksAreDropped() {
        init(TextToSpeech.SUCCESS);
        // The first stop ends the run once with false; after idling, callbacks from the stopped
        // run add nothing, and the second stop reports nothing.
        speak("a", "b");
        speaker.stop();
        idle();
        speaker.stop();
        assertEquals(List.of("end false"), events);
    }

    @Test public void setupEndingAfterShutdownIsIgnored() {
        // Shutdown comes before init, so the late successful init speaks nothing.
        speak("a");
        speaker.shutdown();
        init(TextToSpeech.SUCCESS);
        assertEquals(List.of(), shadowOf(tts).getSpokenTextList());
    }

    private static Voice voice(String name, Locale locale, int quality, boolean network) {
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network,
                Collections.emptySet());
    }

    @Test public void voicesAreSwedishOfflineFirstThenQualityThenName() {
        // The expected order puts offline voices before network ones, higher quality first, then
        // names ascending; the en-US voice is left out despite its top quality.
        ShadowTextToSpeech.addVoice(
                voice("sv-net", Speaker.SWEDISH, Voice.QUALITY_VERY_HIGH, true));
        ShadowTextToSpeech.addVoice(voice("sv-c", Speaker.SWEDISH, Voice.QUALITY_NORMAL, false));
        ShadowTextToSpeech.addVoice(voice("sv-b", Speaker.SWEDISH, Voice.QUALITY_HIGH, false));
        ShadowTextToSpeech.addVoice(voice("sv-a", Speaker.SWEDISH, Voice.QUALITY_HIGH, false));
        ShadowTextToSpeech.addVoice(voice("en-a", Locale.US, Voice.QUALITY_VERY_HIGH, false));
        init(TextToSpeech.SUCCESS);
        List<String> names = new ArrayList<>();
        for (Voice v : speaker.voices()) names.add(v.getName());
        assertEquals(List.of("sv-a", "sv-b", "sv-c", "sv-net"), names);
    }
}
