/*
 * A ViewAnimator base that steps through a fixed number of stages, one per stage interval. It runs
 * only while started, visible in its window and with the screen on and the user present.
 * Subclasses set the stage count and draw each stage in startAnimatorStage. updateRunning combines
 * the three conditions and starts or cancels the handler's delayed message. The handler advances
 * the stage until the last one, then stops the animator, which notifies the listener.
 */
package com.welvavik.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

import java.lang.ref.WeakReference;

public abstract class ViewStagedAnimator extends ViewAnimator {
	private static final int DEFAULT_INTERVAL = 3000;

	public final static int FLAG_FORWARD_DIRECTION = 0;
	public final static int FLAG_BACKWARD_DIRECTION = 1;
	/**
	 * Only the lowest bit of mFlag holds the direction, and setNextDisplayedChild masks it, so
	 * other bits do not change the step.
	 */
	protected final static int FLAG_MASK_DIRECTION = 1;

	private int mStageInterval = DEFAULT_INTERVAL;
	private boolean mAutoStart = false;
	protected int mFlag;

	private boolean mRunning = false;
	private boolean mStarted = false;
	private boolean mVisible = false;
	private boolean mUserPresent = true;
	private int mStage;
	private int mStageCount;
	private AnimatorListener mListener;
	private final ViewStagedAnimatorHandler mHandler = new ViewStagedAnimatorHandler(this);

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		// Register for Intent broadcasts for USER_PRESENT and SCREEN_OFF
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered on each attach and unregistered on each detach, so the two must stay paired.
		getContext().registerReceiver(mReceiver, filter);

		// Begin the animation
		if (mAutoStart) {
			startAnimator(FLAG_FORWARD_DIRECTION);
		}
	}

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		mVisible = false;

		// Unregister for broadcasts
		getContext().unregisterReceiver(mReceiver);

		updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {

		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == VISIBLE;
		updateRunning();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mUserPresent = false;
				updateRunning();

			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mUserPresent = true;
				updateRunning();
			}
		}
	};

	private static final int STAGE_MSG = 1;

	/**
	 * Holds the view weakly, so queued messages do not keep a discarded animator reachable.
	 */
	private static class ViewStagedAnimatorHandler extends Handler {
		final private WeakReference<ViewStagedAnimator> wrAnimator;

		ViewStagedAnimatorHandler(ViewStagedAnimator animator) {
			wrAnimator = new WeakReference<>(animator);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ViewStagedAnimator animator = wrAnimator.get();
			if (animator == null) {
				return;
			}

			if (msg.what == STAGE_MSG) {
				if (animator.mRunning) {
					// With mStageCount 3, the messages after stages 0 and 1 each show the next
					// stage and schedule another. The message after stage 2 stops the animator, so
					// the last stage shows for one interval.
					if (animator.mStage < (animator.mStageCount - 1)) {
						animator.startAnimatorStage(++animator.mStage);
						sendMessageDelayed(obtainMessage(STAGE_MSG), animator.mStageInterval);
					} else {
						animator.stopAnimator();
					}
				}
			}
		}
	}

	public interface AnimatorListener {
		public void onAnimatorStart(ViewStagedAnimator animator);

		public void onAnimatorStop(ViewStagedAnimator animator);
	}

	public ViewStagedAnimator(Context context) {
		super(context);
	}

	public ViewStagedAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCurrentStage() {
		return mStage;
	}

	protected void setStageCount(int stageCount) {
		mStageCount = stageCount;
	}

	protected int getStageInterval() {
		return mStageInterval;
	}

	protected void setStageInterval(int interval) {
		mStageInterval = interval;
	}

	protected abstract void startAnimatorStage(int stage);

	/**
	 * Resets to stage 0. If the animator is already running, updateRunning sees no change, so
	 * nothing is redrawn and the pending message keeps its timing.
	 */
	public void startAnimator(int direction) {
		mFlag = direction;
		mStage = 0;
		mStarted = true;
		if (mListener != null) {
			mListener.onAnimatorStart(this);
		}
		updateRunning();
	}

	public void stopAnimator() {
		mStarted = false;
		updateRunning();
		if (mListener != null) {
			mListener.onAnimatorStop(this);
		}
	}

	protected void setNextDisplayedChild() {
		// For example, the backward flag on child 3 shows child 2. ViewAnimator wraps an index
		// past either end.
		setDisplayedChild(getDisplayedChild() + (((mFlag & FLAG_MASK_DIRECTION) == FLAG_BACKWARD_DIRECTION) ? (-1) : (+1)));
	}

	private void updateRunning() {

		boolean running = mVisible && mStarted && mUserPresent;
		if (running != mRunning) {
			// Each switch to running redraws the current stage at once and waits a full interval
			// before advancing. Stopping removes the pending message but keeps mStage, so resuming
			// continues from that stage.
			if (running) {
				startAnimatorStage(mStage);
				Message msg = mHandler.obtainMessage(STAGE_MSG);
				mHandler.sendMessageDelayed(msg, mStageInterval);
			} else {
				mHandler.removeMessages(STAGE_MSG);
			}
			mRunning = running;
		}
	}

	public boolean isStarted(){
		return mStarted;
	}

	public void setAutoStart(boolean autoStart){
		mAutoStart = autoStart;
	}
	public boolean isAutoStart(){
		return mAutoStart;
	}

	public void setAnimatorListener(AnimatorListener listener) {
		mListener = listener;
	}

}
