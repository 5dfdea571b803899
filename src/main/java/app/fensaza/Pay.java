/*
 * Turns configured phone numbers into Swish payment links or a Vipps app launch, started from an
 * Activity. Raw numbers from Cfg pass through swishNumber, which reduces them to a Swedish
 * 46-prefixed digit string or to empty. vippsNumber and both Swish link builders depend on it, so
 * an empty result makes them return empty and the launchers return 2. openSwish and openVipps
 * check that a target package is installed before starting anything, and report 0, 1 or 2.
 */
package app.fensaza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Swish and Vipps deep-link builders and launchers.
 */
final class Pay {

    /** Package that Swish links are sent to. */
    static final String SWISH_PKG = "se.bankgirot.swish";
    /**
     * Checked in this order: openVipps launches the first installed package, so the first entry
     * wins when both are present.
     */
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {}

    /** Digits-only phone. "070-1234567" → "46701234567". Empty if not a valid SE number. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++)
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String s = d.toString();
        // "0046…" loses its two leading zeros, and a national "0…" gets 46 in place of the zero:
        // "070-1234567" gives digits 0701234567, then 46701234567.
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // Only 46 followed by 8 to 10 digits passes; digits already starting with 46, as from "+46
        // 70 …", are left as they are.
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /**
     * Uses the same Swedish check as Swish and adds a leading plus, so 070-1234567 becomes
     * +46701234567.
     */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // Keeps letters, digits and the listed punctuation and stops once 50 characters are kept;
        // the trim comes after the cap, so leading spaces count toward it and the result can be
        // shorter than 50.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** Universal https Swish link with the payee and, if present, the cleaned message. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Fallback Swish deep link ("swish://payment?data=…") carrying a JSON
     *  payload; tried by {@link #openSwish} after the https link. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        StringBuilder json = new StringBuilder();
        json.append("{\"version\":1,\"payee\":{\"value\":\"").append(n).append("\",\"editable\":false}");
        if (!msg.isEmpty()) {
            String esc = msg.replace("\\", "").replace("\"", "");
            json.append(",\"message\":{\"value\":\"").append(esc).append("\",\"editable\":false}");
        }
        json.append("}");
        // The whole JSON object is percent-encoded as a single query value.
        return "swish://payment?data=" + Uri.encode(json.toString());
    }

    /** True if the app with this exact package is installed. */
    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /**
     * These depend only on whether the configured raw number can be normalised, not on whether the
     * app is installed.
     */
    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** Opens Swish with the given message. Returns 0 = opened, 1 = Swish
     *  not installed, 2 = something else went wrong. Tries the universal
     *  https link first, then the "swish://" link. */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // An unusable number is reported as 2 before the install check, so it never shows up as 1.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        String[] tries = {url, swishDataUrl(Cfg.swishRaw(), message)};
        // Each link goes explicitly to the Swish package; if starting it throws, the next link is
        // tried, and 2 is returned only when both fail.
        for (String u : tries)
            try {
                // Send the link to the Swish app directly.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ex) { /* try next */ }
        return 2;
    }

    /** Opens Vipps (or MobilePay) and puts the recipient's number on the
     *  clipboard to paste. Same return codes as openSwish: 0 = opened,
     *  1 = no supported app installed, 2 = failed. */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        for (String p : VIPPS_PKGS)
            if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // Without a launchable activity the method returns 2 and leaves the clipboard untouched.
        if (launch == null) return 2;
        // Only copy once an app that can use the number is known to be there.
        copySensitive(a, number);
        try {
            // The number stays on the clipboard even if this start then throws.
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Put a value on the clipboard, marked as sensitive where the platform
     *  supports it. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        // The clip label is empty; only the text matters to the paste.
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive flag is attached only from API 33; older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
