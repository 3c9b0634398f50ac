package dev.gallanor;

/** The core's CPU profile and its shell's call stats, which the native core keeps. */
final class CoreProfile {
    static {
        System.loadLibrary("mbui");
    }

    private CoreProfile() {}

    /** Samples the core for seconds into a .cpuprofile at path; may return before the file is closed. */
    static native void sample(int seconds, String path);

    /** The shell's calls, {"calls": {name: [count, open]}}, and when kept "handles" and "sqls". */
    static native String shellStats();
}
