/*
 * Adds an AVC decoder to Robolectric's codec list, claiming High profile at level 5.1 for 1920 by
 * 1080 with surface output. Its codec config has 64 KiB input and output buffers and copies each
 * input buffer straight to the output, so frames come out unchanged.
 */
package dev.gallanor;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** An H.264 decoder for Robolectric, which has none: it passes each access unit through. */
final class Codecs {
    static final String AVC = "test.avc.decoder";

    static void avc() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
            .build());
        ShadowMediaCodec.CodecConfig passing = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
            (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(AVC, passing);
        // The same config is added under the MIME type too, so a decoder created by type behaves
        // like one created by name.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passing);
    }
}
