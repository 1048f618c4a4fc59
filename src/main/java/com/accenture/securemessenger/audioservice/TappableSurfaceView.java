/*
 * Sends this view's touch events only through a GestureDetector, which passes each single-tap-up
 * event to every registered TapListener in the order they were added.
 */
package com.accenture.securemessenger.audioservice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * A SurfaceView that hands every single tap to each of its tap listeners.
 */
public class TappableSurfaceView extends SurfaceView {

	private ArrayList<TapListener> listeners = new ArrayList<TapListener>();
	private GestureDetector gestureDetector;

	public interface TapListener {
		void onTap(MotionEvent event);
	}

	public TappableSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (TapListener listener : listeners) {
					listener.onTap(e);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is returned as is, so this view consumes a touch only when the
		// detector does.
		return gestureDetector.onTouchEvent(event);
	}

	public void addTapListener(TapListener listener) {
		listeners.add(listener);
	}

	public void removeTapListener(TapListener listener) {
		listeners.remove(listener);
	}
}
