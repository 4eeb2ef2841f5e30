/*
 * Draws a slowly panning, cross-fading slideshow of four login background images on a SurfaceView.
 * A LoopThread locks the canvas about 30 times a second, calls doDraw, and advances the shared
 * deltaTime counter by one frame period. surfaceChanged records the surface size, decodes the
 * first two images scaled to the screen width, and derives the vertical centring offset and the
 * pan speed. surfaceCreated starts a fresh loop thread and surfaceDestroyed stops and joins it.
 * doDraw pans the back image, fades the front image out over the first second, and rotates the
 * images once a slide ends.
 */
package com.calsalio.locktalk.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calsalio.locktalk.R;

import java.util.Random;

public class LTLoginSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Images are scaled to this multiple of the screen width to leave room to pan; a
	 * 1000-pixel-wide screen gives 1080-pixel-wide images.
	 */
	private static double imgSize = 1.08;
	/**
	 * Both times are in milliseconds and are compared against deltaTime.
	 */
	private static double slideTime = 8500;
	private static double transitionTime = 1000;

	private SurfaceHolder holder;
	private LoopThread loopThread;
	private int screenWidth;
	private int screenHeight;
	private Bitmap bmpBack;
	private Bitmap bmpFront;
	private double slideIncrement;

	private int x = 0;
	private int y = 0;
	private int backX = 0;

	private Paint fadePaint = new Paint();

	class LoopThread extends Thread {

		// the frame rate is 30 frames per second
		private static final long ourTarget_millisPerFrame = 1000l / 30;

		private LTLoginSurfaceView view;
		/**
		 * Volatile so that a stop request from the UI thread is seen by the loop.
		 */
		private volatile boolean running = false;

		public LoopThread(LTLoginSurfaceView surfaceView) {
			view = surfaceView;
		}

		public void setRunning(boolean run) {
			running = run;
		}

		@Override
		public void run() {

			while (running) {

				Canvas canvas = null;
				try {

					long startTime = SystemClock.uptimeMillis();

					canvas = view.getHolder().lockCanvas();
					synchronized (view.getHolder()) {

						view.doDraw(canvas);
					}

					long stopTime = SystemClock.uptimeMillis();

					long howLongItTakesForUsToDoOurWork = stopTime - startTime;
					long timeToWait = ourTarget_millisPerFrame
							- howLongItTakesForUsToDoOurWork;

					// A floor of 2 ms keeps the loop yielding even when a frame overruns.
					if (timeToWait < 2) {
						timeToWait = 2;
					}

					// Advances by a fixed 33 ms (1000 / 30 in integer division) each frame, so the
					// animation follows the frame count rather than the wall clock.
					deltaTime += ourTarget_millisPerFrame;

					sleep(timeToWait);

				} catch (InterruptedException e) {

					e.printStackTrace();

				} finally {

					if (canvas != null) {

						view.getHolder().unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}

	public LTLoginSurfaceView(Context context, AttributeSet attrs) {

		super(context, attrs);

		init();
	}

	public LTLoginSurfaceView(Context context) {

		super(context);

		init();
	}

	private void init() {

		loopThread = new LoopThread(this);
		loopThread.start();

		getHolder().setFormat(PixelFormat.RGB_565);
		holder = getHolder();
		holder.addCallback(this);

		if (screenWidth != 0) {

			bmpFront = decodeNextFile();
			bmpBack = decodeNextFile();
		}
	}

	private int currentDrawable = -1;

	/**
	 * The first call picks a random start from 0 to 3, and later calls cycle 0, 1, 2, 3, 0.
	 */
	private int getNextDrawable() {

		int nxt;

		if (currentDrawable == -1) {

			nxt = new Random().nextInt(4);

		} else {

			if (currentDrawable < 3) {

				nxt = currentDrawable + 1;

			} else {

				nxt = 0;
			}
		}

		currentDrawable = nxt;
		int resId;

		switch (nxt) {

		case 0:

			resId = R.drawable.background_login1;
			break;

		case 1:

			resId = R.drawable.background_login2;
			break;

		case 2:

			resId = R.drawable.background_login3;
			break;

		default:

			resId = R.drawable.background_login4;
			break;
		}

		return resId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}

	protected void doDraw(Canvas canvas) {

		if ((canvas != null) && (bmpBack != null)) {

			canvas.drawColor(Color.BLACK);
			backX = (int) (slideIncrement * deltaTime);

			canvas.drawBitmap(bmpBack, -backX, y, null);

			if (deltaTime < transitionTime) {

				// At deltaTime 0 this equals slideIncrement times 7500, the offset where this
				// image stopped as the back image, so the pan continues without a jump.
				x = (int) (slideIncrement * (slideTime - transitionTime + deltaTime));

				// The alpha falls from 255 toward 0; at deltaTime 500 it is 255 - 127 = 128.
				int alpha = 0xff - (int) (0xff * (deltaTime / transitionTime));

				fadePaint.setAlpha(alpha);

				canvas.drawBitmap(bmpFront, -x, y, fadePaint);
			}

			// After 7500 ms the back image becomes the front one to be faded out, and the next
			// image is decoded behind it.
			if (deltaTime >= slideTime - transitionTime) {

				deltaTime = 0;
				fadePaint.setAlpha(0xff);

				bmpFront = bmpBack;

				if (screenWidth != 0) {

					bmpBack = decodeNextFile();
				}
			}
		}
	}

	private int deltaTime;

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		boolean retry = true;
		loopThread.setRunning(false);
		while (retry) {
			try {
				loopThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// A Thread cannot be restarted, so a new LoopThread is made once the old one has ended.
		if (loopThread.getState() == Thread.State.TERMINATED) {

			loopThread = new LoopThread(this);
			loopThread.setRunning(true);
			loopThread.start();

		} else {

			// The constructor's loop thread, which never runs, may still be ending.
			surfaceDestroyed(holder);
			surfaceCreated(holder);
		}
	}

	private Bitmap decodeNextFile() {

		int drawable = getNextDrawable();

		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the dimensions, without allocating pixels.
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(getResources(), drawable, o);

		int scale = 1;

		// The sample size doubles while half the subsampled width exceeds the target. For a
		// 4000-pixel image with a 1080-pixel target, scale 2 gives 2000 pixels, then 4000 / 2 / 2
		// = 1000 stops the loop.
		while (o.outWidth / 2 / scale > screenWidth * imgSize) {

			scale *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;

		Bitmap bmpTmp = BitmapFactory.decodeResource(getResources(), drawable,
				options);

		// Rescales to exactly the target width and keeps the aspect ratio.
		double multiplier = screenWidth * imgSize / bmpTmp.getWidth();

		Bitmap bmp = Bitmap.createScaledBitmap(bmpTmp,
				(int) (bmpTmp.getWidth() * multiplier),
				(int) (bmpTmp.getHeight() * multiplier), false);

		return bmp;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		super.onSizeChanged(width, height, screenWidth, screenHeight);
		screenWidth = width;
		screenHeight = height;

		// Decoding waits for a non-zero width because the scaling depends on it.
		if (screenWidth != 0) {

			bmpFront = decodeNextFile();
			bmpBack = decodeNextFile();
		}

		// Centres the image vertically; the offset is negative when the image is taller than the
		// view.
		y = -(bmpFront.getHeight() - getHeight()) / 2;

		// The extra width is spread over 9500 ms; 80 extra pixels give about 0.0084 pixels per
		// millisecond.
		slideIncrement = (bmpFront.getWidth() - getWidth())
				/ (slideTime + transitionTime);
	}
}
