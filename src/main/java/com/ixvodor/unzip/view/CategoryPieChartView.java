/*
 * Draws a filled pie chart of storage shares. setFileCategorys stores the category list and calls
 * initView. initView asks MediaStoreTool for each category's size, turns it into a whole-number
 * percent of the total from Tools.getSdcardTotalAndUseSize, and colors it with the category's
 * color. It then adds a white slice and a gray slice. Paints and percents share indices, and
 * onDraw lays the slices one after another, starting from zero degrees.
 */
package com.ixvodor.unzip.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixvodor.unzip.entity.FileCategoryEntity;
import com.ixvodor.unzip.utils.MediaStoreTool;
import com.ixvodor.unzip.utils.Tools;

import java.util.List;

@SuppressLint("NewApi")
public class CategoryPieChartView extends View {
	private Paint[] paintArcs;
	/**
	 * Starts as seven null entries, which onDraw skips, so nothing is drawn before data arrives.
	 */
	private Float[] arrPer = new Float[7];
	private List<FileCategoryEntity> fileCategorys;

	public CategoryPieChartView(Context context) {
		super(context);
		// fileCategorys is still null here, so this returns at once.
		initView();
	}

	public CategoryPieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public List<FileCategoryEntity> getFileCategorys() {
		return fileCategorys;
	}

	public void setFileCategorys(List<FileCategoryEntity> fileCategorys) {
		this.fileCategorys = fileCategorys;
		initView();
	}

	public void initView() {
		if (fileCategorys == null || fileCategorys.size() == 0) {
			return;
		}
		long[] sdcardSize = Tools.getSdcardTotalAndUseSize();
		// A zero total would divide by zero below; returning keeps any earlier slices.
		if (sdcardSize[0] == 0) {
			return;
		}
		int categroySize = fileCategorys.size();
		// Two slots follow the categories: white at categroySize, gray at categroySize + 1.
		paintArcs = new Paint[categroySize + 2];
		arrPer = new Float[categroySize + 2];
		int i = 0;

		for (i = 0; i < categroySize; i++) {
			long[] countAndSize = MediaStoreTool.getCountAndSizeByCategory(
					getContext(), fileCategorys.get(i).getmCategory());
			paintArcs[i] = new Paint();
			paintArcs[i].setColor(fileCategorys.get(i).getmColor());
			paintArcs[i].setStyle(Paint.Style.FILL);
			paintArcs[i].setAntiAlias(true);
			// Long division runs before the cast, so 375 of 1000 gives 37.0, not 37.5.
			arrPer[i] = (float) (countAndSize[1] * 100 / sdcardSize[0]);
		}

		paintArcs[categroySize] = new Paint();
		paintArcs[categroySize].setColor(Color.WHITE);
		paintArcs[categroySize].setStyle(Paint.Style.FILL);
		paintArcs[categroySize].setAntiAlias(true);
		arrPer[categroySize] = (float) ((sdcardSize[0] - sdcardSize[1]) * 100 / sdcardSize[0]);

		float countPer = 0;
		for (i = 0; i <= categroySize; i++) {
			countPer += arrPer[i];
		}
		paintArcs[categroySize + 1] = new Paint();
		paintArcs[categroySize + 1].setColor(Color.GRAY);
		paintArcs[categroySize + 1].setStyle(Paint.Style.FILL);
		paintArcs[categroySize + 1].setAntiAlias(true);
		// Gray takes what the other slices leave of 100, including fractions lost to truncation.
		arrPer[categroySize + 1] = 100 - countPer;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (null == arrPer || arrPer.length == 0)
			return;

		// All three values come from the width, so the circle fills a width-sided square at the
		// top-left.
		float center_x = getMeasuredWidth() / 2;
		float center_y = getMeasuredWidth() / 2;
		float inter_radius = getMeasuredWidth() / 2;

		float x1 = center_x - inter_radius;
		float y1 = center_y - inter_radius;
		float x2 = center_x + inter_radius;
		float y2 = center_y + inter_radius;
		RectF arcRF0 = new RectF(x1, y1, x2, y2);

		float Startangle0 = 0;
		float Startangle = 0;

		float Percentage0 = 0;
		float Percentage = 0;

		float CurrPer = 0;
		for (int i = 0; i < arrPer.length; i++) {
			if (arrPer[i] == null) {
				continue;
			}
			Startangle0 = CurrPer;
			Percentage0 = 360 * (arrPer[i] / 100);
			// Rounds the sweep to two decimals: 33 percent gives 118.8 degrees.
			Percentage = (Math.round(Percentage0 * 100)) / (float) 100;

			canvas.drawArc(arcRF0, Startangle0, Percentage, true, paintArcs[i]);

			// Each slice starts where the last ended: after 90 and 118.8 degrees, the next begins
			// at 208.8.
			CurrPer = Startangle + Percentage;
			Startangle = Startangle0 + Percentage;
		}

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	// 返回准确的宽度值；
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Without an exact size, the view asks only for its padding, capped by the parent
			// under AT_MOST.
			result = getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	// 返回准确的高度值；
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
}
