/*
 * Lets the user pick the gesture for one mockup element from a dialog of eight gestures, each
 * drawn as a pair of views: a "normal" one and a "press" one. The element's ids, link mode,
 * transition and gesture come in through getInstance as fragment arguments. onCreate reads them
 * back, preferring saved instance state when it exists, and onSaveInstanceState writes the same
 * keys. onCreateView binds all sixteen views to onClick and highlights the current gesture.
 * onClick maps the clicked view to a gesture, and for manually linked elements a swipe also picks
 * a transition. It writes to the database and posts an event only when something changed, then
 * always closes the dialog.
 */
package com.obtato.pop.ui.DialogFragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.obtato.pop.R;
import com.obtato.pop.popapp.data.MockupGesture;
import com.obtato.pop.popapp.data.MockupTransition;
import com.obtato.pop.util.DatabaseUtils;

import de.greenrobot.event.EventBus;

/**
 * This class provides the DialogFragment which allows user to select clicking
 * gestures. There are 8 gestures for user to select including tap, double tap,
 * zoom in, zoom out, swipe right, swipe left, swipe up, swipe down.
 * <p>
 * For auto linked elements only the gesture is changed, while for manually
 * linked elements a swipe gesture also sets the matching transition.
 * <p>
 * When user selects a different gesture, the element is updated through
 * {@link DatabaseUtils} with the new transition and gesture and a
 * {@link GestureChangeEvent} is posted on the {@link EventBus}.
 */
