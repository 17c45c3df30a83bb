package com.calvelia.activities.absence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.Timer;

/**
 * Time based animation of a weakly referenced target that can be played
 * forward or in reverse, with start, progress and finish callbacks.
 */
public abstract class Animation {

	/**
	 * Insertion order is kept so animations tick in the order they were started, and equality by
	 * target allows one entry per target.
	 */
	private static final Set<Animation> activeAnimations = new LinkedHashSet<>();
	private static final Set<Animation> finishedAnimations = new HashSet<>();

	/**
	 * One shared Swing timer ticks every 40 ms (about 25 frames per second) on the event dispatch
	 * thread, and stops itself once no animation is active.
	 */
	private static final Timer ticker = new Timer(40, event -> {
		synchronized (activeAnimations) {
			if (activeAnimations.isEmpty()) {
				((Timer) event.getSource()).stop();
			} else {
				long time = System.currentTimeMillis();
				// A copy is iterated because callbacks may call play or reverse, which re-enter
				// this monitor and change the set.
				for (Animation animation : new ArrayList<>(activeAnimations)) {
					// An animation whose target was collected is dropped without any callback.
					if (animation.target == null || animation.target.get() == null) {
						finishedAnimations.add(animation);
						continue;
					}
					// The first tick after play only records the start time and fires the start
					// callback and the initial progress.
					if (animation.startTime == -1) {
						animation.startTime = System.currentTimeMillis();
						animation.started = true;
						animation.onStart(animation.reversed);
						animation.onProgress(animation.reversed ? 1f : 0f);
						continue;
					}
					// Elapsed time in milliseconds; for example, with a duration of 1000, 250 ms
					// passed gives 0.25 forward or 0.75 reversed.
					float passed = time - animation.startTime;
					if (passed > 0) {
						if (!animation.started) {
							animation.started = true;
							animation.onStart(animation.reversed);
							animation.onProgress(animation.reversed ? 1f : 0f);
						}
						// With a duration of 0 this is infinite, so the animation finishes on its
						// first timed tick.
						float p = passed / animation.duration;
						if (p < 1) {
							if (animation.reversed) {
								p = 1f - p;
							}
							animation.onProgress(p);
						} else {
							// The exact end value is reported, since a tick usually overshoots the
							// duration.
							animation.onProgress(animation.reversed ? 0f : 1f);
							animation.onFinished(animation.reversed);
							finishedAnimations.add(animation);
						}
					}
				}
				// Removal waits until the loop ends, and resetting startTime makes the next play
				// start from the beginning.
				for (Animation finished : finishedAnimations) {
					finished.startTime = -1;
					activeAnimations.remove(finished);
				}
				finishedAnimations.clear();
			}
		}
	});

	static {
		ticker.setCoalesce(false); // deliver every tick instead of merging queued ones
	}

	private final WeakReference<Object> target;
	/**
	 * The hash is captured once so it stays stable in the sets after the target is collected.
	 */
	private final int targetHash;
	private long duration = 1000;
	private long startTime = -1;
	private boolean reversed;
	private boolean started;

	/**
	 * Creates a new {@link Animation}. Keeps a weak reference to the target that
	 * must either be alive throughout the animation or the animation won't
	 * play/reverse/finish or execute either of the progression, start or finish
	 * callbacks.
	 * 
	 * @param target
	 *            the target
	 */
	public Animation(Object target) {
		this.target = new WeakReference<>(target);
		// The target must not be null.
		this.targetHash = target.hashCode();
	}

	/**
	 * The progress callback, called continuously during an animation.
	 * 
	 * @param progress
	 *            the progress.
	 */
	public abstract void onProgress(float progress);

	/**
	 * The finish callback, called once on completion of the animation.
	 * 
	 * @param reverse
	 *            true if this had been a reverse animation.
	 */
	public void onFinished(boolean reverse) {
	}

	/**
	 * The start callback, called once on start of the animation.
	 * 
	 * @param reverse
	 *            true if this had been a reverse animation.
	 */
	public void onStart(boolean reverse) {
	}

	/**
	 * Sets the duration to which this animation is played/reversed depending on the
	 * current invocation.
	 * 
	 * @param duration
	 *            the duration in millis.
	 * @return this
	 */
	public Animation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	/**
	 * Plays or continues the animation.
	 */
	public final void play() {
		startAnimation(false);
	}

	/**
	 * Reverses or continues the animation.
	 */
	public final void reverse() {
		startAnimation(true);
	}

	/**
	 * If an animation for the same target is active, it is replaced and this one moves to the end;
	 * this instance's own startTime is kept, so a running instance keeps its elapsed time under
	 * the new direction.
	 */
	private void startAnimation(boolean reversed) {
		synchronized (activeAnimations) {
			this.reversed = reversed;
			// replaces an already running animation on the same target
			if (!activeAnimations.add(this)) {
				activeAnimations.remove(this);
				activeAnimations.add(this);
			}
			if (!ticker.isRunning()) {
				ticker.start();
			}
		}
	}

	/**
	 * Tests if animations are the same by comparing their targets.
	 */
	@Override
	public boolean equals(Object obj) {
		// Two animations are equal when their live targets are equal, whatever their subclass.
		return obj instanceof Animation && Objects.equals(target.get(), ((Animation) obj).target.get());
	}

	@Override
	public int hashCode() {
		return targetHash;
	}

}
