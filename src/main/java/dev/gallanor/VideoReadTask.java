/*
 * Runnable pairing a video with one read: kind 0 adds the read to asked, kind 1 passes it to
 * keepAsItComes, and any other kind adds only its id to lettingGo.
 */
package dev.gallanor;

public final class VideoReadTask implements Runnable {

    public final int kind;
    public final NativeViews.Video video;
    public final NativeViews.Read read;

    public VideoReadTask(NativeViews.Video video, NativeViews.Read read, int kind) {
        this.kind = kind;
        this.video = video;
        this.read = read;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0 -> video.asked.add(read);
            case 1 -> video.keepAsItComes(read);
            default -> video.lettingGo.add(read.id);
        }
    }
}
