/*
 * The payee numbers that Pay reads, as raw strings; Pay reduces them to the form each app needs.
 */
package app.fensaza;

/** Configured payee numbers: set the real ones here. */
final class Cfg {
    private Cfg() {}

    /** Number that Swish payments go to. */
    static String swishRaw() { return "070-1234567"; }

    /** Number that is copied for Vipps or MobilePay. */
    static String vippsRaw() { return "070-7654321"; }
}
