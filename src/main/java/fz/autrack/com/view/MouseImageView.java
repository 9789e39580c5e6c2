/*
 * Draws a red trail and a cursor bitmap over an image view, taking points in an 800 by 600
 * coordinate space and scaling them to the view's current size. DrawPath extends the trail and
 * moves the cursor off the view, updatePoint moves only the cursor, and reset clears both. Each of
 * them calls invalidate, so onDraw paints the path first and the bitmap on top.
 */
package fz.autrack.com.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalnorio.whatykt.R;

public class MouseImageView extends ImageView {
	private Paint paint;
	private Paint mpaint;
	private Path path;
	private Bitmap bitmap;
	private Context context;
	private int x;
	private int y;

	public MouseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MouseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MouseImageView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Rounds a dp length to whole pixels by adding 0.5 before truncating. It reads context, so
	 * init assigns that field before its first call.
	 */
	private int dip2px(double dpValue) {
		final float scale = context.getResources().getDisplayMetrics()
				.density;
		return (int) (dpValue * scale + 0.5);
	}

	private void init(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(dip2px(5));
		mpaint = new Paint();
		mpaint.setStrokeWidth(dip2px(15));
		path = new Path();
		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.drawcursor);
		x = -100;
		y = -100;
	}

	public void reset() {
		path.reset();
		x = -100;
		y = -100;
		invalidate();
	}

	public void DrawPath(int x, int y) {
		// Scales the point to view pixels, so x 200 on a 400-wide view gives 400*200/800.0 = 100.
		int pointX = (int) (getWidth() * x / 800.0);
		int pointY = (int) (getHeight() * y / 600.0);
		if (path.isEmpty())
			path.moveTo(pointX, pointY);
		else
			path.lineTo(pointX, pointY);
		this.x = -100;
		this.y = -100;
		invalidate();
	}

	public void updatePoint(int x, int y) {
		this.x = (int) (getWidth() * x / 800.0);
		this.y = (int) (getHeight() * y / 600.0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
		canvas.drawBitmap(bitmap, x, y, mpaint);
	}
}
