package dev.gallanor;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The remote streams the core receives: H.264 decoded with MediaCodec into each stream's layer
 * (StreamLayer) while a view shows it there, and the GL steps that copy a SurfaceTexture's frame
 * into a plain texture for the native views.
 */
final class Streams {
	private Streams() {}

	/** One stream: its size, codec configuration and decoder, and its own worker. */
	static final class Stream {
		final int sid;
		final ExecutorService worker;
		/** The layer's "a frame came" report, one at a time. */
		final AtomicBoolean drawn = new AtomicBoolean();
		volatile boolean layered;
		int width, height;
		byte[] config;
		MediaCodec decoder;
		Surface target;

		Stream(int sid) {
			this.sid = sid;
			worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "mbui-stream " + sid));
		}
	}

	private static final ConcurrentHashMap<Integer, Stream> streams = new ConcurrentHashMap<>();
	private static volatile boolean behind;

	/**
	 * The core hands a stream's data to Java here, in order. "open" starts a stream and answers its
	 * id (value: width << 16 | height, bytes: the codec configuration, SPS and PPS in Annex B);
	 * "key" and "frame" bring one access unit each (value: its time in ms); "end" ends it. Every
	 * other call answers the stream's id, 0 for one not known.
	 */
	public static int data(int sid, String kind, int value, byte[] bytes) {
		Stream stream;
		if (kind.equals("open")) {
			stream = new Stream(NativeViews.next.incrementAndGet());
			streams.put(stream.sid, stream);
			Host.log("stream " + stream.sid + ": open, " + (value >>> 16) + "x" + (value & 0xffff));
		} else {
			stream = kind.equals("end") ? streams.remove(sid) : streams.get(sid);
			if (stream == null) return 0;
		}
		stream.worker.execute(new ServiceFoundTask(stream, kind, value, bytes));
		return stream.sid;
	}

	/** On the stream's worker: one piece of data, as data() took it. */
	static void handleData(Stream stream, String kind, int value, byte[] bytes) {
		try {
			switch (kind) {
				case "open" -> {
					stream.width = value >>> 16;
					stream.height = value & 0xffff;
					stream.config = bytes;
				}
				case "key", "frame" -> decode(stream, kind.equals("key"), value, bytes);
				case "end" -> {
					stop(stream);
					stream.worker.shutdown();
					StreamLayer.drop(stream.sid);
					Host.log("stream " + stream.sid + ": ended");
				}
				default -> Host.log("stream " + stream.sid + ": no such data: " + kind);
			}
		} catch (RuntimeException e) {
			// A decoder that fails is let go; the next key frame starts another.
			Host.log("stream " + stream.sid + ": " + e);
			stop(stream);
		}
	}

	private static void decode(Stream stream, boolean key, int ms, byte[] unit) {
		if (!stream.layered || behind) {
			stop(stream);
			return;
		}
		if (stream.decoder == null) {
			// A decoder starts on a key frame only.
			if (!key || stream.config == null) return;
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
				stream.width, stream.height);
			stream.target = StreamLayer.surface(stream.sid, stream.width, stream.height);
			try {
				stream.decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			} catch (java.io.IOException e) {
				throw new IllegalStateException("no decoder: " + e.getMessage());
			}
			stream.decoder.configure(format, stream.target, null, 0);
			stream.decoder.start();
			queue(stream, stream.config, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		}
		queue(stream, unit, ms * 1000L, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
		// Every frame out goes to the layer's surface.
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		for (int out; (out = stream.decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER;) {
			if (out < 0) continue;
			stream.decoder.releaseOutputBuffer(out, true);
			StreamLayer.rendered(stream.sid);
			StreamLayer.streamed(stream.sid, stream.drawn);
		}
	}

	private static void queue(Stream stream, byte[] bytes, long us, int flags) {
		int in = stream.decoder.dequeueInputBuffer(100_000);
		if (in < 0) throw new IllegalStateException("the decoder takes no input");
		ByteBuffer buffer = stream.decoder.getInputBuffer(in);
		buffer.clear();
		buffer.put(bytes);
		stream.decoder.queueInputBuffer(in, 0, bytes.length, us, flags);
	}

	private static void stop(Stream stream) {
		MediaCodec decoder = stream.decoder;
		stream.decoder = null;
		if (decoder == null) return;
		try {
			decoder.stop();
		} catch (RuntimeException ignored) {}
		decoder.release();
	}

	/** The stream's layer shows (StreamLayer.open) or not (close); decoding follows it. */
	static void layered(int sid, boolean on) {
		Stream stream = streams.get(sid);
		if (stream == null) return;
		stream.layered = on;
		if (!on) stream.worker.execute(() -> stop(stream));
	}

	/** The app went behind (true) or came back: decoders stop behind, and start at the next key frame. */
	static void behind(boolean away) {
		behind = away;
		if (away) for (Stream stream : streams.values()) stream.worker.execute(() -> stop(stream));
	}

	/** Whether an H.264 decoder is here. */
	static boolean h264Here() {
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
		return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null;
	}

	// The GL side, on the render thread.

	private static final String VERTICES = "attribute vec2 at;\n"
		+ "uniform mat4 st;\n"
		+ "varying vec2 uv;\n"
		+ "void main() {\n"
		+ "  uv = (st * vec4((at + 1.0) * 0.5, 0.0, 1.0)).xy;\n"
		+ "  gl_Position = vec4(at, 0.0, 1.0);\n"
		+ "}\n";
	private static final String PIXELS = "#extension GL_OES_EGL_image_external : require\n"
		+ "precision mediump float;\n"
		+ "uniform samplerExternalOES frame;\n"
		+ "varying vec2 uv;\n"
		+ "void main() { gl_FragColor = texture2D(frame, uv); }\n";
	private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4)
		.order(ByteOrder.nativeOrder()).asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
	private static int program, framebuffer;
	private static final float[] transform = new float[16];
	/** The plain textures of streams' last pictures, by stream id. */
	private static final HashMap<Integer, Integer> grabs = new HashMap<>();

	/** The GL context is gone, and with it the program and framebuffer. */
	static void blitLost() {
		program = framebuffer = 0;
		grabs.clear();
	}

	/** An external (OES) texture for a SurfaceTexture to attach to. */
	static int external() {
		return texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
	}

	/** A plain 2D texture of w×h in place of oldTex (0 for none). */
	static int plain(int oldTex, int w, int h) {
		if (oldTex != 0) GLES20.glDeleteTextures(1, new int[]{oldTex}, 0);
		int made = texture(GLES20.GL_TEXTURE_2D);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
			GLES20.GL_UNSIGNED_BYTE, null);
		return made;
	}

	/** A new texture bound to target, filtered linearly and clamped at its edges. */
	static int texture(int target) {
		int[] name = new int[1];
		GLES20.glGenTextures(1, name, 0);
		GLES20.glBindTexture(target, name[0]);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return name[0];
	}

	/** Draws the SurfaceTexture's latched frame, in its external texture ext, into tex (w×h). */
	static void blitFrame(SurfaceTexture st, int ext, int tex, int w, int h) {
		if (program == 0) program = program();
		if (framebuffer == 0) {
			int[] name = new int[1];
			GLES20.glGenFramebuffers(1, name, 0);
			framebuffer = name[0];
		}
		int[] viewport = new int[4];
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
			GLES20.GL_TEXTURE_2D, tex, 0);
		GLES20.glViewport(0, 0, w, h);
		GLES20.glUseProgram(program);
		st.getTransformMatrix(transform);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "st"), 1, false, transform, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ext);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "frame"), 0);
		int at = GLES20.glGetAttribLocation(program, "at");
		QUAD.position(0);
		GLES20.glVertexAttribPointer(at, 2, GLES20.GL_FLOAT, false, 0, QUAD);
		GLES20.glEnableVertexAttribArray(at);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(at);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	private static int program() {
		int made = GLES20.glCreateProgram();
		GLES20.glAttachShader(made, shader(GLES20.GL_VERTEX_SHADER, VERTICES));
		GLES20.glAttachShader(made, shader(GLES20.GL_FRAGMENT_SHADER, PIXELS));
		GLES20.glLinkProgram(made);
		return made;
	}

	private static int shader(int type, String source) {
		int made = GLES20.glCreateShader(type);
		GLES20.glShaderSource(made, source);
		GLES20.glCompileShader(made);
		return made;
	}

	/** Render thread: the layer's last picture as it hid; the core draws it as the stream's texture. */
	static void grabbed(int sid, Bitmap picture) {
		Integer had = grabs.get(sid);
		int tex = plain(had == null ? 0 : had, picture.getWidth(), picture.getHeight());
		grabs.put(sid, tex);
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, picture);
		picture.recycle();
		NativeViews.texture(sid, tex);
		Host.requestFrame();
	}
}
