/*
 * Draws the image, then overlays two gray 1dp lines from the left corners to the middle of the
 * clip bounds' right edge, forming a right-pointing chevron.
 */
package com.ixvodor.unzip.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.box.unzip.R;
import com.ixvodor.unzip.utils.Tools;

public class ConerImageView extends ImageView{

	
	public ConerImageView(Context context) {
		super(context);
	}
	
	public ConerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ConerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing the image first keeps the lines on top.
		super.onDraw(canvas);
		
		// The clip bounds give the meeting point; the start points stay at x = 0.
		Rect rect = canvas.getClipBounds();
		Paint p = new Paint();
		p.setColor(getContext().getResources().getColor(R.color.gray));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Tools.dip2px(getContext(), 1));
		canvas.drawLine(0, 0, rect.right, rect.centerY(), p);
		canvas.drawLine(0, rect.bottom, rect.right, rect.centerY(), p);
	}

}
