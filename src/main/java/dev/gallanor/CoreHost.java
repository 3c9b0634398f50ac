package dev.gallanor;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.icu.text.Collator;
import android.icu.text.RuleBasedCollator;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.security.keystore.UserNotAuthenticatedException;
import android.system.Os;

import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Android side of the native core: app calls from the core answered on worker threads,
 * picked and kept files, loopback listens, and values sealed with Android Keystore keys.
 */
final class CoreHost {

    // picked.* and kept.* share one thread, listen.* has its own, every other call goes to calls
    private static final ExecutorService calls = Executors.newSingleThreadExecutor();
    private static final ExecutorService listenCalls = Executors.newSingleThreadExecutor();
    private static final ExecutorService pickedCalls = Executors.newSingleThreadExecutor();

    public void onApp(long call, String name, byte[] jsonBytes, byte[] body) {
        if (name.startsWith("picked.")) {
            pickedCalls.execute(() -> {
                try {
                    var arg = new JSONObject(new String(jsonBytes, StandardCharsets.UTF_8));
                    int id = arg.getInt("file");
                    String json;
                    byte[] bytes = null;
                    switch (name) {
                        case "picked.release" -> {
                            Picks.release(id);
                            json = "{}";
                        }
                        case "picked.hash" ->
                            json = "{\"sha256\":\"" + Picks.hash(id) + "\"}";
                        case "picked.read" -> {
                            json = "{}";
                            bytes = Picks.read(id, arg.getLong("start"), arg.getLong("end"));
                        }
                        default -> {
                            answer(call, null, "unsupported", null);
                            return;
                        }
                    }
                    answer(call, json, null, bytes);
                } catch (Throwable e) {
                    if (tracing()) {
                        Host.log("core app call " + name + " -> error " + errorText(e));
                    }
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    answer(call, null, name + ": " + message, null);
                }
            });
        } else if (name.startsWith("kept.")) {
            pickedCalls.execute(() -> keptCall(jsonBytes, name, call, body));
        } else if (name.startsWith("listen.")) {
            listenCalls.execute(() -> listenCall(call, name, jsonBytes, body));
        } else {
            calls.execute(() -> secureCall(name, jsonBytes, body, call));
        }
    }

    // kept.read and kept.stage, on the pickedCalls thread
    private void keptCall(byte[] jsonBytes, String name, long call, byte[] body) {
        try {
            var arg = new JSONObject(new String(jsonBytes, StandardCharsets.UTF_8));
            switch (name) {
                case "kept.read" -> {
                    byte[] bytes = Keeps.read(arg.getString("at"), arg.getLong("start"),
                            arg.getLong("end"));
                    if (bytes == null) {
                        answer(call, "{\"none\":true}", null, null);
                    } else {
                        answer(call, "{}", null, bytes);
                    }
                }
                case "kept.stage" -> {
                    String json = stage(arg.getString("name"), arg.getLong("offset"), body);
                    answer(call, json, null, null);
                }
                default -> answer(call, null, "unsupported", null);
            }
        } catch (Throwable e) {
            if (tracing()) {
                Host.log("core app call " + name + " -> error " + errorText(e));
            }
            String detail = e.getMessage();
            if (detail == null) {
                detail = e.getClass().getSimpleName();
            }
            answer(call, null, name + ": " + detail, null);
        }
    }

    // open loopback listens by id; listen.next runs on its own thread and parks its call while
    // no request is waiting
    private final Map<Integer, Listen> listens = new ConcurrentHashMap<>();
    private static final String END = "{\"end\":true}";

    public static final class Listen {
        boolean ended;
        int lid;
        // requests that arrived before a listen.next asked for them
        final ArrayDeque<Loopback.Asked> requests = new ArrayDeque<>();
        // listen.next calls waiting for a request
        final ArrayDeque<Long> waiting = new ArrayDeque<>();
    }

