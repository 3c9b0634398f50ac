/*
 * Checks the passkey path through Passkeys and the login path through Autofills. CredentialShadow
 * catches the credential request and keeps its receiver and executor, so the test can answer it
 * with a result or a cancellation and then read each outcome through Passkeys.out. The autofill
 * test makes the main view fillable and fills it first with nothing, then with a username and
 * password. It checks that the login is taken only once, and that end restores the view's autofill
 * importance.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Passkeys through the credential manager, and logins through the autofill service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CredentialShadow.class)
public class SignInDevicesTest {
    /**
     * The fields are split by U+001F: relying party id, client data JSON, user verification,
     * allowed credential ids as hex joined by commas (0a0b is well formed, zz is not), and an
     * empty last field.
     */
    private static final String ASK = "example.org\u001f{\"type\":\"webauthn.get\",\"challenge\":\"Y2g\","
        + "\"origin\":\"https://example.org\"}\u001frequired\u001f0a0b,zz\u001f";

    @Before public void main() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /**
     * Writes the credential_service_primary secure setting, the provider component that
     * Passkeys.able is checked against below.
     */
    private static void provider(String component) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            "credential_service_primary", component);
    }

    private static String out(int id) {
        // Idles the main looper up to 100 times until the outcome for id is non-empty, then shows
        // U+001F as | so the asserts stay readable; an empty string afterwards means no outcome
        // arrived.
        for (int i = 0; i < 100 && Passkeys.out(id).isEmpty(); i++) shadowOf(Looper.getMainLooper()).idle();
        return Passkeys.out(id).replace('\u001f', '|');
    }

    @Test public void aPasskeyIsAskedOfTheProviderAndItsAssertionHandedBack() throws Exception {
        provider("com.google.android.gms/.Credentials");
        // The first provider component is expected to count as unable (0), and another provider as
        // able (1).
        assertEquals(0, Passkeys.able());
        provider("com.example.vault/com.example.vault.Service");
        assertEquals(1, Passkeys.able());

        // get returns a nonzero id for a well-formed ask, and the idle lets the request reach
        // CredentialShadow before it is inspected.
        int id = Passkeys.get(ASK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org", CredentialShadow.asked.getOrigin());
        // The ask's fields end up in the request JSON that the first credential option carries
        // under the androidx request-JSON key.
        JSONObject request = new JSONObject(CredentialShadow.asked.getCredentialOptions().get(0)
            .getCredentialRetrievalData().getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
        assertEquals("example.org", request.getString("rpId"));
        assertEquals("required", request.getString("userVerification"));
        // The one well-formed allowed id, as base64url.
        assertEquals("[{\"type\":\"public-key\",\"id\":\"Cgs\"}]", request.getJSONArray("allowCredentials").toString());

        // The response's base64url fields come back as hex: rawId AQI as 0102, authenticatorData
        // AwQ as 0304, signature BQY as 0506, and a null userHandle as an empty field, after a
        // leading 0 for success.
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON",
            "{\"rawId\":\"AQI\",\"response\":{\"authenticatorData\":\"AwQ\",\"signature\":\"BQY\",\"userHandle\":null}}");
        // The answer runs on the executor the app handed to the credential request, not straight
        // on the test thread.
        CredentialShadow.executor.execute(() -> CredentialShadow.receiver.onResult(
            new GetCredentialResponse(new Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data))));
        assertEquals("0|0102|0304|0506||||", out(id));

        int cancelled = Passkeys.get(ASK);
        shadowOf(Looper.getMainLooper()).idle();
        CredentialShadow.executor.execute(() -> CredentialShadow.receiver.onError(new GetCredentialException(
            "android.credentials.GetCredentialException.TYPE_USER_CANCELED", "closed")));
        // A user cancel gives status 1 with the exception's message, "closed", in the sixth of the
        // eight fields and the others empty.
        assertEquals("1|||||closed||", out(cancelled));
        // A malformed ask is none.
        assertEquals(0, Passkeys.get("example.org\u001fnot json\u001f\u001f\u001f"));
    }

    @Test public void aLoginIsAskedOfTheAutofillServiceAndTakenOnce() {
        MBView view = Host.view;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AutofillManager.class)).setEnabled(true);
        // With the autofill manager enabled, able reports 1 and ask returns 1 for a domain; idling
        // then lets the view be marked important for autofill on the main looper.
        assertEquals(1, Autofills.able());
        assertEquals(1, Autofills.ask("example.org"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());

        // Nothing filled keeps the ask open.
        view.autofill(new SparseArray<>());
        // take returns an empty string while no login is held.
        assertEquals("", Autofills.take());
        // Made here so that await matches only the notice sent by the fill below.
        StandIn core = new StandIn();
        SparseArray<AutofillValue> filled = new SparseArray<>();
        filled.put(Autofills.USERNAME, AutofillValue.forText("ada"));
        filled.put(Autofills.PASSWORD, AutofillValue.forText("s3cret"));
        view.autofill(filled);
        core.await("outside 16 1 1");
        // Domain, username and password come back joined by U+001F with a trailing separator; the
        // next take is empty because taking the login clears it.
        assertEquals("example.org\u001fada\u001fs3cret\u001f", Autofills.take());
        assertEquals("", Autofills.take());

        // After end and an idle, the view is back to automatic importance, and an ask with an
        // empty domain returns 0.
        Autofills.end();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_AUTO, view.getImportantForAutofill());
        assertTrue(Autofills.ask("") == 0);
    }
}
