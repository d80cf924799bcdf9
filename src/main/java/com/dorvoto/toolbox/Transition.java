/*
 * Enum of screen transitions. Each value ties a server key and a display name to a loader that
 * builds an in/out pair of view Animations. getFromServerKey maps a key to a value and falls back
 * to NONE; load delegates to the loader, or returns an empty pair for NONE. Loaders build new
 * animations on each call from the static create helpers. Every loader leaves out null when exit
 * is false. FlipAnimation turns a view about the Y axis with a Camera, around a pivot given as a
 * fraction of the view's size.
 */
package com.dorvoto.toolbox;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public enum Transition {
	/**
	 * getFromServerKey matches these exact key strings, so editing one changes which transition a
	 * stored key selects.
	 */
	NONE("", "None", null),
	
	FADE("fade", "Fade", new FadeLoader()),
	PUSHLEFT("pushright", "Push Left", new TranslateLoader(Gravity.LEFT, true)),
	PUSHRIGHT("pushleft", "Push Right", new TranslateLoader(Gravity.RIGHT, true)),
	SLIDELEFT("slide", "Slide Left", new TranslateLoader(Gravity.LEFT, false)),
	SLIDERIGHT("slide-left", "Slide Right", new TranslateLoader(Gravity.RIGHT, false)),
	SLIDEUP("slideup", "Slide Up", new TranslateLoader(Gravity.TOP, false)),
	SLIDEDOWN("slidedown", "Slide Down", new TranslateLoader(Gravity.BOTTOM, false)),
	
	POP("pop", "Pop", new PopLoader()),
	FLIP("flip", "Flip", new FlipAnimLoader()),
	FLOW("flow", "Flow", new FlowLoader()),
	SLIDEFADE("slidefade", "Slide Fade", new SlideFadeLoader());

	/**
	 * Holder for one loader result; either field may be null.
	 */
	public static class Animations {
		public Animation in;
		public Animation out;
	}

	public static class FlipAnimation extends Animation {
		private Camera camera;
		private float pivotX;
		private float pivotY;
		private float startDegrees;
		private float degreeDif;
		private float centerX;
		private float centerY;

		public FlipAnimation(long duration, float startDegrees, float endDegrees, float pivotX, float pivotY) {
			// Stores the sweep rather than the end angle. Example: 90 to 0 gives -90, so at
			// interpolatedTime 0.5 the angle is 45.
			this.degreeDif = endDegrees - startDegrees;
			this.startDegrees = startDegrees;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			setDuration(duration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final Matrix matrix = t.getMatrix();
			camera.save();

			camera.rotateY(startDegrees + degreeDif * interpolatedTime);
			camera.getMatrix(matrix);
			camera.restore();

			// pre-translate to shift image upper/left
			matrix.preTranslate(-centerX, -centerY);

			// post-translate to move back to new image dimensions after rotation
			// is applied
			matrix.postTranslate(centerX, centerY);

		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Pivots are fractions: 0.5 on a 200x100 view gives a centre of 100,50.
			centerX = width * pivotX;
			centerY = height * pivotY;
			// The Camera is created here, so applyTransformation depends on initialize having run
			// first.
			camera = new Camera();
		}
	}

	private String serverKey;
	private String friendlyName;
	private AnimationLoader animLoader;

	Transition(String serverKey, String friendlyName, AnimationLoader loader) {
		this.serverKey = serverKey;
		this.friendlyName = friendlyName;
		this.animLoader = loader;
	}

	public static AlphaAnimation createAlpha(float start, float end) {
		return new AlphaAnimation(start, end) {
			@Override
			public boolean willChangeTransformationMatrix() {
				return true;
			}
		};
	}

	public static ScaleAnimation createScale(float start, float end) {
		// Scales both axes from start to end about the view's own centre.
		return new ScaleAnimation(start, end, start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
	}

	public static TranslateAnimation createTranslate(boolean in, int gravity) {
		// Example: LEFT gives X=1, so an entering view starts one parent width to the right and
		// ends in place, and an exiting view moves to -1 parent width. TOP gives Y=1. Any other
		// gravity gives 0,0 and no movement.
		float X = (gravity == Gravity.LEFT || gravity == Gravity.RIGHT) ? (gravity == Gravity.LEFT ? 1 : -1) : 0;
		float Y = (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) ? (gravity == Gravity.TOP ? 1 : -1) : 0;

		return in ? new TranslateAnimation(Animation.RELATIVE_TO_PARENT, X, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_PARENT, Y, Animation.RELATIVE_TO_SELF, 0) : new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -X, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_PARENT, -Y);
	}

	/**
	 * An unknown or null key gives NONE, because equals(null) is false.
	 */
	public static Transition getFromServerKey(String key) {
		Transition r = NONE;
		for (Transition tran : values())
			if (tran.serverKey.equals(key)) {
				r = tran;
				break;
			}
		return r;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getServerKey() {
		return serverKey;
	}

	public Animations load(boolean exit) {
		// NONE has no loader, so both animations are null.
		return animLoader != null ? animLoader.load(exit) : new Animations();
	}

	// Transition animations

	private abstract static class AnimationLoader {
		public abstract Animations load(boolean exit);
	}

	private static class FadeLoader extends AnimationLoader {
		@Override
		public Animations load(boolean exit) {
			Animations a = new Animations();
			a.in = createAlpha(0, 1);
			a.in.setDuration(300);

			if (exit) {
				a.out = createAlpha(1, 0);
				a.out.setDuration(400);
			}
			return a;
		}
	}

	private static class TranslateLoader extends AnimationLoader {
		private int direction;
		private boolean push;

		public TranslateLoader(int direction, boolean push) {
			this.direction = direction;
			this.push = push;
		}

		@Override
		public Animations load(boolean exit) {
			Animations a = new Animations();
			a.in = createTranslate(true, direction);
			a.in.setDuration(500);

			// Only push transitions animate the outgoing view; slides move just the incoming one.
			if (exit && push) {
				a.out = createTranslate(false, direction);
				a.out.setDuration(500);
			}
			return a;
		}
	}

	private static class PopLoader extends AnimationLoader {
		@Override
		public Animations load(boolean exit) {

			Animation in1 = createScale(0.5f, 1.0f);
			in1.setDuration(300);

			Animation in2 = createAlpha(0.0f, 1.0f);
			in2.setDuration(500);

			AnimationSet set = new AnimationSet(true);
			set.addAnimation(in1);
			set.addAnimation(in2);

			Animations a = new Animations();
			a.in = set;

			if (exit) {
				// With exit, the 300 ms scale-in waits for the 300 ms scale-out to finish. The 500
				// ms fade in the same set starts at once.
				in1.setStartOffset(300);

				a.out = createScale(1, 0.5f);
				a.out.setDuration(300);
			}

			return a;
		}
	}

	private static class FlipAnimLoader extends AnimationLoader {
		@Override
		public Animations load(boolean exit) {

			Animations a = new Animations();

			if (exit) {
				// The outgoing view turns 0 to -90 in 250 ms. The incoming view then starts at 250
				// ms and turns 90 to 0, so the halves play one after the other. Without exit, the
				// view fades in over 250 ms while turning 180 to 0 over 500 ms.
				a.in = new FlipAnimation(250, 90, 0, 0.5f, 0.5f);
				a.in.setStartOffset(250);

				a.out = new FlipAnimation(250, 0, -90, 0.5f, 0.5f);
			} 
			else {
				AnimationSet set = new AnimationSet(true);

				Animation alpha = createAlpha(0, 1);
				alpha.setDuration(250);
				set.addAnimation(alpha);

				set.addAnimation(new FlipAnimation(500, 180, 0, 0.5f, 0.5f));

				a.in = set;
			}
			return a;
		}
	}

	private static class FlowLoader extends AnimationLoader {
		@Override
		public Animations load(boolean exit) {
			Animations a = new Animations();
			a.in = createTranslate(true, Gravity.LEFT);
			a.in.setDuration(400);

			if (exit) {
				// The outgoing view shrinks to 0.6 in 200 ms and slides left from 200 ms to 600
				// ms. The incoming view enters from the right over that same window.
				a.in.setStartOffset(200);

				Animation scale = createScale(1, 0.6f);
				scale.setDuration(200);

				Animation translate = createTranslate(false, Gravity.LEFT);
				translate.setDuration(400);
				translate.setStartOffset(200);

				AnimationSet set = new AnimationSet(true);
				set.addAnimation(scale);
				set.addAnimation(translate);
				a.out = set;
			}
			return a;
		}
	}

	private static class SlideFadeLoader extends AnimationLoader {
		@Override
		public Animations load(boolean exit) {

			Animations a = new Animations();
			a.in = createAlpha(0, 1);
			a.in.setDuration(400);

			if (exit) {
				// The outgoing view slides left over 400 ms. The incoming view fades in over 400
				// ms after a 300 ms delay.
				a.in.setStartOffset(300);

				a.out = createTranslate(false, Gravity.LEFT);
				a.out.setDuration(400);
			}
			return a;
		}
	}
}
