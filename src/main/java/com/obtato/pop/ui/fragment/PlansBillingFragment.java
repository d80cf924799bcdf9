/*
 * Lists three plans (free, basic, pro) and marks the one the current user is on. onCreate reads
 * the user id from preferences, starts a CursorLoader on that user's row and requests a user sync.
 * onLoadFinished then reads the plan column and shows the check mark that setupPlan captured for
 * that plan in onCreateView. Tapping a plan opens PlanActivity for it. A PlansNavigationEvent
 * either shows a congratulations dialog through mHandler, or finishes the host activity when the
 * fragment was not opened from the main activity.
 */
package com.obtato.pop.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtato.pop.R;
import com.obtato.pop.event.PlansNavigationEvent;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.DialogFragment.CongratsDialogFragment;
import com.obtato.pop.ui.PlanActivity;
import com.obtato.pop.ui.WebActivity;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.SupportUtils;
import com.obtato.pop.util.SyncUtils;
import com.obtato.pop.util.billing.IabManager;

import de.greenrobot.event.EventBus;

public class PlansBillingFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = PlansBillingFragment.class.getSimpleName();
    private ImageView mCheckMarkFree;
    private ImageView mCheckMarkBasic;
    private ImageView mCheckMarkPro;
    /**
     * Restored in onCreate from the arguments or the saved state; when false, an event with status
     * 2 finishes the host activity.
     */
    private boolean mFromMainActivity = true;
    private String mUserId;

    /**
     * Status 1 posts a message to mHandler carrying DIALOG_PRO when isPro is set, otherwise
     * DIALOG_BTN, and the dialog is shown when that message is handled. Status 2 finishes the
     * activity only when mFromMainActivity is false. Any other status does nothing.
     */
    public void onEvent(PlansNavigationEvent event) {
        switch (event.status) {
            case 1:
                Message msg = new Message();
                msg.arg1 = event.isPro ? DIALOG_PRO : DIALOG_BTN;
                mHandler.sendMessage(msg);
                break;

            case 2:
                if (!mFromMainActivity) {
                    getActivity().finish();
                }
                break;
        }
    }

    private static final String DATA_FROM_MAIN = "data_from_main";

    private static final int DIALOG_BTN = 1;
    private static final int DIALOG_PRO = 2;

    /**
     * Puts the flag in the arguments, which onCreate reads on first creation; onSaveInstanceState
     * carries it across recreation.
     */
    public static PlansBillingFragment getFragment(boolean fromMainActivity) {
        PlansBillingFragment fragment = new PlansBillingFragment();
        Bundle data = new Bundle();
        data.putBoolean(DATA_FROM_MAIN, fromMainActivity);
        fragment.setArguments(data);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved bundle wins after recreation; getBoolean returns false if the key is absent.
        Bundle data = savedInstanceState == null ? getArguments() : savedInstanceState;
        mFromMainActivity = data.getBoolean(DATA_FROM_MAIN);
        // The same user id builds the loader URI and the notification URI in onLoadFinished.
        mUserId = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.PLANS);
        // onCreateLoader ignores the id and always queries the current user's row.
        getLoaderManager().initLoader(PlanQuery._TOKEN, null, this);
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
        SyncUtils.syncUser(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_FROM_MAIN, mFromMainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plans_billing, container, false);
        root.findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = WebActivity.newIntent(getActivity(), getString(R.string.PAYMENT_SUPPORT_URL));
                startActivity(intent);
            }
        });
        TextView userSupport = (TextView) root.findViewById(R.id.contact_us);
        // ORs the underline flag into the existing paint flags so the other flags are kept.
        userSupport.setPaintFlags(userSupport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        userSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportUtils.openEmail(getActivity());
            }
        });
        // Each call stores one check-mark view; onLoadFinished uses all three.
        setupPlan(IabManager.Plan.FREE, root.findViewById(R.id.free_plan));
        setupPlan(IabManager.Plan.BASIC, root.findViewById(R.id.basic_plan));
        setupPlan(IabManager.Plan.PRO, root.findViewById(R.id.pro_plan));
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * Reads the plan that setupPlan stored in the clicked row's tag.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IabManager.Plan plan = (IabManager.Plan) view.getTag();
            Intent intent = PlanActivity.getIntent(getActivity(), plan);
            startActivity(intent);
        }
    };

    /**
     * Tags the row with its plan, fills its icon, header and description, and keeps that row's
     * "current" check-mark view in the matching field.
     */
    private void setupPlan(IabManager.Plan plan, View viewRoot) {
        viewRoot.setOnClickListener(mItemClick);
        viewRoot.setTag(plan);
        ImageView icon = (ImageView) viewRoot.findViewById(R.id.icon);
        TextView header = (TextView) viewRoot.findViewById(R.id.plan_header);
        TextView description = (TextView) viewRoot.findViewById(R.id.plan_description);
        switch (plan) {
            case FREE:
                icon.setImageResource(R.drawable.ic_plans_free);
                header.setText(R.string.plans_free_header);
                description.setText(R.string.plans_free_description);
                mCheckMarkFree = (ImageView) viewRoot.findViewById(R.id.current);
                break;
            case BASIC:
                icon.setImageResource(R.drawable.ic_plans_basic);
                header.setText(R.string.plans_basic_header);
                description.setText(R.string.plans_basic_description);
                mCheckMarkBasic = (ImageView) viewRoot.findViewById(R.id.current);
                break;
            case PRO:
                icon.setImageResource(R.drawable.ic_plans_pro);
                header.setText(R.string.plans_pro_header);
                description.setText(R.string.plans_pro_description);
                mCheckMarkPro = (ImageView) viewRoot.findViewById(R.id.current);
                break;
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Turns arg1 into a dialog type: DIALOG_BTN gives getFragment(false), while DIALOG_PRO and any
     * other value give getFragment(true). The dialog is shown in the child fragment manager.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CongratsDialogFragment fragment;
            switch (msg.arg1) {
                case DIALOG_BTN:
                    fragment = CongratsDialogFragment.getFragment(false);
                    break;

                case DIALOG_PRO:
                default:
                    fragment = CongratsDialogFragment.getFragment(true);
                    break;
            }
            fragment.show(getChildFragmentManager(), CongratsDialogFragment.class.getSimpleName());
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                getActivity(),
                PopContract.Users.buildUserUri(mUserId),
                PlanQuery.PROJECTION,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Registers the cursor with the current user's URI through DatabaseUtils before reading
        // it.
        DatabaseUtils.registerCursorNotification(getActivity(),
                cursor,
                PopContract.Users.buildUserUri(mUserId));
        if (cursor.moveToFirst()) {
            // PREMIUM_FREE shares the free plan's check mark. Any other plan type, or an empty
            // cursor, leaves the check marks as they were.
            PlanType type = PlanType.getEnum(cursor.getString(PlanQuery.PLAN));
            if (type == PlanType.FREE || type == PlanType.PREMIUM_FREE) {
                mCheckMarkFree.setVisibility(View.VISIBLE);
                mCheckMarkBasic.setVisibility(View.GONE);
                mCheckMarkPro.setVisibility(View.GONE);
            } else if (type == PlanType.BASIC) {
                mCheckMarkFree.setVisibility(View.GONE);
                mCheckMarkBasic.setVisibility(View.VISIBLE);
                mCheckMarkPro.setVisibility(View.GONE);
            } else if (type == PlanType.PRO) {
                mCheckMarkFree.setVisibility(View.GONE);
                mCheckMarkBasic.setVisibility(View.GONE);
                mCheckMarkPro.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Single-column projection; PLAN is index 0 of PROJECTION.
     */
    interface PlanQuery {
        int _TOKEN = 0x1;

        String[] PROJECTION = {
               "plan"
        };

        int PLAN = 0x0;
    }
}
