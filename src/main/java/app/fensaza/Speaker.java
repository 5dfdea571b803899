/*
 * Speaks a list of Swedish text items through Android's TextToSpeech and reports progress to a
 * Listener on the main thread. The constructor starts asynchronous engine setup, and speak either
 * runs begin at once or parks it in pending until setup succeeds. begin queues every non-blank
 * item as its own utterance, plus an optional silent one, with ids of the form
 * "generation:index:kind:last". The TTS callbacks parse those ids and post back to the UI handler,
 * where anything from an older generation is dropped. stop and shutdown bump the generation so
 * late callbacks have no effect.
 */
package app.fensaza;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Swedish text-to-speech coordinator.
 *
 * Items are spoken as separate utterances so highlighting can follow the lesson
 * item by item. A pause after an item is queued as a silent utterance.
 *
 * Every utterance id carries a generation number. Callbacks from an older queue
 * are ignored after stop()/shutdown(). All public interaction should stay on the
 * Activity's UI thread; callbacks from Android's TTS thread are posted back to it.
 */
final class Speaker {
    /**
     * onItem and onEnd arrive through the main-looper handler; onProblem is also called directly
     * from speak and begin on the caller's thread.
     */
    interface Listener {
        /** An item started speaking. */
        void onItem(int index);

        /** completed=true only after the last item has finished. */
        void onEnd(boolean completed);

        /** "no_engine" or "no_voice". */
        void onProblem(String reason);
    }

    static final class Item {
        final String text;
        final int pauseAfterMs;

        Item(String text, int pauseAfterMs) {
            this.text = text;
            // A negative pause is clamped to 0, which means no silent utterance is queued after
            // the item.
            this.pauseAfterMs = Math.max(0, pauseAfterMs);
        }
    }

    static final Locale SWEDISH = new Locale("sv", "SE");

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Listener lis;
    private TextToSpeech tts;
    /**
     * ready and failed record how engine setup ended; active stays true from queueing in begin
     * until finish reports the end.
     */
    private boolean ready, failed, active;
    /**
     * Incremented by begin, stop and shutdown; each utterance id embeds the value current when it
     * was queued.
     */
    private int generation;
    /**
     * Holds only the latest request made before setup finished; an earlier one is overwritten and
     * never runs.
     */
    private Runnable pending; // waits for TextToSpeech's async init

