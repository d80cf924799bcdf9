/*
 * Shows the details of one subscription plan (free, basic or pro): a price header with a
 * 1-month/6-month toggle, a list of benefit rows and a purchase button. For paid plans it
 * registers with the shared IabManager. The manager reports prices through getPriceDone, which
 * shows the header and calls onSwitch to format the price for the current toggle side. A purchase
 * click picks a SKU from mPlan and the toggle and may first ask for confirmation. The billing
 * flow's activity result is passed back to the manager, and onPurchaseDone posts a navigation
 * event, syncs the user and closes the fragment.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.event.PlansNavigationEvent;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.ui.widget.ObtatoSwitch;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.SupportUtils;
import com.obtato.pop.util.SyncUtils;
import com.obtato.pop.util.billing.IabManager;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;

public class PlansDetailFragment extends FragmentBase
        implements ObtatoSwitch.SwitchListener, View.OnClickListener, IabManager.IabListener {
    private static final String TAG = PlansDetailFragment.class.getSimpleName();
    /**
     * Request code handed to IabManager.purchase; onActivityResult lets the manager claim any
     * result first, so this value only has to match what the manager expects.
     */
    private static int IAP_RESPONSE = 10001;
    /**
     * Key shared by the argument bundle and the saved state, so onCreate can read the plan from
     * either source.
     */
    private static final String DATA_PLAN_TYPE = "data_plan_type";
    private TextView mCurrency, mPrice, mMonthly, mYearly;
    private View mSlash, mDuration, mHeaderValue;
    private ObtatoSwitch mObtatoSwitch;
    private IabManager mIabManager;
    private IabManager.Plan mPlan;
    private ProgressDialogFragment mProgressDialog;
    private ProgressBar mProgress;
    private boolean mGotValue = false; // set once prices have been received
    /**
     * SKU chosen by the last purchase click, kept so the downgrade dialog's positive callback,
     * which runs later, can still buy it.
     */
    private String mSku = null;

    /**
     * Pair with getFragmentByBundle: onCreate expects this exact bundle as its arguments, and a
     * fragment created without it would fail on getArguments() being null.
     */
    public static Bundle getFragmentBundle(IabManager.Plan plan) {
        Bundle data = new Bundle();
        data.putSerializable(DATA_PLAN_TYPE, plan);
        return data;
    }

    public static PlansDetailFragment getFragmentByBundle(Bundle data) {
        PlansDetailFragment fragment = new PlansDetailFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment reads the plan from its saved state, which onSaveInstanceState fills
        // under the same key.
        if (savedInstanceState == null) {
            mPlan = (IabManager.Plan) getArguments().getSerializable(DATA_PLAN_TYPE);
        } else {
            mPlan = (IabManager.Plan) savedInstanceState.getSerializable(DATA_PLAN_TYPE);
        }
        if(mPlan != IabManager.Plan.FREE){ // paid plans need billing
            // The manager is obtained, listened to and started only for paid plans, so mIabManager
            // stays null for FREE; every later use either sits behind a FREE check or is reached
            // only through views the FREE layout hides.
            mIabManager = IabManager.getInstance(getActivity());
            mIabManager.addListener(this);
            mIabManager.start(getActivity());
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the guard in onCreate: for FREE no manager was obtained, so calling end on it
        // would throw.
        if(mPlan != IabManager.Plan.FREE){
            mIabManager.end();
            mIabManager.removeListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_PLAN_TYPE, mPlan);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar finishes the hosting activity instead of popping this fragment.
            case android.R.id.home:
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_detail, container, false);
        mSlash = rootView.findViewById(R.id.price_slash);
        mDuration = rootView.findViewById(R.id.price_duration_hint);
        mPrice = (TextView) rootView.findViewById(R.id.product_price);
        mCurrency = (TextView) rootView.findViewById(R.id.price_currency);
        mMonthly = (TextView) rootView.findViewById(R.id.duration_monthly);
        mYearly = (TextView) rootView.findViewById(R.id.duration_yearly);
        // Both labels share one listener that tells them apart by view id.
        mMonthly.setOnClickListener(mSwitchPlan);
        mYearly.setOnClickListener(mSwitchPlan);
        mMonthly.setTextColor(getResources().getColor(R.color.main_color));
        mYearly.setTextColor(getResources().getColor(R.color.gray));
        mObtatoSwitch = (ObtatoSwitch) rootView.findViewById(R.id.duration_switch);
        mObtatoSwitch.setOnSwitchListener(this);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        mHeaderValue= rootView.findViewById(R.id.header_value);
        // When prices arrived before this view was (re)built, getPriceDone could not update it, so
        // the header is revealed and filled in here from the remembered flag.
        if (mGotValue) {
            mProgress.setVisibility(View.GONE);
            mHeaderValue.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mIabManager.getCurrentCurrency())) {
                mCurrency.setText(mIabManager.getCurrentCurrency());
                onSwitch(mObtatoSwitch.isOn());
            }
        }

        TextView benefitTitle = (TextView) rootView.findViewById(R.id.plan_benefit);
        TextView planTitle = (TextView) rootView.findViewById(R.id.plan);
        String maxProject, maxMember;
        String benefitTitleStr, planTitleStr;

        // Limits passed as text into the benefit descriptions: 10 projects and 3 members for
        // BASIC, the localized unlimited text for PRO, and 2 and 1 for any other plan.
        if (mPlan == IabManager.Plan.BASIC) {
            maxProject = Integer.toString(10);
            maxMember = Integer.toString(3);
            benefitTitleStr = getString(R.string.benefits_of_basic_plan);
            planTitleStr = getString(R.string.plans_basic);
        } else if (mPlan == IabManager.Plan.PRO) {
            maxProject = getString(R.string.unlimited);
            maxMember = getString(R.string.unlimited);
            benefitTitleStr = getString(R.string.benefits_of_pro_plan);
            planTitleStr = getString(R.string.plans_pro);
        } else { // free
            maxProject = Integer.toString(2);
            maxMember = Integer.toString(1);
            benefitTitleStr = getString(R.string.benefits_of_free_plan);
            planTitleStr = getString(R.string.plans_free);
            mPrice.setText(R.string.FREE);
            mPrice.setVisibility(View.VISIBLE);
            mHeaderValue.setVisibility(View.VISIBLE);
            mDuration.setVisibility(View.GONE);
            mSlash.setVisibility(View.GONE);
            mMonthly.setVisibility(View.GONE);
            mYearly.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mObtatoSwitch.setVisibility(View.GONE);
            View view = rootView.findViewById(R.id.container_plan_benefit);
            RelativeLayout.LayoutParams rParam = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // An anchor of 0 clears the ABOVE rule on the benefit container, so it no longer sits
            // above the purchase button hidden just below.
            rParam.addRule(RelativeLayout.ABOVE, 0);
            view.setLayoutParams(rParam);
            rootView.findViewById(R.id.purchase).setVisibility(View.GONE);
        }
        benefitTitle.setText(benefitTitleStr);
        planTitle.setText(planTitleStr);

        ViewGroup benefitRoot = (ViewGroup) rootView.findViewById(R.id.container_benefit);

        // This one LayoutParams instance is set on every benefit row, so changing it later would
        // change all rows at once.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        params.rightMargin =
                params.leftMargin =
                        (int) getResources().getDimension(R.dimen.plan_detail_item_margin_horizontal);
        params.bottomMargin =
                params.topMargin =
                        (int) getResources().getDimension(R.dimen.plan_detail_item_margin_vertical);
        // Rows 0 to 8 use the detail layout and the last row, index 9, uses the contact-us layout.
        final int benefitCount = 10;

        for (int i = 0; i < benefitCount; i++) {
            ViewGroup benefitItem = null;
            if(i<benefitCount-1){
                benefitItem = (ViewGroup)inflater.inflate(R.layout.item_payment_detail, benefitRoot, false);
            }else{
                benefitItem = (ViewGroup)inflater.inflate(R.layout.item_payment_contact_us, benefitRoot, false);
            }
            TextView limitationTitle = (TextView) benefitItem.findViewById(R.id.limitation_title);
            TextView limitationDesc = (TextView) benefitItem.findViewById(R.id.limitation_description);
            ImageView iconBenefit = (ImageView) benefitItem.findViewById(R.id.icon_benefit);

            switch (i) {
                case 0:
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_prototypes);
                    // Titles are uppercased in code, so the string resources can stay in normal
                    // case.
                    limitationTitle.setText(getString(R.string.plans_limitation_prototype).toUpperCase());
                    limitationDesc.setText(
                            Html.fromHtml(getResources().getString(R.string.plans_limitation_prototype_desc, maxProject)));
                    break;
                case 1:
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_viewer_limited_1);
                    limitationTitle.setText(getString(R.string.plans_limitation_team).toUpperCase());
                    // FREE allows one member, so it uses a separate single-member wording.
                    if(mPlan==IabManager.Plan.FREE){
                        limitationDesc.setText(
                                Html.fromHtml(getResources().getString(R.string.plans_limitation_team_desc_single, maxMember)));
                    }else {
                        limitationDesc.setText(
                                Html.fromHtml(getResources().getString(R.string.plans_limitation_team_desc, maxMember)));
                    }
                    break;
                case 2:
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_screens);
                    limitationTitle.setText(getString(R.string.plans_limitation_screes).toUpperCase());
                    limitationDesc.setText(getString(R.string.plans_limitation_screens_desc));
                    break;
                case 3:
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_128bit);
                    limitationTitle.setText(getString(R.string.plans_limitation_security).toUpperCase());
                    limitationDesc.setText(getString(R.string.plans_limitation_security_desc));
                    break;
                case 4:
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_share);
                    limitationTitle.setText(getString(R.string.plans_limitation_privacy).toUpperCase());
                    limitationDesc.setText(getString(R.string.plans_limitation_privacy_desc));
                    break;
                case 5:
                    // Clearing benefitItem makes the check after the switch skip this row, so row
                    // 5 is filled in but never added; iconBenefit and the other views were looked
                    // up earlier, so the calls that follow still work on the detached row.
                    benefitItem = null;
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_password_protected);
                    limitationTitle.setText(getString(R.string.plans_limitation_share).toUpperCase());
                    limitationDesc.setText(getString(R.string.plans_limitation_share_desc));
                    break;
                case 6:
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_commentt);
                    limitationTitle.setText(getString(R.string.plans_limitation_comments).toUpperCase());
                    limitationDesc.setText(getString(R.string.plans_limitation_comments_desc));
                    break;
                case 7:
                    iconBenefit.setImageResource(R.drawable.ic_plans_dropbox);
                    limitationTitle.setText(getString(R.string.plans_limitation_dropbox).toUpperCase());
                    limitationDesc.setText(getString(R.string.plans_limitation_dropbox_desc));
                    break;
                case 8:
                    iconBenefit.setImageResource(R.drawable.bg_icon_plans_cross_platform);
                    limitationTitle.setText(getString(R.string.plans_limitation_platform).toUpperCase());
                    limitationDesc.setText(getString(R.string.plans_limitation_platform_desc));
                    break;
                case 9:
                    // Row 9 inflates the contact-us layout, and this case uses only its contact_us
                    // view, never the limitation views looked up above.
                    View.OnClickListener contactListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SupportUtils.openEmail(getActivity());
                        }
                    };
                    TextView contactView = (TextView)benefitItem.findViewById(R.id.contact_us);
                    contactView.setPaintFlags(contactView.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
                    benefitItem.setOnClickListener(contactListener);
                    // The same listener is set on the row and each of its direct children, so a
                    // tap on the row or any direct child opens the email screen; deeper
                    // descendants get no listener here.
                    for(int j=0; j< benefitItem.getChildCount(); j ++){
                        View child = benefitItem.getChildAt(j);
                        child.setOnClickListener(contactListener);
                    }
                    break;
                default:
                    break;
            }
            if (benefitItem != null) {
                benefitItem.setLayoutParams(params);
                benefitRoot.addView(benefitItem);
            }
        }

        // For FREE this button is already hidden, so in practice only paid plans reach onClick.
        rootView.findViewById(R.id.purchase).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Called by the switch and directly by mSwitchPlan and getPriceDone. It bolds and colours the
     * active label and shows the price for the matching SKU; any plan other than BASIC maps to the
     * pro SKUs.
     */
    @Override
    public void onSwitch(boolean left) {
        // Always two decimals: 5 becomes 5.00 and 1.666… becomes 1.67.
        DecimalFormat form = new DecimalFormat("0.00");
        String sku;
        if(left){ // 1 month
            mMonthly.setTextColor(getResources().getColor(R.color.main_color));
            mMonthly.setTypeface(Typeface.DEFAULT_BOLD);
            mYearly.setTextColor(getResources().getColor(R.color.gray));
            mYearly.setTypeface(Typeface.DEFAULT);
            if(mPlan==IabManager.Plan.BASIC){
                sku = "obtato.pop.plan.basic_1month";
            }else{
                sku = "obtato.pop.plan.pro_1month";
            }
            String originPrice = mIabManager.getPrice(sku);
            // Before prices arrive the manager returns an empty value, and the price text is left
            // unchanged.
            if(!TextUtils.isEmpty(originPrice)){
                mPrice.setText(form.format(Double.parseDouble(originPrice)));
            }

        }else{ // 6 month
            mMonthly.setTextColor(getResources().getColor(R.color.gray));
            mMonthly.setTypeface(Typeface.DEFAULT);
            mYearly.setTextColor(getResources().getColor(R.color.main_color));
            mYearly.setTypeface(Typeface.DEFAULT_BOLD);
            String originPrice="";
            if(mPlan==IabManager.Plan.BASIC){
                sku= "obtato.pop.plan.basic_6month";
            }else{
                sku= "obtato.pop.plan.pro_6month";
            }
            originPrice = mIabManager.getPrice(sku);
            if(!TextUtils.isEmpty(originPrice)){
                // The 6-month price is shown per month: a price of 29.94 is divided by 6 and shown
                // as 4.99.
                mPrice.setText(form.format(Double.parseDouble(originPrice)/6.0));
            }
        }
    }

    View.OnClickListener mSwitchPlan = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.duration_monthly){ // if 1 month tapped
                // Tapping the label that is already active does nothing; otherwise the switch is
                // flipped and onSwitch is called with its new state to refresh colours and price.
                if(!mObtatoSwitch.isOn()){ // when now is 6 month page
                    mObtatoSwitch.animateToggle();
                    onSwitch(mObtatoSwitch.isOn());
                }
            }else if(v.getId()==R.id.duration_yearly){
                if(mObtatoSwitch.isOn()){
                    mObtatoSwitch.animateToggle();
                    onSwitch(mObtatoSwitch.isOn());
                }
            }
        }
    };

    @Override
    public void onClick(View v) { // for purchase
        String sku;
        boolean isDown = false; // target is basic; a downgrade when pro is current
        // The SKU depends only on the toggle side and mPlan; as in onSwitch, every non-BASIC plan
        // maps to a pro SKU.
        if(mObtatoSwitch.isOn()){ // 1 month
            if(mPlan==IabManager.Plan.BASIC){
                sku="obtato.pop.plan.basic_1month";
                isDown = true;
            }else{
                sku="obtato.pop.plan.pro_1month";
            }
        }else{ // 6 month
            if(mPlan==IabManager.Plan.BASIC){
                sku="obtato.pop.plan.basic_6month";
                isDown=true;
            }else{
                sku="obtato.pop.plan.pro_6month";
            }
        }
        mSku = sku;
        // Confirmation is asked only when the stored current plan is PRO and the chosen SKU is a
        // basic one; every other combination buys at once.
        PlanType currentType = DatabaseUtils.getCurrentPlan(getActivity());
        if(currentType== PlanType.PRO && isDown){
            showConfirmDialog();
        }else {
            purchase(sku);
        }
    }

    private void showConfirmDialog(){
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.downgrade_warning)
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Reads the field rather than a local because this callback runs after
                        // onClick has returned.
                        purchase(mSku);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // Cancelling the downgrade closes this fragment instead of returning to
                        // the plan details.
                        onCloseFragment(TAG);
                    }
                }).build();
        dialog.show();
    }

    private void purchase(String sku){
        // The progress dialog is created once and reused; onPurchaseDone clears it after a failure
        // so the next purchase builds a fresh one.
        if(mProgressDialog==null){
            mProgressDialog =ProgressDialogFragment.getInstance(false);
        }
        // The dialog is shown before the billing flow starts, and it stays up until a cancel
        // result or a failed purchase dismisses it.
        mProgressDialog.show(getActivity().getSupportFragmentManager(), TAG+"progress");
        mIabManager.purchase(getActivity(), sku, IAP_RESPONSE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult:"+resultCode);
        // Results the manager claims are not passed to the superclass; on a claimed cancel the
        // progress dialog is dismissed here, since the cancel path has no other code in this
        // fragment that would close it.
        if(mIabManager.handleActivityResult(requestCode, resultCode, data)){
            if(resultCode==Activity.RESULT_CANCELED && mProgressDialog!=null){
                mProgressDialog.dismiss();
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void fromPremiumToFree() {
    }

    @Override
    public void needRenew(boolean expired) {
    }

    @Override
    public void getPriceDone() {
        // Prices can arrive after the fragment is detached, so nothing is touched then, not even
        // mGotValue.
        if(!isAdded()){
            return;
        }
        // Recorded so onCreateView can reveal the header if the view is built after this call.
        mGotValue = true;
        // The view may not exist yet, so each view is null-checked before use.
        if(mProgress!=null){
            mProgress.setVisibility(View.GONE);
        }
        if(mHeaderValue!=null){
            mHeaderValue.setVisibility(View.VISIBLE);
        }
        // The price refresh runs only when the view exists and a currency is known, so an empty
        // currency leaves the header without a price.
        if(mCurrency!=null && !TextUtils.isEmpty(mIabManager.getCurrentCurrency())){
            mCurrency.setText(mIabManager.getCurrentCurrency());
            onSwitch(mObtatoSwitch.isOn());
        }
    }

    @Override
    public void onPurchaseDone(boolean isSuccess, String sku) {
        Log.d(TAG, "purchase done of :"+sku+" with result: "+isSuccess);
        if(isSuccess){
            // The boolean tells the two events apart: false for either basic SKU, true for either
            // pro SKU; failed purchases and unknown SKUs post nothing.
            if("obtato.pop.plan.basic_1month".equals(sku) || "obtato.pop.plan.basic_6month".equals(sku)){
                EventBus.getDefault().post(new PlansNavigationEvent(1, false));
            }else if("obtato.pop.plan.pro_1month".equals(sku) || "obtato.pop.plan.pro_6month".equals(sku)){
                EventBus.getDefault().post(new PlansNavigationEvent(1, true));
            }
        }
        // A failed purchase dismisses and drops the dialog; in every other case, success or a
        // missing dialog, the user is synced.
        if(!isSuccess&&mProgressDialog!=null){
            mProgressDialog.dismiss();
            mProgressDialog =null;
        }else {
            SyncUtils.syncUser(getActivity()); // sync user after purchase
        }
        // The fragment is closed after every purchase result, successful or not, but only while
        // still attached.
        if(isAdded()){
            onCloseFragment(TAG);
        }
    }

}
