/*
 * Routes reports from the UI by kind to BarTiming and Crashes, stamping timing reports with one
 * System.nanoTime taken before the switch.
 */
package dev.gallanor;

final class Reports {
    private Reports() {}

    /** Handles a report from the UI by its kind; returns 0 unless the
     *  kind answers something. */
    public static int tell(String kind, String data, String reason,
                           int cha, int fontPx) {
        // Without an app instance nothing is handled and every kind answers 0, including hello.
        StillfailApp app = StillfailApp.app;
        if (app == null) return 0;
        long now = System.nanoTime();
        switch (kind) {
            case "placed" -> { BarTiming.placed(data, reason, now); }
            case "ui_fault" -> { Crashes.uiFault(app, data); }
            case "core_failed" -> { Crashes.coreFailed(app, data); }
            // Answers -1 when Crashes has no key, otherwise 1 when reporting is on and 0 when it
            // is off.
            case "reporting" -> { return !Crashes.hasKey() ? -1
                                      : (Crashes.reporting(app) ? 1 : 0); }
            case "hang" -> { Crashes.hang(app, data, "ui_hang"); }
            case "built" -> { BarTiming.built(data, now); }
            // hello answers 1 whenever the app instance exists.
            case "hello" -> { return 1; }
            case "followed" -> { return BarTiming.followed(cha, data, now) ? 1 : 0; }
            // cha carries the setting here: any nonzero value turns reporting on, 0 turns it off.
            case "set_reporting" -> { Crashes.setReporting(app, cha != 0); }
            case "signed_in" -> { Crashes.report(app, data); }
            case "hang_summary" -> { Crashes.hang(app, data, "ui_hang_summary"); }
            case "decoded" -> { BarTiming.decoded(cha, fontPx, reason, now); }
            default -> { return 0; }
        }
        return 0;
    }
}
