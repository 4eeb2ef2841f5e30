/*
 * Shows the camera preview on this view's surface and sizes the view around the chosen preview
 * size. surfaceCreated opens the camera, surfaceChanged configures it and starts the preview once
 * configured, and surfaceDestroyed stops the preview, releases the camera and clears both flags.
 * Configuration sets the preview display, picks a preview size once per opened camera, then
 * requests layout so onMeasure can use that size.
 */
package com.calsalio.locktalk;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class LTCameraSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	Camera camera;
	/**
	 * Not cleared in surfaceDestroyed, so a reopened camera starts its size search from the last
	 * chosen size.
	 */
	Camera.Size size = null;
	boolean isCameraConfigured;
	boolean isCameraPreview;

	public LTCameraSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public LTCameraSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		getHolder().addCallback(this);
	}

	public LTCameraSurfaceView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		getHolder().addCallback(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (size != null && getMeasuredWidth() != 0
				&& getMeasuredHeight() != 0) {
			// Each ratio equals measured size over preview size, so the chosen branch yields a
			// square of the larger measured side: preview 640x480 in 1080x1920 gives wRatio
			// 1.6875, hRatio 4, hence 1920x1920.
			double wRatio = 1/((double) size.width / getMeasuredWidth());
			double hRatio = 1/((double) size.height / getMeasuredHeight());

			if (wRatio > hRatio) {
				setMeasuredDimension((int) (size.width * wRatio),
						(int) (size.width * wRatio));
			} else {
				setMeasuredDimension((int) (size.height * hRatio),
						(int) (size.height * hRatio));
			}
		} else {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		configPicturePreview(width, height);
		if (isCameraConfigured && camera != null) {
			camera.startPreview();
			isCameraPreview = true;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failed open is caught and printed, leaving camera null so later configuration
			// returns early.
			camera = Camera.open();
			if (isCameraConfigured && camera != null) {
				camera.startPreview();
				isCameraPreview = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// stopPreview is called only if a preview was started; release runs for any opened camera.
		if(isCameraPreview){
			camera.stopPreview();
		}
		if(camera != null){
			camera.release();
		}
		camera = null;
		isCameraPreview = false;
		isCameraConfigured = false;
	}

	private void configPicturePreview(int w, int h) {
		if(camera == null || getHolder().getSurface() == null){
			return;
		}
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The preview size is chosen once per opened camera. Later surface changes keep it.
		if (!isCameraConfigured) {
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> l = params.getSupportedPreviewSizes();
			// The first supported size seeds the search. For a 1000x800 surface and sizes
			// 1280x720, 800x600, 640x480: 1280x720 seeds but does not fit, 800x600 fits and
			// replaces it, 640x480 fits but is smaller. If nothing fits, the seed stays.
			for (Camera.Size s : l) {
				if(size == null){
					size = s;
				}
				// Keeps the largest-area size that fits inside the surface; any fitting size beats a
				// seed that does not fit.
				if (s.width <= w && s.height <= h && (size.width > w || size.height > h ||
					s.width * s.height > size.width * size.height)) {
					size = s;
				}
			}
			if (size != null) {

				params.setPreviewSize(size.width, size.height);
				camera.setParameters(params);
				isCameraConfigured = true;
				// Triggers a new measure so onMeasure can apply the chosen preview size.
				requestLayout();
			}
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
	    // Stops at the first back-facing camera; with none, info holds the last camera's data.
	    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
	        Camera.getCameraInfo(i, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	            break;
	        }
	    }
	    camera.setDisplayOrientation(info.orientation);
	}
}