    private void listenCall(long call, String name, byte[] jsonBytes, byte[] body) {
        try {
            var arg = new JSONObject(new String(jsonBytes, StandardCharsets.UTF_8));
            listen(call, name, arg, body);
        } catch (Throwable e) {
            if (tracing()) {
                Host.log("core app call " + name + " -> error " + errorText(e));
            }
            answer(call, null, errorText(e), null);
        }
    }

    private void listen(long call, String name, JSONObject arg, byte[] body)
            throws IOException, JSONException {
        if (tracing()) {
            Host.log("core app call " + name + " " + arg);
        }
        int listenId = arg.optInt("id", 0);
        switch (name) {
            case "listen.open" -> {
                if (!arg.has("port") || !arg.has("host")) {
                    throw new IllegalArgumentException("listen.open: port and host");
                }
                var receiver = new Listen();
                int id = Loopback.open(arg.getString("host"), arg.getInt("port"),
                        asked -> deliver(receiver, asked));
                synchronized (receiver) {
                    receiver.lid = id;
                }
                listens.put(id, receiver);
                String json = "{\"id\":" + id + ",\"port\":" + Loopback.port(id) + "}";
                answer(call, json, null, null);
            }
            case "listen.next" -> {
                var receiver = listens.get(listenId);
                Loopback.Asked asked = null;
                if (receiver != null) {
                    synchronized (receiver) {
                        if (receiver.ended) {
                            asked = null;
                        } else if ((asked = receiver.requests.poll()) == null) {
                            receiver.waiting.add(call);
                            return;
                        }
                    }
                }
                if (asked == null) {
                    answer(call, END, null, null);
                } else {
                    answer(call, asked.json(), null, asked.body);
                }
            }
            case "listen.respond" -> {
                var headers = new ArrayList<String[]>();
                var sent = arg.optJSONArray("headers");
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    var pair = sent.optJSONArray(i);
                    if (pair != null && pair.length() >= 2
                            && pair.opt(0) instanceof String && pair.opt(1) instanceof String) {
                        headers.add(new String[]{pair.getString(0), pair.getString(1)});
                    }
                }
                if (listenId != 0 && arg.has("request")) {
                    Loopback.respond(listenId, arg.getLong("request"),
                            arg.optInt("status", 502), headers, body);
                }
                answer(call, "{}", null, null);
            }
            case "listen.close" -> {
                if (listenId != 0) {
                    Loopback.close(listenId);
                }
                answer(call, "{}", null, null);
            }
            default -> answer(call, null, "unsupported", null);
        }
    }

    // a request arrived for a listen, or null when the listen ended: a waiting listen.next gets
    // the request, else it is queued; on the end every waiting call is answered END
    void deliver(Listen receiver, Loopback.Asked asked) {
        synchronized (receiver) {
            if (asked == null) {
                receiver.ended = true;
                receiver.requests.clear();
                listens.remove(receiver.lid, receiver);
            } else if (receiver.ended) {
                return;
            }
        }
        if (asked == null) {
            ArrayList<Long> woken;
            synchronized (receiver) {
                woken = new ArrayList<>(receiver.waiting);
                receiver.waiting.clear();
            }
            for (long call : woken) {
                answer(call, END, null, null);
            }
            return;
        }
        Long call;
        synchronized (receiver) {
            if (receiver.ended) {
                return;
            }
            call = receiver.waiting.poll();
            if (call == null) {
                receiver.requests.add(asked);
                return;
            }
        }
        answer(call, asked.json(), null, asked.body);
    }

    // shows the system prompt on the main thread and waits for the user: the authenticated
    // crypto object when there is one, otherwise the submitted object
    private static BiometricPrompt.CryptoObject ask(String reason, BiometricPrompt.CryptoObject submitted)
            throws SecureException, InterruptedException {
        MainActivity medium = Host.activity;
        if (medium == null || !Host.resumed) {
            throw new SecureException("not_in_front");
        }

        CountDownLatch completed = new CountDownLatch(1);
        Object[] outcome = new Object[1];
        CancellationSignal cancellation = new CancellationSignal();

        Host.main.post(() -> {
            var prompt = new BiometricPrompt.Builder(medium)
                    .setTitle(medium.getApplicationInfo().loadLabel(medium.getPackageManager()));
            if (!reason.isEmpty()) {
                prompt.setDescription(reason);
            }

            prompt.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

            var callback = new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                    outcome[0] = result.getCryptoObject() != null ? result.getCryptoObject()
                            : Boolean.TRUE;
                    completed.countDown();
                }

                @Override public void onAuthenticationError(int code, CharSequence info) {
                    outcome[0] = new SecureException(switch (code) {
                        // 13: the prompt's negative button
                        case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                             BiometricPrompt.BIOMETRIC_ERROR_CANCELED, 13 -> "user_cancelled";
                        case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL,
                             BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS ->
                            "no_device_lock";
                        default -> "biometric_error: " + info;
                    });
                    completed.countDown();
                }
            };

            try {
                if (submitted != null) {
                    prompt.build().authenticate(submitted, cancellation,
                            medium.getMainExecutor(), callback);
                } else {
                    prompt.build().authenticate(cancellation, medium.getMainExecutor(),
                            callback);
                }
            } catch (RuntimeException e) {
                outcome[0] = new SecureException("biometric_error: " + e.getMessage());
                completed.countDown();
            }
        });

        completed.await();

        if (outcome[0] instanceof SecureException halt) {
            throw halt;
        }
        return outcome[0] instanceof BiometricPrompt.CryptoObject view
                ? view
                : submitted;
    }

    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    private static final String ALIAS = "dev.gallanor.core.secure";
    private static final String PERSON = "dev.gallanor.core.person";
    private static final String FORMER_PERSON = "stillfail-sealed-person";
    private static final String FORMER_DEVICE = "stillfail-sealed-device";
    private static final byte VERSION = 1;

    // device facts for the native core through the environment, then the native libraries
    static {
        try {
            String model = (Build.MANUFACTURER + " " + Build.MODEL);
            Os.setenv("MBUI_DEVICE_MODEL", model, true);
            Os.setenv("MBUI_LOCALE", Locale.getDefault().toLanguageTag(), false);
            // the user's own name for this phone, when it is set and not blank
            String name = StillfailApp.app == null ? null
                    : Settings.Global.getString(StillfailApp.app.getContentResolver(),
                            Settings.Global.DEVICE_NAME);
            if (name != null && !name.isBlank()) {
                Os.setenv("MBUI_DEVICE_NAME", name.trim(), false);
            }
        } catch (Exception e) {
            Host.log("device model: " + e);
        }
        if (!NativeLoader.isInitialized()) {
            NativeLoader.init(new SystemDelegate());
        }
        System.loadLibrary("fbjni");
        System.loadLibrary("mbui");
    }

    // sets, reads, deletes and migrates a test value, logging each step
    private static void runSecureTest(String dataDir) {
        CoreHost self = new CoreHost(dataDir);
        String sealed = "mbui.secure-test";
        String json = "{\"key\":" + JSONObject.quote(sealed) + "}";
        byte[] want = new byte[48];
        new SecureRandom().nextBytes(want);

        try {
            long started = System.nanoTime();
            Answer set = self.secure("secure.set", new JSONObject(json), want);
            Host.log("SECURE_TEST secure.set " + set.json + " (" + want.length + " bytes)");

            Answer get = self.secure("secure.get", new JSONObject(json), null);
            boolean same = get.bytes != null && java.util.Arrays.equals(get.bytes, want);
            Host.log("SECURE_TEST secure.get " + get.json + " "
                    + (get.bytes == null ? 0 : get.bytes.length) + " bytes, "
                    + (same ? "the same" : "NOT the same"));

            // at rest must be the sealed bytes, never the value
            java.io.File rest = new java.io.File(new java.io.File(dataDir, "secure"), hex(
                    sealed.getBytes(StandardCharsets.UTF_8)));
            boolean sealedOnDisk = rest.exists()
                    && !java.util.Arrays.equals(Files.readAllBytes(rest.toPath()), want);
            same = same && sealedOnDisk;
            Host.log("SECURE_TEST on disk: " + (rest.exists()
                    ? rest.length() + " bytes, " + (sealedOnDisk ? "sealed" : "NOT sealed")
                    : "missing"));

            Answer delete = self.secure("secure.delete", new JSONObject(json), null);
            Host.log("SECURE_TEST secure.delete " + delete.json);

            Answer gone = self.secure("secure.get", new JSONObject(json), null);
            boolean deleted = "{\"none\":true}".equals(gone.json) && gone.bytes == null
                    && same;
            Host.log("SECURE_TEST secure.get after delete " + gone.json);

            // a value in the former store, sealed with the former device key, must be read and
            // kept again under the current seal
            String formerJson = "{\"key\":" + JSONObject.quote(sealed + ".former") + "}";
            java.io.File former = former(sealed + ".former");
            former.getParentFile().mkdirs();
            byte[] aad = ("stillfail-sealed/1\0" + sealed + ".former\u00000")
                    .getBytes(StandardCharsets.UTF_8);
            Cipher device = Cipher.getInstance("AES/GCM/NoPadding");
            device.init(Cipher.ENCRYPT_MODE, formerDeviceKey());
            device.updateAAD(aad);
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            blob.write(new byte[]{1, 0});
            blob.write(device.getIV());
            blob.write(device.doFinal(want));
            keep(former, blob.toByteArray());

            byte[] unwrapped = self.secure("secure.get",
                    new JSONObject(formerJson), null).bytes;
            boolean stillSame = unwrapped != null
                    && java.util.Arrays.equals(unwrapped, want);
            var kept = new java.io.File(new java.io.File(dataDir, "secure"),
                    hex((sealed + ".former").getBytes(StandardCharsets.UTF_8)));
            deleted = deleted && stillSame && kept.exists();
            Host.log("SECURE_TEST former secure.get "
                    + (stillSame ? "the same" : "NOT the same") + ", "
                    + (kept.exists() ? "kept again" : "NOT kept again"));

            // secure.delete takes both the former file and the migrated one
            self.secure("secure.delete", new JSONObject(formerJson), null);
            boolean tidy = !former.exists() && !kept.exists();
            deleted = deleted && tidy;
            Host.log("SECURE_TEST former secure.delete "
                    + (tidy ? "both gone" : "NOT gone"));

            long millis = (System.nanoTime() - started) / 1_000_000L;
            Host.log("SECURE_TEST " + (deleted ? "ok" : "FAILED") + " in " + millis
                    + " ms (Android Keystore, AES-GCM)");
        } catch (Throwable e) {
            Host.log("SECURE_TEST FAILED: " + errorText(e));
        }
    }

    // writes bytes at offset into the named file of the shared "station" directory, cutting off
    // what lay beyond; a negative offset only reports the file
    private static String stage(String name, long offset, byte[] bytes)
            throws IOException, JSONException {
        if (name.isEmpty() || name.contains("/") || name.equals(".")
                || name.equals("..")) {
            throw new IllegalArgumentException("bad name");
        }
        File where = StillfailApp.app.getExternalFilesDir("station");
        if (where == null) {
            throw new IllegalStateException("no shared storage");
        }
        where.mkdirs();
        var file = new File(where, name);
        if (offset >= 0) {
            try (var staged = new RandomAccessFile(file, "rw")) {
                staged.setLength(offset);
                staged.seek(offset);
                if (bytes != null) {
                    staged.write(bytes);
                }
            }
        }
        var answer = new JSONObject();
        answer.put("path", file.getAbsolutePath());
        answer.put("size", file.exists() ? file.length() : 0L);
        return answer.toString();
    }

    public static native void complete(long handle, long call, String json, String text,
                                       byte[] body);

    public static native boolean running();

    public static native boolean startAlone(String dataDir, boolean deflated);

    public static native void stopAlone();

    /**
     * A call's answer: its JSON and, when there is one, its body.
     */
    public static final class Answer {
        final String json;
        final byte[] bytes;

        public Answer(String json, byte[] bytes) {
            this.json = json;
            this.bytes = bytes;
        }
    }

    // set by started(); answers wait for it unless closing() came first
    private long handle;
    private boolean closed;

    /**
     * A failure whose code is the call's answered error.
     */
    public static final class SecureException extends Exception {
        final String code;

        public SecureException(String code) {
            super(code);
            this.code = code;
        }
    }

    private static String errorText(Throwable e) {
        if (e instanceof SecureException se) {
            return se.code;
        }
        if (e instanceof KeyPermanentlyInvalidatedException) {
            return "key_invalidated";
        }
        String detail = e.getMessage();
        return e.getClass().getSimpleName() + ": " + (detail != null ? detail : "");
    }

    // a call this host does not answer
    public static final class Unsupported extends Exception {}

    // whether the device has a screen lock
    private static boolean locked() {
        var credentials = (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
        return credentials != null && credentials.isDeviceSecure();
    }

    private static Context context() {
        return StillfailApp.app;
    }

    /**
     * Whether app calls are logged (MB_CORE_TRACE is "1").
     */
    public static boolean tracing() {
        return "1".equals(Os.getenv("MB_CORE_TRACE"));
    }

    /**
     * The core's data directory, filesDir/core, taken over from a former stillfail-core
     * directory when only that one exists.
     */
    public static String dataDir() {
        File files = context().getFilesDir();
        var dir = new File(files, "core");
        var legacy = new File(files, "stillfail-core");
        if (!dir.exists() && legacy.isDirectory()) {
            Host.log("core: former.example's Android app's files taken "
                    + (legacy.renameTo(dir) ? "as they are" : "FAILED"));
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The file a key had in the former store: its UTF-8 bytes, ASCII letters, digits, '-' and
     * '_' as they are, every other byte percent-escaped.
     */
    public static File former(String key) {
        var name = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            int octet = b & 0xff;
            char ch = (char) octet;
            if ((ch < 0x80 && Character.isLetterOrDigit(ch)) || ch == '-' || ch == '_') {
                name.append(ch);
            } else {
                name.append(String.format("%%%02X", octet));
            }
        }
        return new File(new File(context().getFilesDir(), "stillfail-sealed"), name.toString());
    }

    /**
     * A value of the former store sealed with its device key: version 1, kind 0, a 12-byte IV,
     * then ciphertext and tag; null when there is none or it cannot be read.
     */
    private static byte[] formerDevice(String key) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        File file = former(key);
        if (!file.exists()) {
            return null;
        }
        byte[] stored = Files.readAllBytes(file.toPath());
        if (stored.length < 2 + 12 + 16 || stored[0] != 1 || stored[1] != 0) {
            return null;
        }
        Key deviceKey = keystore().getKey(FORMER_DEVICE, null);
        if (!(deviceKey instanceof SecretKey mine)) {
            return null;
        }
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, mine, new GCMParameterSpec(128, stored, 2, 12));
        cipher.updateAAD(("stillfail-sealed/1\0" + key + "\u00000")
                .getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(stored, 2 + 12, stored.length - 2 - 12);
    }

    // the former store's device key, made when it is missing
    private static SecretKey formerDeviceKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        var got = keystore().getKey(FORMER_DEVICE, null);
        if (got instanceof SecretKey mine) {
            return mine;
        }
        var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(FORMER_DEVICE,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    private static byte[] additionalData(String key) {
        return ("stillfail-sealed/1\0" + key + "\u00001").getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        var out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private static void keep(File file, byte[] bytes) throws IOException {
        var parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("no directory for it");
        }
        // temp beside, sync, rename over: a torn write leaves the old value
        var temp = new File(parent, file.getName() + ".tmp");
        try (var stream = new FileOutputStream(temp)) {
            stream.write(bytes);
            stream.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("not written");
        }
    }

    private static KeyStore keystore() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    public static byte[] asset(String name) {
        try (InputStream stream = StillfailApp.app.getAssets().open(name)) {
            var out = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls answered at once. text.collate ranks "names" in the default locale's order, names
     * that compare equal sharing a rank; null for any other call or bad input.
     */
    public static String sync(String name, String json) {
        if ("text.collate".equals(name)) {
            try {
                JSONArray names = new JSONObject(json).getJSONArray("names");
                int length = names.length();
                String[] texts = new String[length];
                Integer[] order = new Integer[length];
                for (int i = 0; i < length; i++) {
                    Object item = names.get(i);
                    if (!(item instanceof String)) {
                        return null;
                    }
                    texts[i] = (String) item;
                    order[i] = i;
                }
                Collator collator = Collator.getInstance(ULocale.getDefault());
                collator.setStrength(Collator.PRIMARY);
                if (collator instanceof RuleBasedCollator rules) {
                    rules.setNumericCollation(true);
                }
                Arrays.sort(order, (left, right) -> collator.compare(texts[left], texts[right]));
                int[] ranks = new int[length];
                for (int i = 0; i < length; i++) {
                    int at = order[i];
                    int rank = i;
                    if (i > 0 && collator.compare(texts[order[i - 1]], texts[order[i]]) == 0) {
                        rank = ranks[order[i - 1]];
                    }
                    ranks[at] = rank;
                }
                JSONArray value = new JSONArray();
                for (int i = 0; i < length; i++) {
                    value.put(ranks[i]);
                }
                return new JSONObject().put("value", value).toString();
            } catch (Exception e) {
                // bad input answers null
            }
        }
        return null;
    }

    private Answer secure(String name, JSONObject arg, byte[] body) throws SecureException,
            Unsupported, IOException, InterruptedException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        String text = arg.optString("reason", "");
        if (name.equals("secure.ask")) {
            if (!locked()) {
                throw new SecureException("no_device_lock");
            }
            ask(text, null);
            return new Answer("{}", null);
        }
        String id = arg.optString("key", "");
        if (id.isEmpty()) {
            throw new IllegalArgumentException("no key");
        }
        if (arg.optBoolean("user")) {
            return secureUser(name, id, text, body);
        }

        java.io.File file = new java.io.File(new java.io.File(dataDir, "secure"),
                hex(id.getBytes(StandardCharsets.UTF_8)));
        // a file is the 12-byte IV, then ciphertext and tag; the key is the additional data
        switch (name) {
            case "secure.set" -> {
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, sealingKey());
                cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));

                byte[] nonce = cipher.getIV();
                byte[] sealed = cipher.doFinal(body != null ? body : new byte[0]);
                var out = new ByteArrayOutputStream();
                out.write(nonce);
                out.write(sealed);
                keep(file, out.toByteArray());
                return new Answer("{}", null);
            }
            case "secure.get" -> {
                if (!file.exists()) {
                    // a value only in the former store is kept again under the current seal
                    var recovered = formerDevice(id);
                    if (recovered == null) {
                        return new Answer("{\"none\":true}", null);
                    }
                    secure("secure.set", arg, recovered);
                    return new Answer("{}", recovered);
                }
                byte[] fileBytes = Files.readAllBytes(file.toPath());

                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, sealingKey(), new GCMParameterSpec(128,
                        fileBytes, 0, 12));
                cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));

                byte[] value = cipher.doFinal(fileBytes, 12, fileBytes.length - 12);
                return new Answer("{}", value);
            }
            case "secure.delete" -> {
                file.delete();
                new java.io.File(new java.io.File(dataDir, "secure-user"),
                        hex(id.getBytes(StandardCharsets.UTF_8))).delete();
                former(id).delete();
                return new Answer("{}", null);
            }
            default -> throw new Unsupported();
        }
    }

    // secure.* and any other call, on the calls thread
    private void secureCall(String name, byte[] jsonBytes, byte[] body, long call) {
        String json = null;
        byte[] bytes = null;
        String text = null;
        try {
            Answer answer = null;
            if (name.startsWith("secure.")) {
                answer = secure(name, new JSONObject(new String(jsonBytes,
                        StandardCharsets.UTF_8)), body);
            }
            if (answer == null) {
                throw new Unsupported();
            }
            json = answer.json;
            bytes = answer.bytes;
        } catch (Unsupported ignored) {
            text = "unsupported";
        } catch (SecureException | KeyPermanentlyInvalidatedException e) {
            text = errorText(e);
        } catch (Throwable e) {
            String detail = e.getMessage();
            if (detail == null) {
                detail = e.getClass().getSimpleName();
            }
            text = name + ": " + detail;
        }
        if (tracing()) {
            Host.log("core app call " + name + " -> " + (text != null
                    ? "error " + text
                    : json + (bytes != null ? " +" + bytes.length + " bytes" : "")));
        }
        answer(call, json, text, bytes);
    }

    public static void secureTest() {
        String dir = dataDir();
        calls.execute(() -> runSecureTest(dir));
    }

    // a key made in StrongBox when the device has one, else in the regular keystore
    private static <T> T inStrongBox(Make<T> maker) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        if (context().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
            try {
                return maker.make(true);
            } catch (StrongBoxUnavailableException ignored) {
                // falls back to a regular keystore key
            }
        }
        return maker.make(false);
    }

    // the RSA key that wraps user-kept values; its private half needs the user's authentication
    private static synchronized PublicKey personKey() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            NoSuchPaddingException {
        var tower = keystore();

        Certificate settled = tower.getCertificate(PERSON);
        if (settled != null) {
            try {
                // a decrypt init tells whether the key was invalidated
                var probe = Cipher.getInstance("RSA/ECB/OAEPPadding");
                probe.init(Cipher.DECRYPT_MODE,
                (PrivateKey) tower.getKey(PERSON, null), OAEP);
                return settled.getPublicKey();
            } catch (KeyPermanentlyInvalidatedException ignored) {
                // an invalidated key is deleted and made anew
                tower.deleteEntry(PERSON);
            } catch (UserNotAuthenticatedException ignored) {
                return settled.getPublicKey();
            }
        }

        return inStrongBox(pick -> {
            var builder = new KeyGenParameterSpec.Builder(PERSON,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(false).setIsStrongBoxBacked(pick);
            builder.setUserAuthenticationParameters(0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);

            var generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore");
            generator.initialize(builder.build());
            return generator.generateKeyPair().getPublic();
        });
    }

    // the AES key that seals secure.* values
    private static synchronized SecretKey sealingKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        var seal = keystore().getKey(ALIAS, null);
        if (seal instanceof SecretKey key) {
            return key;
        }
        return inStrongBox(pick -> {
            var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).setIsStrongBoxBacked(pick).build());
            return generator.generateKey();
        });
    }

    // user-kept values: a random AES key seals the value and is itself wrapped with the person
    // key, so reading one needs the user; a file is version 1, kind 1, the wrapped key's length
    // and bytes, a 12-byte IV, then ciphertext and tag
    private Answer secureUser(String name, String id, String text, byte[] body)
            throws SecureException, Unsupported, IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        java.io.File file = new java.io.File(new java.io.File(dataDir, "secure-user"), hex(
                id.getBytes(StandardCharsets.UTF_8)));
        switch (name) {
            case "secure.set" -> {
                if (!locked()) {
                    throw new SecureException("no_device_lock");
                }

                var key = new byte[32];
                new SecureRandom().nextBytes(key);

                // wrapping needs only the public half, so it asks nothing of the user
                PublicKey person = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(personKey().getEncoded()));
                var wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
                wrap.init(Cipher.ENCRYPT_MODE, person, OAEP);
                byte[] wrapped = wrap.doFinal(key);

                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);

                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(128, iv));

                cipher.updateAAD(additionalData(id));
                byte[] sealed = cipher.doFinal(body != null ? body : new byte[0]);
                java.util.Arrays.fill(key, (byte) 0);

                var out = new ByteArrayOutputStream();
                out.write(new byte[]{ 1, 1 });
                out.write(ByteBuffer.allocate(2).putShort((short) wrapped.length).array());
                out.write(wrapped);
                out.write(iv);
                out.write(sealed);
                keep(file, out.toByteArray());
                return new Answer("{}", null);
            }
            case "secure.get" -> {
                // a value only in the former store was wrapped with the former person key
                boolean settled = false;
                if (!file.exists()) {
                    file = former(id);
                    if (!file.exists()) {
                        return new Answer("{\"none\":true}", null);
                    }
                    settled = true;
                }
                byte[] all = Files.readAllBytes(file.toPath());
                if (all.length <= 2 || all[0] != 1) {
                    throw new IllegalArgumentException(id + ": not a sealed value");
                }

                if (all[1] == 1) {
                    if (!locked()) {
                        throw new SecureException("no_device_lock");
                    }

                    var reader = ByteBuffer.wrap(all, 2, all.length - 2);
                    byte[] wrapped = new byte[reader.getShort() & 0xffff];
                    reader.get(wrapped);

                    byte[] iv = new byte[12];
                    reader.get(iv);

                    var answer = keystore().getKey(settled ? FORMER_PERSON : PERSON, null);
                    if (!(answer instanceof PrivateKey secret)) {
                        throw new KeyPermanentlyInvalidatedException("no key for what was sealed");
                    }

                    // unwrapping the data key is what the user authenticates
                    var cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secret, OAEP);
                    var crypto = ask(text, new BiometricPrompt.CryptoObject(cipher));
                    if (crypto == null) {
                        throw new SecureException("user_cancelled");
                    }
                    cipher = crypto.getCipher() != null ? crypto.getCipher() : cipher;
                    byte[] key = cipher.doFinal(wrapped);

                    var data = Cipher.getInstance("AES/GCM/NoPadding");
                    data.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                            new GCMParameterSpec(128, iv));
                    data.updateAAD(additionalData(id));

                    java.util.Arrays.fill(key, (byte) 0);
                    return new Answer("{}", data.doFinal(all, reader.position(), reader.remaining()));
                }
                throw new IllegalArgumentException(id + ": not a sealed value");
            }
            case "secure.delete" -> {
                file.delete();
                former(id).delete();
                return new Answer("{}", null);
            }
            default -> {
                throw new Unsupported();
            }
        }
    }

    // makes a key, in StrongBox or not
    public interface Make<T> {
        T make(boolean strongBox) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException;
    }

    private final String dataDir;

    public CoreHost(String dataDir) {
        this.dataDir = dataDir;
    }

    // completes a call once the core has started; dropped after closing
    private void answer(long call, String json, String text, byte[] body) {
        synchronized (this) {
            while (handle == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (closed) {
                return;
            }
            complete(handle, call, json, text, body);
        }
    }

    public synchronized void started(long attached) {
        handle = attached;
        notifyAll();
    }

    public void closing() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }

        for (int id : listens.keySet()) {
            Loopback.close(id);
        }
    }
}
