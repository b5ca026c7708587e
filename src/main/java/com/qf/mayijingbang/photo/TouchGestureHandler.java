/*
 * Turns raw MotionEvents into drag, fling and pinch-scale callbacks on a GestureListener, and
 * create picks one of three nested handlers by platform level. The handlers form a chain. The
 * scale handler first feeds each event to a ScaleGestureDetector. The multi-touch handler then
 * tracks which finger is active and sets the pointer index. The single-touch handler finally
 * measures movement from lastX/lastY and reports drags and flings. The listener field is set by
 * create after construction and is called without a null check, so it must be set before events
 * arrive.
 */
package com.qf.mayijingbang.photo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 一个手势动作监听的抽象类，判断用户触摸页面的时候是否是简单的触摸，还是双点触摸拉伸
 */
public abstract class TouchGestureHandler {

	// 通用手势接口
	public interface GestureListener {
		void onDrag(float dx, float dy);

		void onFling(float startX, float startY, float velocityX, float velocityY);

		void onScale(float scaleFactor, float focusX, float focusY);
	}

	/**
	 * 简单点触处理，主要针对低版本的兼容，1个手指触摸时候的监听处理
	 */
	private static class SingleTouchHandler extends TouchGestureHandler {
		float lastX, lastY;
		private boolean dragging;
		private VelocityTracker velocityTracker;
		/**
		 * Both thresholds are read once from ViewConfiguration, so they scale with screen density:
		 * touchSlop is how far a finger must move before a drag starts, and minFlingVelocity is in
		 * pixels per second.
		 */
		final float minFlingVelocity, touchSlop;

		public SingleTouchHandler(Context context) {
			ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
			minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
			touchSlop = viewConfiguration.getScaledTouchSlop();
		}

		@Override
		public boolean isScaling() {
			return false;
		}

		/**
		 * 处理触摸事件，主要是按下、拖动、抬起、取消四个事件的处理
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Compares the full action value, so pointer-down and pointer-up actions from a second
			// finger match no case here and only pass through to the return.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A fresh tracker is obtained on every press and released on up or cancel; the
					// null checks below skip it for moves that arrive with no press.
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					lastX = getTouchX(event);
					lastY = getTouchY(event);
					dragging = false;
					break;

				case MotionEvent.ACTION_MOVE:
					float x = getTouchX(event);
					float y = getTouchY(event);
					float dx = x - lastX, dy = y - lastY;
					// A drag starts only once the finger has moved touchSlop from the last
					// recorded point. With dx 3 and dy 4 the distance is 5, so a slop of 8 keeps
					// dragging false and lastX/lastY stay put, letting small moves add up until
					// they pass the slop.
					if (!dragging)
						dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
					if (dragging) {
						listener.onDrag(dx, dy);
						// lastX/lastY advance only while dragging, so each onDrag reports the step
						// since the previous reported position.
						lastX = x;
						lastY = y;
						if (velocityTracker != null) {
							velocityTracker.addMovement(event);
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;

				case MotionEvent.ACTION_UP:
					if (dragging) {
						if (null != velocityTracker) {
							lastX = getTouchX(event);
							lastY = getTouchY(event);

							// Compute velocity in pixels per second
							velocityTracker.addMovement(event);
							velocityTracker.computeCurrentVelocity(1000);

							final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
									.getYVelocity();

							// If the velocity reaches minVelocity,
							// perform a fling
							if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
								// Velocities are negated before reaching the listener, so a swipe
								// to the right gives a negative velocityX.
								listener.onFling(lastX, lastY, -vX, -vY);
							}
						}
					}

					// Recycle Velocity Tracker
					if (null != velocityTracker) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;
			}

			return true;
		}

		float getTouchX(MotionEvent event) {
			return event.getX();
		}

		float getTouchY(MotionEvent event) {
			return event.getY();
		}
	}

	/**
	 * 多点触屏的处理，API 5及以上
	 */
	@TargetApi(5)
	private static class MultiTouchHandler extends SingleTouchHandler {

		private static final int INVALID_POINTER_ID = -1;

		private int pointerIndex = 0, pointerId = INVALID_POINTER_ID;

		public MultiTouchHandler(Context context) {
			super(context);
		}

		/**
		 * 多点触摸中处理触摸事件，跟踪当前活动的手指后交给上面的方法处理
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Masking strips the pointer index bits, so a pointer-up from any finger lands in the
			// ACTION_POINTER_UP case.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// The first pointer becomes the active pointer
					pointerId = event.getPointerId(0);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					pointerId = INVALID_POINTER_ID;
					break;

				case MotionEvent.ACTION_POINTER_UP:
					// Shifting by 8 extracts the index of the lifted finger from the action value.
					final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> 8;
					if (event.getPointerId(pointerIndex) == pointerId) {
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						pointerId = event.getPointerId(newPointerIndex);
						lastX = event.getX(newPointerIndex);
						lastY = event.getY(newPointerIndex);
					}
					break;
			}

			// Resolves the active pointer id to its index in this event; when no pointer is
			// active, id 0 is looked up instead.
			pointerIndex = event.findPointerIndex(pointerId != -1 ? pointerId : 0);
			return super.onTouchEvent(event);
		}

		@Override
		float getTouchX(MotionEvent event) {
			// If reading at pointerIndex throws, the coordinate of the first pointer from getX()
			// is used instead.
			try {
				return event.getX(pointerIndex);
			} catch (Exception e) {
				return event.getX();
			}
		}

		@Override
		float getTouchY(MotionEvent event) {
			try {
				return event.getY(pointerIndex);
			} catch (Exception e) {
				return event.getY();
			}
		}
	}

	/**
	 * 拉伸手势的处理，API 8及以上
	 */
	@TargetApi(8)
	private static class ScaleGestureHandler extends MultiTouchHandler {

		private final ScaleGestureDetector scaleDetector;

		public ScaleGestureHandler(Context context) {
			super(context);

			// Create Scale Gesture Detector
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}

		@Override
		public boolean isScaling() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The detector sees every event before the drag logic, so a pinch produces both scale
			// callbacks and drag callbacks for the active finger.
			scaleDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

		private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(),
						detector.getFocusY());
				// Returning true makes the detector treat the scale as consumed, so each listener.onScale
				// gets the factor since the previous call.
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true lets the detector go on to report onScale for this gesture.
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {

			}
		};
	}

	/**
	 * 判断当前版本，进行对应的实例化
	 */
	public static TouchGestureHandler create(Context context, GestureListener listener) {
		TouchGestureHandler handler;
		final int version = Build.VERSION.SDK_INT;
		// SDK levels below 5 get single touch only, levels 5 through 7 add active-pointer
		// tracking, and level 8 and above add pinch scaling.
		if (version < 5) {
			handler = new SingleTouchHandler(context);
		} else if (version < 8) {
			handler = new MultiTouchHandler(context);
		} else {
			handler = new ScaleGestureHandler(context);
		}
		// Set after construction; handlers read this field only when events arrive, so the scale
		// listener built in the constructor still reaches it.
		handler.listener = listener;
		return handler;
	}

	// 手势监听者
	GestureListener listener;

	public abstract boolean isScaling();

	public abstract boolean onTouchEvent(MotionEvent event);
}
