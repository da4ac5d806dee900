/*
 * Rounds the corners of images shown by Universal Image Loader. The loader calls display with a
 * decoded bitmap, and display accepts only an ImageViewAware target. It sets on that target a new
 * RoundedDrawable built from the bitmap, the radius and the corner flags. The drawable paints the
 * bitmap through a shader that onBoundsChange rescales to its bounds. draw then paints a rounded
 * rectangle and squares off each corner not named in the flags.
 */
package com.talverix.b7shop.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Can display bitmap in rounded corners; the corners to round are selectable.
 */
public class RoundedBitmapDisplayer implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {

	/**
	 * {@code Drawable} which can display image in rounded corners.
	 */
	public static class RoundedDrawable extends Drawable {

		protected final float radius;

		/**
		 * Set only in onBoundsChange and only from width and height, so it always starts at 0,0.
		 * Until bounds are set it is empty, and the rounded rectangle covers nothing.
		 */
		protected final RectF boundsRect = new RectF();
		protected final RectF bitmapRect;
		protected final BitmapShader bitmapShader;
		protected final Paint paint;
		private int cornerFlags;

		public RoundedDrawable(Bitmap bitmap, int cornerRadius, int cornerFlags) {
			this.radius = cornerRadius;
			this.cornerFlags = cornerFlags;

			// CLAMP repeats the edge pixels wherever the shader is sampled beyond the bitmap.
			bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(bitmapShader);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			boundsRect.set(0, 0, bounds.width(), bounds.height());

			Matrix shaderMatrix = new Matrix();
			// FILL scales each axis separately, so the aspect ratio is not kept. For example, a
			// 100x50 bitmap in 200x200 bounds is stretched 2x wide and 4x tall.
			shaderMatrix.setRectToRect(bitmapRect, boundsRect, Matrix.ScaleToFit.FILL);
			bitmapShader.setLocalMatrix(shaderMatrix);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawRoundRect(boundsRect, radius, radius, paint);

			// Corners that are not rounded get covered with a square
			int notRoundedCorners = cornerFlags ^ RoundedBitmapDisplayer.CORNER_ALL;
			if ((notRoundedCorners & RoundedBitmapDisplayer.CORNER_TOP_LEFT) != 0) {
				canvas.drawRect(0, 0, radius, radius, paint);
			}
			if ((notRoundedCorners & RoundedBitmapDisplayer.CORNER_TOP_RIGHT) != 0) {
				canvas.drawRect(boundsRect.right - radius, 0, boundsRect.right, radius, paint);
			}
			if ((notRoundedCorners & RoundedBitmapDisplayer.CORNER_BOTTOM_LEFT) != 0) {
				canvas.drawRect(0, boundsRect.bottom - radius, radius, boundsRect.bottom, paint);
			}
			if ((notRoundedCorners & RoundedBitmapDisplayer.CORNER_BOTTOM_RIGHT) != 0) {
				canvas.drawRect(boundsRect.right - radius, boundsRect.bottom - radius, boundsRect.right, boundsRect.bottom, paint);
			}
		}

		@Override
		public int getOpacity() {
			// TRANSLUCENT because the areas outside the rounded corners are left unpainted.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
		}
	}

	/**
	 * Each flag is a distinct bit, so flags combine with |, and CORNER_ALL is 15.
	 */
	public static final int CORNER_TOP_LEFT = 1;
	public static final int CORNER_TOP_RIGHT = 2;
	public static final int CORNER_BOTTOM_LEFT = 4;
	public static final int CORNER_BOTTOM_RIGHT = 8;
	public static final int CORNER_ALL = CORNER_TOP_LEFT | CORNER_TOP_RIGHT | CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT;
	protected int cornerRadius;
	protected int corners;

	/**
	 * @param cornerRadius Rounded corner radius (pixels)
	 */
	public RoundedBitmapDisplayer(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		corners = CORNER_ALL;
	}

	/**
	 * @param cornerRadius Rounded corner radius (pixels)
	 * @param corners      Flags of the corners to round
	 */
	public RoundedBitmapDisplayer(int cornerRadius, int corners) {
		this.cornerRadius = cornerRadius;
		this.corners = corners;
	}

	@Override
	public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
		// Anything other than ImageViewAware is rejected before a drawable is built. Each accepted
		// call builds a new drawable.
		if (!(imageAware instanceof com.nostra13.universalimageloader.core.imageaware.ImageViewAware)) {
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}

		imageAware.setImageDrawable(
				new RoundedBitmapDisplayer.RoundedDrawable(bitmap, cornerRadius, corners));
	}
}
