/*
 * An ImageView that draws through its own matrix, rebuilt from the rotation, a user scale and a
 * pan offset. A ScaleGestureDetector changes the scale and a GestureDetector's scroll changes the
 * pan; each change calls updateMatrix, which clamps the pan so no gap opens at the edges and then
 * applies the matrix. Loading a new drawable resets the scale and pan but keeps the rotation.
 * getVisibleRectangleBitmap undoes the display scale to copy what is on screen at the image's own
 * resolution.
 */
package fwork.view.scalevpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动、旋转的图片：图片先按旋转后的尺寸居中缩放到适应控件，
 * 双指缩放（1~4倍），放大后单指拖动，不会拖出空白。
 */
public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix mMatrix = new Matrix();
	/**
	 * Degrees, kept between -360 and 360 by setRotationTo.
	 */
	private float mRotation;
	/** 用户缩放倍数（相对适应控件的大小）与拖动偏移 */
	private float mScale = 1f;
	/**
	 * Offset of the image centre from the view centre, in screen pixels.
	 */
	private float mTransX, mTransY;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect in MATRIX mode.
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to the range 1 to 4: e.g. 3.5 times a factor of 1.5 gives 5.25, which
				// becomes 4, and pinching below the fit size snaps back to 1.
				mScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				updateMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distance is the previous position minus the current one, so subtracting it
				// moves the image with the finger.
				mTransX -= distanceX;
				mTransY -= distanceY;
				updateMatrix();
				return true;
			}
		});
	}

	/** 旋转到指定角度（顺时针，度） */
	public void setRotationTo(float degrees) {
		mRotation = degrees % 360;
		updateMatrix();
	}

	/**
	 * 当前屏幕上看得到的那部分图片（已旋转、缩放），按图片原始分辨率输出
	 */
	public Bitmap getVisibleRectangleBitmap() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = getDisplayRect();
		// intersect clips the rect to the view bounds in place and returns false when the image is
		// entirely off screen.
		if (!rect.intersect(0, 0, getWidth(), getHeight())) {
			return null;
		}
		// The inverse of the screen scale: e.g. a 4000 px wide image fitted into 1000 px at user
		// scale 2 has a total scale of 0.5, so a visible span 1000 px wide becomes 2000 px in the
		// bitmap.
		float out = 1f / getTotalScale();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(rect.width() * out)),
				Math.max(1, Math.round(rect.height() * out)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.scale(out, out);
		// The canvas calls pre-concatenate, so each image point goes through mMatrix first, is
		// then shifted so the visible rect starts at 0,0, and is finally scaled back to image
		// pixels.
		canvas.translate(-rect.left, -rect.top);
		canvas.concat(mMatrix);
		d.draw(canvas);
		return bmp;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mScale = 1f;
		mTransX = mTransY = 0;
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		// Panning is skipped during a pinch so that moving fingers do not also drag the image.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// 放大或双指时不让外层（如ViewPager）抢走手势
		if (getParent() != null) {
			// Recomputed on every event, so the parent may take over again once the image is back
			// at scale 1 and only one finger is down.
			getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
		}
		// Always consumed so the detectors receive the whole gesture.
		return true;
	}

	/** 旋转后适应控件的缩放比例 × 用户缩放 */
	private float getTotalScale() {
		Drawable d = getDrawable();
		// Only turns of 90 or 270 swap the width and height used for fitting; e.g. -90 gives abs
		// 90, while 45 counts as unturned.
		boolean turned = Math.abs(mRotation) % 180 == 90;
		float dw = turned ? d.getIntrinsicHeight() : d.getIntrinsicWidth();
		float dh = turned ? d.getIntrinsicWidth() : d.getIntrinsicHeight();
		// Fits the whole rotated image: e.g. a 1000x500 view and a 2000x2000 image give min(0.5,
		// 0.25) = 0.25, which is then multiplied by the user scale.
		return Math.min(getWidth() / dw, getHeight() / dh) * mScale;
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	private void buildMatrix() {
		Drawable d = getDrawable();
		float scale = getTotalScale();
		mMatrix.reset();
		// The image is centred on the origin, rotated, scaled, and then moved to the view centre
		// plus the pan.
		mMatrix.postTranslate(-d.getIntrinsicWidth() / 2f, -d.getIntrinsicHeight() / 2f);
		mMatrix.postRotate(mRotation);
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(getWidth() / 2f + mTransX, getHeight() / 2f + mTransY);
	}

	/** 重新计算显示矩阵；图片比控件小的方向居中，大的方向不留空白 */
	private void updateMatrix() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0
				|| getHeight() == 0) {
			return;
		}
		buildMatrix();
		RectF rect = getDisplayRect();
		// The allowed pan is half the overflow: e.g. a picture displayed 3000 px wide in a 1000 px
		// view may move ±1000; a side smaller than the view gets 0 and stays centred.
		float maxX = Math.max(0, (rect.width() - getWidth()) / 2);
		float maxY = Math.max(0, (rect.height() - getHeight()) / 2);
		mTransX = Math.max(-maxX, Math.min(maxX, mTransX));
		mTransY = Math.max(-maxY, Math.min(maxY, mTransY));
		// Built again with the clamped pan, since the first pass only measured the displayed size.
		buildMatrix();
		setImageMatrix(mMatrix);
	}
}