public class GestureDialogFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * These keys are shared by getInstance, onCreate and onSaveInstanceState, so arguments and
	 * saved state use one format; a key changed in one place must change in all three.
	 */
	private static final String DATA_PROJECT_CLIENT_ID = "data_project_client_id";
	private static final String DATA_MOCKUP_CLIENT_ID = "data_mockup_client_id";
	private static final String DATA_ELEMENT_CLIENT_ID = "data_element_client_id";
	private static final String DATA_TRANSITION = "data_transition";
	private static final String DATA_GESTURE = "data_gesture";
	private static final String DATA_IS_AUTO_LINK_BACK = "data_is_link_back";

	/**
	 * These fields are filled in onCreate and not reassigned anywhere shown. They always hold the
	 * element's values from when the dialog opened, and onClick compares against them to decide
	 * whether anything changed.
	 */
	private String mProjectClientId;
	private String mMockupClientId;
	private String mElementClientId;
	private MockupTransition mTransition;
	private MockupGesture mGesture;
	private boolean mIsAutoLinkBack;

	/**
	 * Each animation object is shared by every pair, so one click can start the same fade-out on
	 * one view and the same fade-in on another at once.
	 */
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;

	/**
	 * Each gesture has a pair of views that setupGestureView treats as a two-state toggle: normal
	 * is shown when the gesture is not selected, press when it is.
	 */
	private TextView mGestureTapNormal;
	private TextView mGestureTapPress;

	private TextView mGestureDoubleTapNormal;
	private TextView mGestureDoubleTapPress;

	private TextView mGestureSwipeUpNormal;
	private TextView mGestureSwipeUpPress;

	private TextView mGestureSwipeDownNormal;
	private TextView mGestureSwipeDownPress;

	private TextView mGestureSwipeLeftNormal;
	private TextView mGestureSwipeLeftPress;

	private TextView mGestureSwipeRightNormal;
	private TextView mGestureSwipeRightPress;

	private TextView mGestureZoomInNormal;
	private TextView mGestureZoomInPress;

	private TextView mGestureZoomOutNormal;
	private TextView mGestureZoomOutPress;

	/**
	 * Returns an instance of GestureDialogFragment with provided parameters.
	 * 
	 * @param projectClientId
	 *            client id of the project
	 * @param mockupClientId
	 *            client id of the mockup
	 * @param elementClientId
	 *            client id of the element
	 * @param isAutoLinkBack
	 *            whether the element is auto linked
	 * @param transition
	 *            current transition of the element
	 * @param gesture
	 *            current gesture of the element
	 * @return the new fragment
	 */
	public static GestureDialogFragment getInstance(String projectClientId,
			String mockupClientId, String elementClientId,
			boolean isAutoLinkBack, String transition, String gesture) {

		// The values go in through setArguments rather than fields, because the framework
		// recreates fragments with the no-argument constructor and only restores the arguments
		// bundle.
		Bundle data = new Bundle();
		data.putString(DATA_PROJECT_CLIENT_ID, projectClientId);
		data.putString(DATA_MOCKUP_CLIENT_ID, mockupClientId);
		data.putString(DATA_ELEMENT_CLIENT_ID, elementClientId);
		data.putString(DATA_TRANSITION, transition);
		data.putString(DATA_GESTURE, gesture);
		data.putBoolean(DATA_IS_AUTO_LINK_BACK, isAutoLinkBack);

		GestureDialogFragment fragment = new GestureDialogFragment();
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over arguments, so a recreated dialog keeps its restored values. If
		// neither bundle exists (the fragment was built without getInstance), the reads below
		// fail.
		Bundle data = savedInstanceState;
		if (data == null) {
			data = getArguments();
		}

		mProjectClientId = data.getString(DATA_PROJECT_CLIENT_ID);
		mMockupClientId = data.getString(DATA_MOCKUP_CLIENT_ID);
		mElementClientId = data.getString(DATA_ELEMENT_CLIENT_ID);
		// onSaveInstanceState stores toString() of the enums, so restoring depends on getEnum
		// accepting that same text.
		mTransition = MockupTransition.getEnum(data
				.getString(DATA_TRANSITION));
		mGesture = MockupGesture.getEnum(data.getString(DATA_GESTURE));
		mIsAutoLinkBack = data.getBoolean(DATA_IS_AUTO_LINK_BACK);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(DATA_PROJECT_CLIENT_ID, mProjectClientId);
		outState.putString(DATA_MOCKUP_CLIENT_ID, mMockupClientId);
		outState.putString(DATA_ELEMENT_CLIENT_ID, mElementClientId);
		// Both enums are dereferenced here, so this relies on onCreate having resolved them to
		// non-null values.
		outState.putString(DATA_TRANSITION, mTransition.toString());
		outState.putString(DATA_GESTURE, mGesture.toString());
		outState.putBoolean(DATA_IS_AUTO_LINK_BACK, mIsAutoLinkBack);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The animations are loaded here, where getActivity() supplies the context, and shortened
		// to 200 ms each.
		mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in);
		mFadeInAnimation.setDuration(200);
		mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out);
		mFadeOutAnimation.setDuration(200);

		// The window feature must be requested before the dialog's content is set. This runs from
		// onCreateView, before the inflated view is attached.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View convertView = inflater.inflate(R.layout.dialog_fragment_gesture,
				container, false);

		// Both views of every pair get this fragment as listener, and onClick maps each pair's two
		// ids to the same gesture, so the user can click either one.
		mGestureTapNormal = (TextView) convertView
				.findViewById(R.id.gesture_tap_normal);
		mGestureTapNormal.setOnClickListener(this);
		mGestureTapPress = (TextView) convertView
				.findViewById(R.id.gesture_tap_press);
		mGestureTapPress.setOnClickListener(this);

		mGestureDoubleTapNormal = (TextView) convertView
				.findViewById(R.id.gesture_double_tap_normal);
		mGestureDoubleTapNormal.setOnClickListener(this);
		mGestureDoubleTapPress = (TextView) convertView
				.findViewById(R.id.gesture_double_tap_press);
		mGestureDoubleTapPress.setOnClickListener(this);

		mGestureSwipeUpNormal = (TextView) convertView
				.findViewById(R.id.gesture_swipe_up_normal);
		mGestureSwipeUpNormal.setOnClickListener(this);
		mGestureSwipeUpPress = (TextView) convertView
				.findViewById(R.id.gesture_swipe_up_press);
		mGestureSwipeUpPress.setOnClickListener(this);

		mGestureSwipeDownNormal = (TextView) convertView
				.findViewById(R.id.gesture_swipe_down_normal);
		mGestureSwipeDownNormal.setOnClickListener(this);
		mGestureSwipeDownPress = (TextView) convertView
				.findViewById(R.id.gesture_swipe_down_press);
		mGestureSwipeDownPress.setOnClickListener(this);

		mGestureSwipeLeftNormal = (TextView) convertView
				.findViewById(R.id.gesture_swipe_left_normal);
		mGestureSwipeLeftNormal.setOnClickListener(this);
		mGestureSwipeLeftPress = (TextView) convertView
				.findViewById(R.id.gesture_swipe_left_press);
		mGestureSwipeLeftPress.setOnClickListener(this);

		mGestureSwipeRightNormal = (TextView) convertView
				.findViewById(R.id.gesture_swipe_right_normal);
		mGestureSwipeRightNormal.setOnClickListener(this);
		mGestureSwipeRightPress = (TextView) convertView
				.findViewById(R.id.gesture_swipe_right_press);
		mGestureSwipeRightPress.setOnClickListener(this);

		mGestureZoomInNormal = (TextView) convertView
				.findViewById(R.id.gesture_zoom_in_normal);
		mGestureZoomInNormal.setOnClickListener(this);
		mGestureZoomInPress = (TextView) convertView
				.findViewById(R.id.gesture_zoom_in_press);
		mGestureZoomInPress.setOnClickListener(this);

		mGestureZoomOutNormal = (TextView) convertView
				.findViewById(R.id.gesture_zoom_out_normal);
		mGestureZoomOutNormal.setOnClickListener(this);
		mGestureZoomOutPress = (TextView) convertView
				.findViewById(R.id.gesture_zoom_out_press);
		mGestureZoomOutPress.setOnClickListener(this);

		// This must run after all sixteen views are looked up, because setupGestureView touches
		// every pair. A gesture matching no pair leaves all pairs in their normal state.
		setupGestureView(mGesture);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// If the clicked id matches no case, the gesture stays TAP. The transition starts as the
		// current one and only a swipe on a manually linked element replaces it.
		MockupGesture gesture = MockupGesture.TAP;
		MockupTransition transition = mTransition;
		switch (v.getId()) {
		case R.id.gesture_double_tap_normal:
		case R.id.gesture_double_tap_press:
			gesture = MockupGesture.DOUBLE_TAP;
			break;
		case R.id.gesture_tap_normal:
		case R.id.gesture_tap_press:
			gesture = MockupGesture.TAP;
			break;
		// For manual links each swipe fixes the transition: up gives RISE, down DISMISS, left
		// NEXT, right BACK. Example: a manual element on TAP that picks swipe left ends with
		// SWIPE_LEFT and NEXT. An auto-linked element would keep its old transition.
		case R.id.gesture_swipe_up_normal:
		case R.id.gesture_swipe_up_press:
			gesture = MockupGesture.SWIPE_UP;
			if (!mIsAutoLinkBack) {
				transition = MockupTransition.RISE;
			}
			break;
		case R.id.gesture_swipe_down_normal:
		case R.id.gesture_swipe_down_press:
			gesture = MockupGesture.SWIPE_DOWN;
			if (!mIsAutoLinkBack) {
				transition = MockupTransition.DISMISS;
			}
			break;
		case R.id.gesture_swipe_left_normal:
		case R.id.gesture_swipe_left_press:
			gesture = MockupGesture.SWIPE_LEFT;
			if (!mIsAutoLinkBack) {
				transition = MockupTransition.NEXT;
			}
			break;
		case R.id.gesture_swipe_right_normal:
		case R.id.gesture_swipe_right_press:
			gesture = MockupGesture.SWIPE_RIGHT;
			if (!mIsAutoLinkBack) {
				transition = MockupTransition.BACK;
			}
			break;
		// Zoom, tap and double tap leave the transition unchanged even for manual links.
		case R.id.gesture_zoom_in_normal:
		case R.id.gesture_zoom_in_press:
			gesture = MockupGesture.ZOOM_IN;
			break;
		case R.id.gesture_zoom_out_normal:
		case R.id.gesture_zoom_out_press:
			gesture = MockupGesture.ZOOM_OUT;
			break;
		}

		// The highlight follows the click before the dialog closes, whether or not anything is
		// saved.
		setupGestureView(gesture);

		// Clicking the already-selected gesture writes nothing and posts nothing. Example: a
		// manual element on SWIPE_LEFT with NEXT, where the user clicks swipe left again, gets the
		// same pair of values, so the dialog just closes.
		if (mGesture != gesture || mTransition != transition) {
			// The new transition and gesture are passed as strings in the same form onCreate
			// parses with getEnum. The other arguments are fixed values here.
			DatabaseUtils.updateElement(getActivity(), mElementClientId,
					mMockupClientId, mProjectClientId, -1, -1, 0, 0,
					transition.toString(), null, -1, gesture.toString());

			// The event carries both values even when only one of them changed, so subscribers
			// receive the full new state.
			EventBus.getDefault().post(
					new GestureChangeEvent(transition, gesture));
		}
		// The dialog closes on every click, including clicks that saved nothing.
		dismiss();
	}

	/**
	 * Each of the eight blocks below handles one pair. When the pair's gesture is selected and
	 * normal is showing, it swaps to press with a fade. When it is not selected and press is
	 * showing, it swaps back. Pairs already in the right state are left alone, so calling this
	 * twice with one gesture changes nothing the second time. Example: with SWIPE_UP shown pressed
	 * and ZOOM_IN passed, the swipe-up pair reverts, the zoom-in pair switches, and the other six
	 * are untouched.
	 */
	private void setupGestureView(MockupGesture gesture) {
		if (gesture == MockupGesture.TAP) {
			if (mGestureTapNormal.getVisibility() == View.VISIBLE) {
				mGestureTapNormal.setVisibility(View.INVISIBLE);
				mGestureTapNormal.startAnimation(mFadeOutAnimation);
				mGestureTapPress.setVisibility(View.VISIBLE);
				mGestureTapPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureTapPress.getVisibility() == View.VISIBLE) {
				mGestureTapPress.setVisibility(View.INVISIBLE);
				mGestureTapPress.startAnimation(mFadeOutAnimation);
				mGestureTapNormal.setVisibility(View.VISIBLE);
				mGestureTapNormal.startAnimation(mFadeInAnimation);
			}
		}

		if (gesture == MockupGesture.DOUBLE_TAP) {
			if (mGestureDoubleTapNormal.getVisibility() == View.VISIBLE) {
				mGestureDoubleTapNormal.setVisibility(View.INVISIBLE);
				mGestureDoubleTapNormal.startAnimation(mFadeOutAnimation);
				mGestureDoubleTapPress.setVisibility(View.VISIBLE);
				mGestureDoubleTapPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureDoubleTapPress.getVisibility() == View.VISIBLE) {
				mGestureDoubleTapPress.setVisibility(View.INVISIBLE);
				mGestureDoubleTapPress.startAnimation(mFadeOutAnimation);
				mGestureDoubleTapNormal.setVisibility(View.VISIBLE);
				mGestureDoubleTapNormal.startAnimation(mFadeInAnimation);
			}
		}

		if (gesture == MockupGesture.SWIPE_UP) {
			if (mGestureSwipeUpNormal.getVisibility() == View.VISIBLE) {
				mGestureSwipeUpNormal.setVisibility(View.INVISIBLE);
				mGestureSwipeUpNormal.startAnimation(mFadeOutAnimation);
				mGestureSwipeUpPress.setVisibility(View.VISIBLE);
				mGestureSwipeUpPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureSwipeUpPress.getVisibility() == View.VISIBLE) {
				mGestureSwipeUpPress.setVisibility(View.INVISIBLE);
				mGestureSwipeUpPress.startAnimation(mFadeOutAnimation);
				mGestureSwipeUpNormal.setVisibility(View.VISIBLE);
				mGestureSwipeUpNormal.startAnimation(mFadeInAnimation);
			}
		}

		if (gesture == MockupGesture.SWIPE_DOWN) {
			if (mGestureSwipeDownNormal.getVisibility() == View.VISIBLE) {
				mGestureSwipeDownNormal.setVisibility(View.INVISIBLE);
				mGestureSwipeDownNormal.startAnimation(mFadeOutAnimation);
				mGestureSwipeDownPress.setVisibility(View.VISIBLE);
				mGestureSwipeDownPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureSwipeDownPress.getVisibility() == View.VISIBLE) {
				mGestureSwipeDownPress.setVisibility(View.INVISIBLE);
				mGestureSwipeDownPress.startAnimation(mFadeOutAnimation);
				mGestureSwipeDownNormal.setVisibility(View.VISIBLE);
				mGestureSwipeDownNormal.startAnimation(mFadeInAnimation);
			}
		}

		if (gesture == MockupGesture.SWIPE_RIGHT) {
			if (mGestureSwipeRightNormal.getVisibility() == View.VISIBLE) {
				mGestureSwipeRightNormal.setVisibility(View.INVISIBLE);
				mGestureSwipeRightNormal.startAnimation(mFadeOutAnimation);
				mGestureSwipeRightPress.setVisibility(View.VISIBLE);
				mGestureSwipeRightPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureSwipeRightPress.getVisibility() == View.VISIBLE) {
				mGestureSwipeRightPress.setVisibility(View.INVISIBLE);
				mGestureSwipeRightPress.startAnimation(mFadeOutAnimation);
				mGestureSwipeRightNormal.setVisibility(View.VISIBLE);
				mGestureSwipeRightNormal.startAnimation(mFadeInAnimation);
			}
		}

		if (gesture == MockupGesture.SWIPE_LEFT) {
			if (mGestureSwipeLeftNormal.getVisibility() == View.VISIBLE) {
				mGestureSwipeLeftNormal.setVisibility(View.INVISIBLE);
				mGestureSwipeLeftNormal.startAnimation(mFadeOutAnimation);
				mGestureSwipeLeftPress.setVisibility(View.VISIBLE);
				mGestureSwipeLeftPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureSwipeLeftPress.getVisibility() == View.VISIBLE) {
				mGestureSwipeLeftPress.setVisibility(View.INVISIBLE);
				mGestureSwipeLeftPress.startAnimation(mFadeOutAnimation);
				mGestureSwipeLeftNormal.setVisibility(View.VISIBLE);
				mGestureSwipeLeftNormal.startAnimation(mFadeInAnimation);
			}
		}

		if (gesture == MockupGesture.ZOOM_IN) {
			if (mGestureZoomInNormal.getVisibility() == View.VISIBLE) {
				mGestureZoomInNormal.setVisibility(View.INVISIBLE);
				mGestureZoomInNormal.startAnimation(mFadeOutAnimation);
				mGestureZoomInPress.setVisibility(View.VISIBLE);
				mGestureZoomInPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureZoomInPress.getVisibility() == View.VISIBLE) {
				mGestureZoomInPress.setVisibility(View.INVISIBLE);
				mGestureZoomInPress.startAnimation(mFadeOutAnimation);
				mGestureZoomInNormal.setVisibility(View.VISIBLE);
				mGestureZoomInNormal.startAnimation(mFadeInAnimation);
			}
		}

		if (gesture == MockupGesture.ZOOM_OUT) {
			if (mGestureZoomOutNormal.getVisibility() == View.VISIBLE) {
				mGestureZoomOutNormal.setVisibility(View.INVISIBLE);
				mGestureZoomOutNormal.startAnimation(mFadeOutAnimation);
				mGestureZoomOutPress.setVisibility(View.VISIBLE);
				mGestureZoomOutPress.startAnimation(mFadeInAnimation);
			}
		} else {
			if (mGestureZoomOutPress.getVisibility() == View.VISIBLE) {
				mGestureZoomOutPress.setVisibility(View.INVISIBLE);
				mGestureZoomOutPress.startAnimation(mFadeOutAnimation);
				mGestureZoomOutNormal.setVisibility(View.VISIBLE);
				mGestureZoomOutNormal.startAnimation(mFadeInAnimation);
			}
		}
	}

	/**
	 * Posted only from onClick after the database update, carrying the values just written. As a
	 * non-static inner class, each instance also holds a reference to the fragment that created
	 * it.
	 */
	public class GestureChangeEvent {
		public MockupTransition transition;
		public MockupGesture gesture;

		public GestureChangeEvent(MockupTransition transition,
				MockupGesture gesture) {
			this.transition = transition;
			this.gesture = gesture;
		}
	}

}
