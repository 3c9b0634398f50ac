/*
 * Runnable for one video: kind 0 runs the video's sample runnable, and any other kind calls
 * readFramesNow on it.
 */
package dev.gallanor;

public final class VideoFramesTask implements Runnable {

    public final int kind;
    public final NativeViews.Video video;

    public VideoFramesTask(NativeViews.Video video, int kind) {
        this.kind = kind;
        this.video = video;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> video.sample.run();
            default -> video.readFramesNow();
        }
    }
}
