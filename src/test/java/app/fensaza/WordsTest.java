/*
 * Checks that Words.count finds 8 vowel rows, 6 stem rows and 1 special row, and that these add up
 * to the length of Words.ALL. It needs no Android runner.
 */
package app.fensaza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WordsTest {
    @Test public void countTalliesEachKindOfTheTable() {
        assertEquals(8, Words.count(Words.VOWEL));
        assertEquals(6, Words.count(Words.STEM));
        assertEquals(1, Words.count(Words.SPECIAL));
        assertEquals(8 + 6 + 1, Words.ALL.length);
    }
}