    Speaker(Context c, Listener l) {
        lis = l;
        // The setup callback is posted to the main thread so that the flags and pending are only
        // touched there.
        tts = new TextToSpeech(c.getApplicationContext(), status -> ui.post(() -> {
            if (tts == null) return; // shutdown came first
            if (status != TextToSpeech.SUCCESS) {
                failed = true;
                pending = null;
                lis.onProblem("no_engine");
                return;
            }
            ready = true;
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {
                    // An id such as "3:2:w:0" means generation 3, item 2, a spoken word, not the
                    // final utterance.
                    String[] p = id.split(":");
                    // Only word utterances highlight; silence ids do not.
                    if (p.length >= 4 && p[2].equals("w")) {
                        int gen = Integer.parseInt(p[0]);
                        // The index counts only the non-blank items kept in begin, so it can
                        // differ from the position in the caller's list.
                        int item = Integer.parseInt(p[1]);
                        ui.post(() -> {
                            if (gen == generation && active) lis.onItem(item);
                        });
                    }
                }

                @Override public void onDone(String id) {
                    String[] p = id.split(":");
                    // Only the final utterance of a queue carries "1": the last word when it has
                    // no pause, otherwise its silence.
                    if (p.length >= 4 && p[3].equals("1"))
                        post(p[0], true);
                }

                // A stop or an error on any utterance ends the run with completed=false, unless
                // its generation is stale.
                @Override public void onStop(String id, boolean interrupted) {
                    post(id.split(":")[0], false);
                }

                @Override public void onError(String id) {
                    post(id.split(":")[0], false);
                }
            });
            if (pending != null) {
                Runnable r = pending;
                pending = null;
                r.run();
            }
        }));
    }

    /**
     * The generation is parsed on the TTS thread but compared on the main thread against the
     * current value.
     */
    private void post(String genText, boolean completed) {
        int gen = Integer.parseInt(genText);
        ui.post(() -> { if (gen == generation) finish(completed); });
    }

    private void finish(boolean completed) {
        // The active guard means onEnd fires at most once per run, and a stop while idle reports
        // nothing.
        if (!active) return;
        active = false;
        lis.onEnd(completed);
    }

    boolean isSpeaking() { return active; }

    /** Must be called on the UI thread. */
    void speak(List<Item> items, float rate, float pitch, String voiceName) {
        if (failed) {
            lis.onProblem("no_engine");
            return;
        }
        Runnable go = () -> begin(items, rate, pitch, voiceName);
        // Before setup finishes the request waits; after a failed setup onProblem is reported
        // above instead.
        if (!ready) pending = go;
        else go.run();
    }

    private void begin(List<Item> items, float rate, float pitch, String voiceName) {
        int r = tts.setLanguage(SWEDISH);
        // Any other result from setLanguage is accepted and speaking goes ahead.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Fail before flipping `active`.
            lis.onProblem("no_voice");
            return;
        }

        // A voice is applied only when both its name and its "sv" language match; otherwise the
        // voice chosen by setLanguage remains.
        if (voiceName != null && !voiceName.isEmpty()) {
            try {
                for (Voice v : tts.getVoices()) {
                    if (v.getName().equals(voiceName)
                            && v.getLocale().getLanguage().equals("sv")) {
                        tts.setVoice(v);
                        break;
                    }
                }
            } catch (RuntimeException ignored) {
                // Listing voices may fail; the engine's default voice is used then.
            }
        }
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);

        // Bumped before queueing, so callbacks from the queue that QUEUE_FLUSH cancels are
        // ignored.
        generation++;
        List<Item> use = new ArrayList<>();
        for (Item it : items)
            if (it.text != null && !it.text.trim().isEmpty()) use.add(it);
        // With nothing to say, the Listener gets onEnd(true) at once, within this call.
        if (use.isEmpty()) {
            active = true;
            finish(true);
            return;
        }
        active = true;
        for (int i = 0; i < use.size(); i++) {
            Item it = use.get(i);
            // Items ("a", 0) and ("b", 500) give ids g:0:w:0, g:1:w:0 and g:1:s:1, so completion
            // waits for the pause.
            boolean last = i == use.size() - 1;
            boolean silence = it.pauseAfterMs > 0;

            // QUEUE_FLUSH on the first row stops any prior audio; QUEUE_ADD
            // keeps all following utterances on the same ordered pipeline.
            tts.speak(it.text, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null, generation + ":" + i + ":w:" + ((last && !silence) ? "1" : "0"));

            // When the last item has a pause, the queue ends on its silence id.
            if (silence)
                tts.playSilentUtterance(it.pauseAfterMs, TextToSpeech.QUEUE_ADD,
                        generation + ":" + i + ":s:" + (last ? "1" : "0"));
        }
    }

    /** Must be called on the UI thread. Further callbacks from old ids are ignored. */
    void stop() {
        // The generation is bumped before tts.stop, so the onStop callbacks it causes are ignored
        // and finish(false) reports the end directly.
        generation++;
        if (tts != null && ready) tts.stop();
        finish(false);
    }

    /** Swedish voices installed on the phone, best first: voices that need no
     *  network lead, then higher quality, then by name. */
    List<Voice> voices() {
        List<Voice> out = new ArrayList<>();
        if (!ready) return out;
        try {
            for (Voice v : tts.getVoices())
                if (v.getLocale().getLanguage().equals("sv")) out.add(v);
        } catch (RuntimeException e) {
            // An empty list means the default voice.
            return out;
        }
        // Voices that need no network come first, then higher getQuality values, then names in
        // alphabetical order.
        Collections.sort(out, (a, b) -> {
            if (a.isNetworkConnectionRequired() != b.isNetworkConnectionRequired())
                return a.isNetworkConnectionRequired() ? 1 : -1;
            if (a.getQuality() != b.getQuality()) return b.getQuality() - a.getQuality();
            return a.getName().compareTo(b.getName());
        });
        return out;
    }

    void shutdown() {
        generation++;
        // Drops every posted callback, so no onEnd is delivered for a run in progress.
        ui.removeCallbacksAndMessages(null);
        pending = null;
        active = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
