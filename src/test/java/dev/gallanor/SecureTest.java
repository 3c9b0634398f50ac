/*
 * Drives the secure.* calls through CoreHost.onApp and reads each reply from the core's log
 * through StandIn, after a keystore provider, found by class name, is added once for the whole
 * class. One test seals, reads and deletes a value, and shows that sealed bytes copied under
 * another key's file do not open. Another runs CoreHost.secureTest and polls the mbui log tag. A
 * third, with MainActivity set up and the device secure, stores a user value whose reads go
 * through the biometric prompt, which the test first allows and then cancels.
 */
package dev.gallanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Provider;
import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;

/** secure.* through CoreHost, against stubs/AndroidKeyStoreStandIn.java, the device keystore's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecureTest {
    @BeforeClass public static void keystore() throws Exception {
        // Registered once before any test, since every secure.* call below uses this keystore
        // provider; the class is looked up by name and built with its no-argument constructor.
        Security.addProvider((Provider) Class.forName("AndroidKeyStoreStandIn").getDeclaredConstructor().newInstance());
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes each UTF-8 byte as two lowercase hex digits, so "token" becomes 746f6b656e; the
     * secure folder names each sealed file this way, and the copy below relies on that.
     */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test public void aValueIsSealedReadAndDeletedUnderItsKeyOnly() throws Exception {
        CoreHost host = CoreHostTest.started();
        // Made after the host has started, so await matches only the replies to the calls below
        // and not lines written during start-up.
        StandIn core = new StandIn();
        // The request id (1 here) comes back after the 7 in the awaited line, which ties each
        // completion to its call; the value travels as the separate payload argument.
        host.onApp(1, "secure.set", json("{\"key\":\"token\"}"), json("s3cret"));
        core.await("complete 7 1 {} null null");
        host.onApp(2, "secure.get", json("{\"key\":\"token\"}"), null);
        core.await("complete 7 2 {} null s3cret");
        // Sealed bytes of one key are no value of another: the key is the additional data.
        File secure = new File(CoreHost.dataDir(), "secure");
        Files.copy(new File(secure, hex("token")).toPath(), new File(secure, hex("other")).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        host.onApp(3, "secure.get", json("{\"key\":\"other\"}"), null);
        // The failed read completes with null in place of a result and an error starting
        // "secure.get: "; only that prefix is matched, since the rest of the message is not fixed.
        core.await("complete 7 3 null secure.get: ");
        host.onApp(4, "secure.delete", json("{\"key\":\"token\"}"), null);
        core.await("complete 7 4 {} null null");
        host.onApp(5, "secure.get", json("{\"key\":\"token\"}"), null);
        // A deleted key reads as {"none":true} with no error, so a value that is absent stays
        // distinct from a read that failed.
        core.await("complete 7 5 {\"none\":true} null null");
    }

    @Test public void theSelfTestPassesWithAFormerValueTakenOver() throws Exception {
        // secureTest reports only through the log, so the loop polls the mbui tag every 50 ms for
        // up to 10 s and returns on the first line starting "SECURE_TEST ok".
        CoreHost.secureTest();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (ShadowLog.getLogsForTag("mbui").stream().anyMatch(l -> l.msg.startsWith("SECURE_TEST ok"))) return;
        }
        // On timeout every mbui line is printed before the failure, so the run shows how far the
        // check got.
        ShadowLog.getLogsForTag("mbui").forEach(l -> System.err.println(l.msg));
        throw new AssertionError("no SECURE_TEST ok");
    }

    private static void awaitPrompt() throws InterruptedException {
        // The reset comes first, so a prompt left over from an earlier read is not taken for the
        // new one; the main looper is then idled until a prompt exists or 5 s pass.
        ShadowBiometricPrompt.reset();
        for (long end = System.currentTimeMillis() + 5000; ShadowBiometricPrompt.getCurrentPrompt() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aUserValueIsWrappedAndItsReadingAsksThePerson() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The lock screen is reported as set up before any user value is stored or read.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        CoreHost host = CoreHostTest.started();
        StandIn core = new StandIn();
        host.onApp(1, "secure.set", json("{\"key\":\"pin\",\"user\":true}"), json("1234"));
        core.await("complete 7 1 {} null null");
        // Reading unwraps the value's key, which the person allows at the prompt.
        host.onApp(2, "secure.get", json("{\"key\":\"pin\",\"user\":true,\"reason\":\"Unlock\"}"), null);
        // awaitPrompt only waits and never asserts, so the proof that this read went through the
        // prompt is the reply awaited after it.
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        core.await("complete 7 2 {} null 1234");
        // This read gives no reason and still raises a prompt; cancelling that prompt completes
        // the call with null and user_cancelled.
        host.onApp(3, "secure.get", json("{\"key\":\"pin\",\"user\":true}"), null);
        awaitPrompt();
        ShadowBiometricPrompt.cancelCurrentSession();
        core.await("complete 7 3 null user_cancelled");
    }
}
