package c.c.a.c;

import android.opengl.GLES10;

import c.c.a.b.m.e_2;
import c.c.a.b.m.h;

public final class a_2 {

	public static e_2 a;

	static {
		// Read once at class load. Each limit is at least 2048, even when the query gives 0.
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxWidth = maxTextureSize[0];
		int maxHeight = maxTextureSize[0];
		maxWidth = Math.max(maxWidth, 2048);
		maxHeight = Math.max(maxHeight, 2048);
		a = new e_2(maxWidth, maxHeight);
	}

	/**
	 * Returns an integer subsample factor, and the target sizes must be nonzero. FIT_INSIDE
	 * 4000x3000 into 1000x1000 gives 2 when doubling, and max(4, 3) = 4 otherwise.
	 */
	public static int a(e_2 srcSize, e_2 targetSize, h scaleType, boolean isAndroid25Plus) {
		int width = srcSize.a;
		int height = srcSize.b;
		int targetWidth = targetSize.a;
		int targetHeight = targetSize.b;

		int scale = 1;
		switch (scaleType) {
		case FIT_INSIDE:
			if (isAndroid25Plus) {
				final int halfWidth = width / 2;
				final int halfHeight = height / 2;
				while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
					scale *= 2;
				}
			} else {
				scale = Math.max(width / targetWidth, height / targetHeight);
			}

			break;
		case CROP:
			if (isAndroid25Plus) {
				final int halfWidth = width / 2;
				final int halfHeight = height / 2;
				// With &&, doubling stops once either half fits its target.
				while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
					scale *= 2;
				}
			} else {
				scale = Math.min(width / targetWidth, height / targetHeight);
			}

			break;
		}

		if (scale < 1) {
			scale = 1;
		}

		final int maxWidth = a.a;
		final int maxHeight = a.b;
		// The factor then grows until the result fits the texture limit. On the isAndroid25Plus
		// path it stays a power of two.
		while ((width / scale) > maxWidth || (height / scale) > maxHeight) {
			if (isAndroid25Plus) {
				scale *= 2;
			} else {
				scale += 1;
			}
		}
		return scale;
	}

	/**
	 * FIT_INSIDE 4000x3000 into 1000x1000 gives ratios 4 and 3, a fitted size of 1000x750 and a
	 * scale of 0.25.
	 */
	public static float b(e_2 srcSize, e_2 targetSize, h scaleType, boolean isAndroid25Plus) {
		int width = srcSize.a;
		int height = srcSize.b;
		int targetWidth = targetSize.a;
		int targetHeight = targetSize.b;

		float widthRatio = (float) width / (float) targetWidth;
		float heightRatio = (float) height / (float) targetHeight;

		int scaleWidth;
		int scaleHeight;

		if (scaleType == h.FIT_INSIDE && widthRatio >= heightRatio || scaleType == h.CROP && widthRatio < heightRatio) {
			scaleWidth = targetWidth;
			scaleHeight = (int) (height / widthRatio);
		} else {
			scaleWidth = (int) (width / heightRatio);
			scaleHeight = targetHeight;
		}

		float scale = 1;

		if (!isAndroid25Plus && scaleWidth < width && scaleHeight < height || isAndroid25Plus && (scaleWidth != width && scaleHeight != height)) {
			scale = (float) scaleWidth / width;
		}

		return scale;
	}

	/**
	 * With a 2048 limit, 5000x3000 gives max(ceil 2.44, ceil 1.46) = 3.
	 */
	public static int c(e_2 size) {
		int width = size.a;
		int height = size.b;
		final int maxWidth = a.a;
		final int maxHeight = a.b;

		float widthRatio = (float) width / (float) maxWidth;
		float heightRatio = (float) height / (float) maxHeight;

		return Math.max((int) Math.ceil(widthRatio), (int) Math.ceil(heightRatio));
	}

}
