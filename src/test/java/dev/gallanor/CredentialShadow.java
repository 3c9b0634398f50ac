package dev.gallanor;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's credential manager has no service behind it: this one keeps the request for the test to answer as a provider would. */
@Implements(CredentialManager.class)
public class CredentialShadow {
    static GetCredentialRequest asked;
    static Executor executor;
    static OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        asked = request;
        CredentialShadow.executor = executor;
        CredentialShadow.receiver = receiver;
    }
}
