/*
 * Checks Pay's conversions of numbers, messages and Swish links, and openVipps when no app is
 * installed. It runs under Robolectric because Uri and the clipboard are Android classes.
 */
package app.fensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ClipboardManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Test public void numbersBecomeSwedishDigitsOrEmpty() {
        // Three ways of writing the same Swedish mobile number all reduce to 46701234567; a number
        // that is too short or not Swedish gives "".
        assertEquals("46701234567", Pay.swishNumber("070-1234567"));
        assertEquals("46701234567", Pay.swishNumber("+46 70 123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("0046701234567"));
        assertEquals("", Pay.swishNumber("070-123"));
        assertEquals("", Pay.swishNumber("+47 912 34 567"));
        assertEquals("+46701234567", Pay.vippsNumber("070-1234567"));
    }

    @Test public void messagesKeepListedCharactersAndCapBeforeTheTrim() {
        // "<" and "&" are dropped while spaces are kept, so "<3 & " leaves "3" followed by two
        // spaces.
        assertEquals("Tack 3  hej!", Pay.cleanMessage("Tack <3 & hej!"));
        // Two leading spaces plus 60 a's come out as exactly 48 a's.
        assertEquals("a".repeat(48), Pay.cleanMessage("  " + "a".repeat(60)));
    }

    @Test public void swishLinks() {
        // A message that cleans down to nothing leaves out the msg parameter.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567",
                Pay.swishUrl("070-1234567", "<>"));
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Tack%20hej",
                Pay.swishUrl("070-1234567", "Tack hej"));
        String data = Pay.swishDataUrl("070-1234567", "Tack \"hej\"");
        String prefix = "swish://payment?data=";
        assertEquals(prefix, data.substring(0, prefix.length()));
        // The data part is percent-encoded, so no brace, quote, colon, comma or space appears raw;
        // once decoded it is JSON with both fields locked and the quotes stripped from the
        // message.
        assertFalse(data.substring(prefix.length()).matches(".*[{}\":, ].*"));
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Tack hej\",\"editable\":false}}",
                Uri.parse(data).getQueryParameter("data"));
    }

    @Test public void vippsWithoutAnAppLeavesTheClipboardAlone() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With no Vipps app, the result is 1 and nothing is copied.
        assertEquals(1, Pay.openVipps(a));
        assertFalse(a.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }
}
