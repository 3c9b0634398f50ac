/*
 * Packs a kind code, an integer and three untyped slots into a Runnable, so different deferred
 * jobs share one thread entry point. run switches on kind and casts each slot to the type its
 * target call expects. Each typed constructor fixes the kind and slot layout for one case. The
 * general constructor lets a caller such as Marks.start pick the kind directly, so the slots it
 * fills must match what that case casts.
 */
package dev.gallanor;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;

/** A background task that runs one of several deferred jobs, picked by its kind. */
public final class ServiceFoundTask implements Runnable {

    public final int kind;
    public final int number;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind 2 puts the Context, text and Uri in first, second and third, the order case 2 reads
     * them.
     */
    public ServiceFoundTask(int number, Context context, String text, Uri uri) {
        this.kind = 2;
        this.number = number;
        this.first = context;
        this.second = text;
        this.third = uri;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Marks.render((byte[]) this.first, (String) this.second, (Marks.Job) this.third, this.number);
                return;
            // Kind 1 calls serviceFound on the discovery object in first, passing the service info
            // from third.
            case 1:
                ((AdbPorts.Discovery) this.first).serviceFound((NsdServiceInfo) this.third, this.number);
                return;
            case 2:
                Device.handleUri(this.number, (Context) this.first, (String) this.second, (Uri) this.third);
                return;
            case 3:
                Device.readClip((ClipData) this.first, (Context) this.second, (Device.Read) this.third, this.number);
                return;
            case 4:
                Device.handleBytes((Context) this.third, (byte[]) this.first, this.number, (String) this.second);
                return;
            case 5:
                Picks.handlePick((String) this.second, (ContentResolver) this.first, (Picks.Ask) this.third,
                        this.number);
                return;
            // Every kind not listed above, including 6 from the stream constructor, is treated as
            // stream data.
            default:
                Streams.handleData((Streams.Stream) this.third, (String) this.second, this.number, (byte[]) this.first);
                return;
        }
    }

    /**
     * Kind 4 keeps the activity in third, which case 4 passes on as the Context.
     */
    public ServiceFoundTask(MainActivity activity, byte[] bytes, int number, String text) {
        this.kind = 4;
        this.third = activity;
        this.first = bytes;
        this.number = number;
        this.second = text;
    }

    public ServiceFoundTask(Streams.Stream stream, String text, int number, byte[] bytes) {
        this.kind = 6;
        this.third = stream;
        this.second = text;
        this.number = number;
        this.first = bytes;
    }

    public ServiceFoundTask(Object first, Object second, Object third, int number, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.number = number;
    }

    /**
     * Kind 5 stores the resolver in first and the uri string in second, matching the casts in case
     * 5.
     */
    public ServiceFoundTask(String uri, ContentResolver resolver, Picks.Ask ask, int id) {
        this.kind = 5;
        this.second = uri;
        this.first = resolver;
        this.third = ask;
        this.number = id;
    }
}
