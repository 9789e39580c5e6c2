/*
 * A GridView that paints a tiled background under its children, using the phone left and right
 * edge images. The background is drawn in bands as tall as the middle bitmap. Each band has a left
 * cap at x 0, a right cap flush with the right edge, and middle tiles between them. A middle tile
 * that does not fit is replaced by a narrowed copy cached in bm[3].
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.jalnorio.whatykt.R;

public class MyGridView extends GridView {
	private Bitmap bm[] = new Bitmap[4];
	private int w[] = new int[3];
	private int h[] = new int[3];
	//处理最后一列不够绘制的情况，记录上一次的宽度。
	private int ww = 0;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bm[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.left_phone);
		bm[1] = BitmapFactory.decodeResource(getResources(), R.drawable.middle);
		bm[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.right_phone);
		for (int i = 0; i < 3; i++) {
			w[i] = bm[i].getWidth();
			h[i] = bm[i].getHeight();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int bgWidth = bm[1].getWidth();
		int bgHeight = bm[1].getHeight();
		int width = getWidth();
		int heigth = getHeight();
		int top = 0;
		//背景从第一个子项的顶部开始平铺，随内容滚动
		int count  =  getChildCount();
		if (count  >  0) {
			View  firstView  =  getChildAt(0);
			 top  =  firstView.getTop();
		}  
		// Bands start at the first child's top, which is negative once scrolled. For example, a
		// top of -30 with bgHeight 100 gives bands at -30, 70, 170 and so on, until the view
		// height is reached.
		for (int i = top; i < heigth; i += bgHeight) {
			int rW = width - w[2];
			canvas.drawBitmap(bm[0], 0, i, null);
			canvas.drawBitmap(bm[2], rW, i, null);
			// Example: width 500, w[0] and w[2] both 20 gives rW 480. With bgWidth 100, full tiles
			// go at 20, 120, 220 and 320. At j 420, 520 exceeds 480, so a 60-wide scaled tile is
			// drawn.
			for (int j = w[0]; j < rW; j += bgWidth) {
				if (j + bgWidth <= rW)
					canvas.drawBitmap(bm[1], j, i, null);
				else {
					// The scaled bitmap is rebuilt only when the leftover width changes, so
					// redraws at the same width reuse it.
					if(rW-j!=ww){
						ww = rW-j;
						bm[3] = Bitmap.createScaledBitmap(bm[1],ww, h[1], false);					}
					canvas.drawBitmap(bm[3], j, i, null);
					}
			}
		}
		// Children are drawn after the background, so they appear on top of it.
		super.dispatchDraw(canvas);
	}
}
