package com.ixvodor.unzip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource with android.graphics.Movie; a paused movie keeps its current frame. Where
 * no movie can be had, it shows the resource's first frame as a picture.
 */
public class GifMovieView extends View {

	private Movie movie;
	private Bitmap picture;
	private boolean paused = false;
	private long movieStart = 0;
	private int currentTime = 0;

	public GifMovieView(Context context) {
		super(context);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(int resId) {
		movie = Movie.decodeStream(getResources().openRawResource(resId));
		if (movie == null)
			picture = BitmapFactory.decodeResource(getResources(), resId);
		requestLayout();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		// Resuming continues from the frame shown when the movie was paused.
		if (!paused)
			movieStart = SystemClock.uptimeMillis() - currentTime;
		invalidate();
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie != null)
			setMeasuredDimension(movie.width(), movie.height());
		else if (picture != null)
			setMeasuredDimension(picture.getWidth(), picture.getHeight());
		else
			setMeasuredDimension(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			if (picture != null)
				canvas.drawBitmap(picture, 0, 0, null);
			return;
		}
		if (!paused) {
			int duration = movie.duration() == 0 ? 1000 : movie.duration();
			currentTime = (int) ((SystemClock.uptimeMillis() - movieStart) % duration);
			invalidate();
		}
		movie.setTime(currentTime);
		movie.draw(canvas, 0, 0);
	}
}
