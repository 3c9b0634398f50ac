package dev.gallanor;

/** Whether a loopback sign-in is listening, so that an update does not end the process under it. */
final class LoginService {
    private LoginService() {}

    /** The open loopback listens, as Loopback last counted them. */
    private static volatile int open;

    /** Loopback's count after a listen opened or closed, from either of its threads. */
    static void listening(int count) {
        open = count;
    }

    static boolean listening() {
        return open > 0;
    }
}
