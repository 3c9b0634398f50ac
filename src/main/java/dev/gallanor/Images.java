package dev.gallanor;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pictures the core asks for, such as PDF pages. Each lives on as a request that can make it
 * again, since its texture dies with a GL context. On the render thread a picture goes into a
 * texture of its own: imageTold(id, more, texture, pixel width, pixel height, top row) tells the
 * core where, in one band, and imageDone(id, width in points) closes it, answering whether the
 * core still wants it; imageGone(id) tells it there is no picture.
 */
final class Images {
	private Images() {}

	/** A live request: its key, what it is made from, its size in pixels and the task that makes it. */
	static final class Req {
		final String key;
		final Object source;
		final int size;
		final Runnable task;

		Req(String key, Object source, int size, Runnable task) {
			this.key = key;
			this.source = source;
			this.size = size;
			this.task = task;
		}
	}

	static final Map<Integer, Req> live = new ConcurrentHashMap<>();
	/** Each picture's texture, by image id; the render thread's alone. */
	private static final HashMap<Integer, Integer> textures = new HashMap<>();

	/** Runs r on the render thread, where uploads go. */
	static void toRender(Runnable r) {
		MBView.toRender(r);
	}

	/** Render thread: image id's picture, or null when it could not be made; w and h in points. */
	static void upload(int imageId, Bitmap bmp, int w, int h) {
		if (bmp == null) {
			forget(imageId);
			Native.imageGone(imageId);
			return;
		}
		Integer had = textures.get(imageId);
		int texture;
		if (had == null) {
			texture = Streams.texture(GLES20.GL_TEXTURE_2D);
			textures.put(imageId, texture);
		} else {
			texture = had;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		}
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		Native.imageTold(imageId, false, texture, bmp.getWidth(), bmp.getHeight(), 0);
		bmp.recycle();
		// A picture the core no longer wants is let go.
		if (!Native.imageDone(imageId, w)) forget(imageId);
		Host.requestFrame();
	}

	private static void forget(int imageId) {
		live.remove(imageId);
		Integer texture = textures.remove(imageId);
		if (texture != null) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
	}

	/** A fresh GL context, after Native.imagesUntold: the old textures are gone, every live request runs again. */
	static void reload() {
		toRender(textures::clear);
		for (Req req : live.values()) req.task.run();
	}
}
