/*
 * Holds a fixed table of Swedish words with irregular comparison, each Row storing the accepted
 * answers for its three forms and one kind tag. The kind constants index KIND_BIT, whose bits
 * combine into masks such as ALL_KINDS, and count tallies the rows of one kind.
 */
package app.fensaza;

/**
 * Swedish adjectives and adverbs with irregular comparison, each tagged with
 * the kind of irregularity it shows.
 */
final class Words {
    static final int VOWEL = 0, STEM = 1, SPECIAL = 2;

    /** Bitmask with every kind set. */
    static final int ALL_KINDS = 7;

    /** Bit for each kind ({@link #VOWEL}, {@link #STEM}, {@link #SPECIAL}). */
    static final int[] KIND_BIT = {1, 2, 4};

    private Words() {}

    /** A word with three forms: positive, comparative, superlative. */
    static final class Row {
        final int kind;
        /** Per form: every accepted answer ("bra"/"god"). */
        final String[][] forms;
        Row(int kind, String pos, String comp, String sup) {
            this.kind = kind;
            // A slash separates alternatives: "dålig/ond" becomes {"dålig", "ond"}, and both are
            // accepted answers.
            forms = new String[][] {pos.split("/"), comp.split("/"), sup.split("/")};
        }
        /** The display text: "bra / god". */
        String show(int form) { return String.join(" / ", forms[form]); }
        /**
         * Example: "bra / god – bättre – bäst".
         */
        String showAll() { return show(0) + " – " + show(1) + " – " + show(2); }
    }

    /**
     * The table holds eight VOWEL rows, six STEM rows and one SPECIAL row.
     */
    static final Row[] ALL = {
        // ── Vowel change ──
        new Row(VOWEL, "få", "färre", "färst"),
        new Row(VOWEL, "grov", "grövre", "grövst"),
        new Row(VOWEL, "låg", "lägre", "lägst"),
        new Row(VOWEL, "lång", "längre", "längst"),
        new Row(VOWEL, "stor", "större", "störst"),
        new Row(VOWEL, "trång", "trängre", "trängst"),
        new Row(VOWEL, "tung", "tyngre", "tyngst"),
        new Row(VOWEL, "ung", "yngre", "yngst"),

        // ── Comparative and superlative from a different stem ──
        new Row(STEM, "bra/god", "bättre", "bäst"),
        new Row(STEM, "dålig/ond", "sämre/värre", "sämst/värst"),
        new Row(STEM, "gammal", "äldre", "äldst"),
        new Row(STEM, "liten", "mindre", "minst"),
        new Row(STEM, "mycket", "mer", "mest"),
        new Row(STEM, "många", "fler", "flest"),

        // ── Special ──
        new Row(SPECIAL, "hög", "högre", "högst"),
    };

    /** How many rows have the given kind. */
    static int count(int kind) {
        // Scans the whole table on each call; count(SPECIAL) is 1.
        int n = 0;
        for (Row r : ALL) if (r.kind == kind) n++;
        return n;
    }
}
