/*
 * The one screen: a checkbox per kind of irregularity filters the word table, Listen reads the
 * shown rows aloud through Speaker and highlights the row being spoken, and the Swish and
 * Vipps/MobilePay buttons hand over to Pay.
 */
package app.fensaza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Launcher activity. */
public class MainActivity extends Activity implements Speaker.Listener {
    /** Silence after each row, in milliseconds. */
    static final int PAUSE_MS = 700;

    /**
     * Starts as Words.ALL_KINDS while every checkbox starts checked; each toggle flips one kind's
     * bit with XOR, so mask and boxes stay in step only because they start in agreement.
     */
    private int mask = Words.ALL_KINDS;
    private ArrayAdapter<String> rows;
    private ListView list;
    private Speaker speaker;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        list = findViewById(R.id.list);
        // The activated row layout is what makes a row checked in onItem show as highlighted.
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1);
        list.setAdapter(rows);
        LinearLayout kinds = findViewById(R.id.kinds);
        String[] names = getResources().getStringArray(R.array.kinds);
        // names[kind] is indexed by the same kind number, so the string array needs one entry per
        // kind, in kind order.
        for (int kind = Words.VOWEL; kind <= Words.SPECIAL; kind++) {
            int bit = Words.KIND_BIT[kind];
            CheckBox box = new CheckBox(this);
            box.setText(getString(R.string.kind, names[kind], Words.count(kind)));
            box.setChecked(true);
            // bit is a fresh local each pass, so each box's listener toggles its own kind; show()
            // then rebuilds the whole list from the new mask.
            box.setOnCheckedChangeListener((b, on) -> {
                mask ^= bit;
                show();
            });
            kinds.addView(box);
        }
        // Fills the list once for the initial mask, since setChecked(true) above runs before a
        // listener is attached and does not fire one.
        show();

        // The activity is both context and listener, so onItem, onEnd and onProblem arrive here.
        speaker = new Speaker(this, this);
        findViewById(R.id.listen).setOnClickListener(v -> listen());
        View swish = findViewById(R.id.swish);
        swish.setVisibility(Pay.swishAvailable() ? View.VISIBLE : View.GONE);
        // paid shows a dialog only for a nonzero result; 0 means the app was opened.
        swish.setOnClickListener(v -> paid(Pay.openSwish(this, getString(R.string.app_name))));
        View vipps = findViewById(R.id.vipps);
        vipps.setVisibility(Pay.vippsAvailable() ? View.VISIBLE : View.GONE);
        vipps.setOnClickListener(v -> paid(Pay.openVipps(this)));

        // The update notification needs this permission from API 33 on.
        if (state == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override protected void onDestroy() {
        // Speaker is shut down before the activity goes away, so it stops sending callbacks to a
        // destroyed screen.
        speaker.shutdown();
        super.onDestroy();
    }

    /** Lists the rows whose kind bit is in the mask, in table order. */
    private void show() {
        // Clearing first lets repeated toggles avoid duplicates; rows come back in Words.ALL
        // order, not in the order boxes were clicked.
        rows.clear();
        for (Words.Row r : Words.ALL)
            if ((mask & Words.KIND_BIT[r.kind]) != 0) rows.add(r.showAll());
    }

    private void listen() {
        // Listen works as a toggle: pressing it during a run stops that run instead of starting a
        // new one.
        if (speaker.isSpeaking()) {
            speaker.stop();
            return;
        }
        List<Speaker.Item> items = new ArrayList<>();
        // Built from the adapter, so only rows allowed by the current mask are read, each followed
        // by PAUSE_MS of silence; item i matches list position i.
        for (int i = 0; i < rows.getCount(); i++)
            items.add(new Speaker.Item(rows.getItem(i), PAUSE_MS));
        List<Voice> voices = speaker.voices();
        // Uses the first entry of voices(), which SpeakerTest shows is the preferred Swedish
        // voice; with no voices it passes null.
        speaker.speak(items, 1f, 1f, voices.isEmpty() ? null : voices.get(0).getName());
    }

    /** Reports Pay's result 1 (not installed) or 2 (could not open). */
    private void paid(int result) {
        // For example, 1 shows not_installed and 2 shows not_opened, while 0 shows nothing.
        if (result > 0) tell(result == 1 ? R.string.not_installed : R.string.not_opened);
    }

    private void tell(int message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * index is the position in the item list built by listen, which matches the list row, so the
     * highlight moves to the row being spoken.
     */
    @Override public void onItem(int index) { list.setItemChecked(index, true); }

    @Override public void onEnd(boolean completed) {
        // Runs whether the run finished or was stopped; clearing the choices and notifying the
        // adapter removes the last highlight.
        list.clearChoices();
        rows.notifyDataSetChanged();
    }

    @Override public void onProblem(String reason) {
        // Any reason other than "no_voice" is shown as the no-engine message.
        tell("no_voice".equals(reason) ? R.string.no_voice : R.string.no_engine);
    }
}
