/*
 * Singleton that drives in-app billing for four plan SKUs and relays outcomes to registered
 * IabListener objects. start sets up the helper asynchronously, then queries prices and owned
 * purchases. An owned or newly bought SKU is consumed, stored locally with a provisional end date
 * and handed to FinishPurchaseTask, whose purchaseResult callback stores the confirmed plan and
 * chains the next pending purchase. With nothing owned, checkPlanStatus compares stored plan data
 * with the clock to raise renew or downgrade notices once each, tracked by shared preference
 * flags. getInstance and end keep a reference count that decides disposal.
 */
package com.obtato.pop.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.popapp.data.PurchaseData;
import com.obtato.pop.tasks.FinishPurchaseTask;
import com.obtato.pop.tasks.QueryPlanTask;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IabManager implements FinishPurchaseTask.FinishPurchaseListener {
  private static final String TAG = IabManager.class.getSimpleName();
  private static volatile IabManager mInstance;

  /**
   * 7*24*60*60*1000 = 604,800,000 ms, one week; how close to the due date checkExpire starts
   * warning.
   */
  private static final long WARNING_DURATION = 7 * 24 * 60 * 60 * 1000L;
  /**
   * The same one-week span, added to the consume time as the provisional plan end stored before
   * FinishPurchaseTask reports the confirmed dates.
   */
  private static final long TEMP_DURATION = 7 * 24 * 60 * 60 * 1000L;

  public enum Plan {
    FREE,
    BASIC,
    PRO
  }

  private IabHelper mHelper = null;
  /**
   * SKU to price text without currency, e.g. "1.99"; null until setup finishes and again after end
   * drops the last reference, which start takes as its cue to build a new helper.
   */
  private HashMap<String, String> mSkuPrices = null;
  /**
   * Taken only from the basic six-month SKU's price; stays null if that SKU has no details.
   */
  private String mCurrency = null;
  /**
   * Notified in insertion order; getContext also borrows a context from these listeners.
   */
  private ArrayList<IabListener> mListener = new ArrayList<IabListener>();
  /**
   * True while setup runs, so repeated start calls neither create a second helper nor query
   * inventory early.
   */
  private boolean mPendingStart = false;
  /**
   * Guards checkInventory against overlapping queries.
   */
  private boolean mCheckingInventory = false;
  /**
   * Static count of getInstance calls not yet matched by end.
   */
  private static int mReferenceCount = 0;
  private Context mContext;
  /**
   * Set only after a successful setup; end disposes the helper only then.
   */
  private boolean mStartSuccess = false;

  public static final String KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

  public static final String SKU_BASIC_ONE_MONTH = "obtato.pop.plan.basic_1month";
  public static final String SKU_BASIC_SIX_MONTH = "obtato.pop.plan.basic_6month";

  public static final String SKU_PRO_ONE_MONTH = "obtato.pop.plan.pro_1month";
  public static final String SKU_PRO_SIX_MONTH = "obtato.pop.plan.pro_6month";

  // Listener that's called when we finish querying the items and subscriptions we own
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      // Cleared first so a later start can query again even when this attempt failed.
      mCheckingInventory = false;
      if (result.isFailure()) {
        Log.e(TAG, "query error");
      } else {
        // Each SKU is handled separately; one without details gets no entry, so getPrice returns
        // null for it.
        if (inventory.getSkuDetails(SKU_BASIC_ONE_MONTH) != null) {
          String bmps = inventory.getSkuDetails(SKU_BASIC_ONE_MONTH).getPrice();
          double bmpd = getPriceWithoutCurrency(bmps);
          mSkuPrices.put(SKU_BASIC_ONE_MONTH, Double.toString(bmpd));
        }

        if (inventory.getSkuDetails(SKU_BASIC_SIX_MONTH) != null) {
          String byps = inventory.getSkuDetails(SKU_BASIC_SIX_MONTH).getPrice();
          double bypd = getPriceWithoutCurrency(byps);
          mSkuPrices.put(SKU_BASIC_SIX_MONTH, Double.toString(bypd));

          // getPriceCurrency keeps everything but digits, dots, colons and whitespace, commas
          // included: "1.200,00 €" gives ",€", and removing the comma here leaves "€".
          mCurrency = getPriceCurrency(byps).replace(",", "");
        }

        if (inventory.getSkuDetails(SKU_PRO_ONE_MONTH) != null) {
          String pmps = inventory.getSkuDetails(SKU_PRO_ONE_MONTH).getPrice();
          double pmpd = getPriceWithoutCurrency(pmps);
          mSkuPrices.put(SKU_PRO_ONE_MONTH, Double.toString(pmpd));
        }

        if (inventory.getSkuDetails(SKU_PRO_SIX_MONTH) != null) {
          String pyps = inventory.getSkuDetails(SKU_PRO_SIX_MONTH).getPrice();
          double pypd = getPriceWithoutCurrency(pyps);
          mSkuPrices.put(SKU_PRO_SIX_MONTH, Double.toString(pypd));
        }

        // Listeners hear that prices are ready before any purchase is consumed.
        if (mListener != null) {
          for (int i = 0; i < mListener.size(); i++) {
            mListener.get(i).getPriceDone();
          }
        }

        // does the user have the premium upgrade?
        if (inventory.hasPurchase(SKU_BASIC_ONE_MONTH)) {
          Log.d(TAG, "have sku:" + SKU_BASIC_ONE_MONTH);
          consumeProduct(SKU_BASIC_ONE_MONTH, inventory.getPurchase(SKU_BASIC_ONE_MONTH));
        } else if (inventory.hasPurchase(SKU_BASIC_SIX_MONTH)) {
          Log.d(TAG, "have sku:" + SKU_BASIC_SIX_MONTH);
          consumeProduct(SKU_BASIC_SIX_MONTH, inventory.getPurchase(SKU_BASIC_SIX_MONTH));
        } else if (inventory.hasPurchase(SKU_PRO_ONE_MONTH)) {
          Log.d(TAG, "have sku:" + SKU_PRO_ONE_MONTH);
          consumeProduct(SKU_PRO_ONE_MONTH, inventory.getPurchase(SKU_PRO_ONE_MONTH));
        } else if (inventory.hasPurchase(SKU_PRO_SIX_MONTH)) {
          Log.d(TAG, "have sku:" + SKU_PRO_SIX_MONTH);
          consumeProduct(SKU_PRO_SIX_MONTH, inventory.getPurchase(SKU_PRO_SIX_MONTH));
        } else {
          checkPlanStatus();
        }
      }
    }
  };
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      if (result.isSuccess()) {
        Log.d(TAG, "consume success");
        Log.d(TAG, "orderId:" + purchase.getOrderId());
        String productId = purchase.getSku();
        Log.d(TAG, "productId:"+productId);
        Log.d(TAG, "token:"+purchase.getToken());

        // Basic SKUs map to 3 and pro SKUs to 100000; an unrecognised SKU keeps 1 with type FREE.
        int member = 1;
        PlanType type = PlanType.FREE;
        if (SKU_BASIC_ONE_MONTH.equals(productId) || SKU_BASIC_SIX_MONTH.equals(productId)) {
          type = PlanType.BASIC;
          member = 3;
        } else if (SKU_PRO_ONE_MONTH.equals(productId) || SKU_PRO_SIX_MONTH.equals(productId)) {
          type = PlanType.PRO;
          member = 100000;
        }
        long current = System.currentTimeMillis();
        // Timestamps go in as millisecond strings, the last being the provisional end now +
        // TEMP_DURATION.
        DatabaseUtils.addPurchase(getContext(), purchase.getSku(), purchase.getToken(),
                Long.toString(current), Long.toString(current), Long.toString(current + TEMP_DURATION),
                Integer.toString(member), type.toString());
        // Marking the extend notice as shown stops checkExpire's almost-expired prompt right after
        // buying; a successful purchaseResult clears it.
        PreferenceUtils.setBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED", true);

        // Only one FinishPurchaseTask runs at a time; a purchase consumed while one runs is not
        // sent now but left to the pending lookups in purchaseResult and checkPlanStatus.
        if (mTask == null) {
          mTask = new FinishPurchaseTask(getContext(), IabManager.this);
          mTask.execute(purchase.getSku(), purchase.getToken());
        }
      }
    }
  };
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      if (result.isFailure()) {
        Log.d(TAG, "Error purchasing: " + result);
      } else {
        Log.d(TAG, "purchase success :" + purchase.getSku());
        // A bought SKU is consumed at once and so follows the same recording path as an owned SKU
        // found by the inventory query.
        consumeProduct(purchase.getSku(), purchase);
      }
    }
  };
  /**
   * Non-null while a FinishPurchaseTask is in flight.
   */
  private FinishPurchaseTask mTask;

  /**
   * On success the purchase and plan rows take the confirmed start and end (end must parse as a
   * decimal millisecond count), both notice flags are reset so a later expiry warns again, and the
   * next pending purchase is sent. Listeners hear the outcome either way.
   */
  @Override
  public void purchaseResult(String token, String sku, String currentPlan, String start, String end, boolean result) {
    Log.d(TAG, "update token:" + token + " plan:" + currentPlan);
    // Cleared before the pending lookup so the chained task below can start.
    mTask = null;
    if (result) {
      DatabaseUtils.updatePurchase(getContext(), token, start, end, null, currentPlan);
      DatabaseUtils.updatePlan(getContext(), currentPlan, Long.parseLong(end));
      PreferenceUtils.setBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED", false);
      PreferenceUtils.setBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXPIRED_PURCHASE_SHOWED", false);

      PurchaseData data = DatabaseUtils.getPendingPurchase(getContext());
      if (data != null) {
        if (mTask == null) {
          mTask = new FinishPurchaseTask(getContext(), this);
          mTask.execute(data.sku, data.token);
        }
      }
    }

    if (mListener != null) {
      for (int i = 0; i < mListener.size(); i++) {
        mListener.get(i).onPurchaseDone(result, sku);
      }
    }
  }

  /**
   * This context is kept for the singleton's life; when null, getContext falls back to listeners.
   */
  private IabManager(Context c) {
    mContext = c;
  }

  /**
   * Double-checked locking on the volatile field creates one instance, and later callers' contexts
   * are ignored. Every call counts as a reference and must be paired with end.
   */
  public static IabManager getInstance(Context c) {
    if (mInstance == null) {
      synchronized (IabManager.class) {
        if (mInstance == null) {
          mInstance = new IabManager(c);
        }
      }
    }
    mReferenceCount++;
    return mInstance;
  }

  public String getPrice(String sku) {
    return mSkuPrices.get(sku);
  }

  public synchronized void start(Context context) {
    if (mHelper != null) {
      // A helper whose mSetupDone is false has the map cleared, so setup is retried below.
      if (!mHelper.mSetupDone) {
        mSkuPrices = null;
      }
    }
    // No map and no setup running creates a new helper; setup in progress does nothing; a ready
    // map just re-queries inventory.
    if (mSkuPrices == null && !mPendingStart) {
      // Create the helper, passing it our context and the public key to verify signatures with
      mHelper = new IabHelper(context, KEY);

      mPendingStart = true;
      mStartSuccess = false;
      // Start setup. This is asynchronous and the specified listener
      // will be called once setup completes.
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
          mPendingStart = false;
          // Created whatever the result, so start no longer treats setup as missing unless the
          // helper reports it undone.
          mSkuPrices = new HashMap<String, String>();
          if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.e(TAG, "Problem setting up In-app Billing: " + result);
          } else {
            mStartSuccess = true;
            checkInventory();
          }
        }
      });

    } else if (!mPendingStart) {
      checkInventory();
    }
  }

  private boolean isStart() {
    return mStartSuccess;
  }

  /**
   * Shows fromPremiumToFree once, guarded by the same extend-notice flag that checkExpire and
   * consuming use.
   */
  private void showPremiumToFree() {
    boolean showed = PreferenceUtils.getBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED");
    if (!showed) {
      if (mListener != null) {
        for (int i = 0; i < mListener.size(); i++) {
          mListener.get(i).fromPremiumToFree();
        }
      }
      PreferenceUtils.setBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED", true);
    }
  }

  private void showRenew(boolean isExpired) {
    if (mListener != null) {
      for (int i = 0; i < mListener.size(); i++) {
        mListener.get(i).needRenew(isExpired);
      }
    }
  }

  /**
   * A pending purchase takes priority and is resent. Otherwise any current plan other than FREE
   * and PREMIUM_FREE is checked against its due date, PREMIUM_FREE is never checked, and a FREE
   * plan after PREMIUM_FREE gets the downgrade notice while one after another plan is treated as
   * expired. QueryPlanTask runs in every case.
   */
  private void checkPlanStatus() {
    PurchaseData data = DatabaseUtils.getPendingPurchase(getContext());
    if (data != null) {
      if (mTask == null) {
        mTask = new FinishPurchaseTask(getContext(), this);
        mTask.execute(data.sku, data.token);
      }
    } else {
      // first is the due time in milliseconds; second holds the current and previous plan type
      // names.
      Pair<Long, Pair<String, String>> planData = DatabaseUtils.getCurrentPlanData(getContext());
      PlanType currentType = PlanType.getEnum(planData.second.first);
      PlanType previousType = PlanType.getEnum(planData.second.second);
      long current = System.currentTimeMillis();
      if (currentType != PlanType.FREE) {
        if (currentType != PlanType.PREMIUM_FREE) {
          checkExpire(planData.first, current, false);
        }
      } else if (previousType == PlanType.PREMIUM_FREE) {
        showPremiumToFree();
      } else if (previousType != PlanType.FREE) {
        checkExpire(planData.first, current, true);
      }
    }
    new QueryPlanTask(getContext()).execute();
  }

  /**
   * Past due or alreadyExpire gives the expired notice; otherwise a due date under
   * WARNING_DURATION away gives the renew notice, e.g. 3 days ahead is 259,200,000 < 604,800,000.
   * Each notice shows once until its flag is reset; the formatted dates only feed the log.
   */
  private void checkExpire(long due, long current, boolean alreadyExpire) {
    String strDue = StringUtils.formatTime(Long.toString(due), "yyyy/MM/dd");
    String strCurrent = StringUtils.formatTime(Long.toString(current), "yyyy/MM/dd");
    Log.d(TAG, "due:" + strDue + " current:" + strCurrent);
    if (due < current || alreadyExpire) {
      Log.d(TAG, "show renew for already expired");
      boolean showed = PreferenceUtils.getBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXPIRED_PURCHASE_SHOWED");
      if (!showed) {
        showRenew(true);
        PreferenceUtils.setBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXPIRED_PURCHASE_SHOWED", true);
      }
    } else if ((due - current) < WARNING_DURATION) {
      Log.d(TAG, "show renew for almost expired");
      boolean showed = PreferenceUtils.getBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED");
      if (!showed) {
        showRenew(false);
        PreferenceUtils.setBooleanSharePreference(getContext(), "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED", true);
      }
    }
  }

  // Queries prices and owned purchases for all plan SKUs
  private void checkInventory() {
    // Repeated calls are dropped while a query is pending; true asks for item details so the four
    // SKUs get prices.
    if (!mCheckingInventory) {
      mCheckingInventory = true;
      List<String> additionalSkuList = new ArrayList<String>();
      additionalSkuList.add(SKU_BASIC_ONE_MONTH);
      additionalSkuList.add(SKU_BASIC_SIX_MONTH);
      additionalSkuList.add(SKU_PRO_ONE_MONTH);
      additionalSkuList.add(SKU_PRO_SIX_MONTH);
      mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
    }
  }

  /**
   * At zero references the helper is disposed if setup succeeded and the map is cleared, so the
   * next start builds a new helper.
   */
  public void end() {
    mReferenceCount--;
    Log.d(TAG, "de-attach");
    if (mReferenceCount == 0) {
      Log.d(TAG, "end");
      if (mHelper != null && mStartSuccess) {
        mHelper.dispose();
      }
      mHelper = null;
      mSkuPrices = null;
    }
  }

  /**
   * A null purchase cannot be consumed, so listeners get a failed onPurchaseDone for that SKU.
   */
  private void consumeProduct(String sku, Purchase purchase) {
    if (purchase != null) {
      mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    } else if (mListener != null) {
      for (int i = 0; i < mListener.size(); i++) {
        mListener.get(i).onPurchaseDone(false, sku);
      }
    }
  }

  /**
   * Strips the currency text matched as in getPriceCurrency, then commas, and parses: "$1.99"
   * gives sign "$", remainder "1.99", result 1.99. Text that fails to parse is logged and yields
   * 0.
   */
  public static double getPriceWithoutCurrency(String priceWithCurrency) {
    String currencySign = priceWithCurrency.replaceAll("[0-9.:\\s]", "");
    String price = priceWithCurrency.substring(priceWithCurrency.indexOf(currencySign) + currencySign.length()).replaceAll(",", "");

    double priceInDouble = 0;
    try {
      priceInDouble = Double.parseDouble(price);
    } catch (NumberFormatException e) {
      Log.e("PriceUtil", "parse price error");
    }

    return priceInDouble;
  }

  public String getCurrentCurrency() {
    return mCurrency;
  }

  private String getPriceCurrency(String priceWithCurrency) {
    return priceWithCurrency.replaceAll("[0-9.:\\s]", "");
  }

  /**
   * Callbacks fired by the billing flow above; requireContext supplies a context when the
   * singleton has none.
   */
  public interface IabListener {
    void onPurchaseDone(boolean result, String sku);

    void getPriceDone();

    void fromPremiumToFree();

    void needRenew(boolean isExpired);

    Context requireContext();
  }

  public void addListener(IabListener listener) {
    mListener.add(listener);
  }

  public void removeListener(IabListener listener) {
    mListener.remove(listener);
  }

  /**
   * Forwards an activity result to the billing helper.
   * @return whether the result was handled
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns false once end has dropped the helper, leaving the result to the caller.
    return (mHelper == null) ? false: mHelper.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * A fresh UUID is sent as the payload; the outcome reaches mPurchaseFinishedListener after
   * handleActivityResult forwards the activity result. start must have created the helper.
   */
  public void purchase(Activity activity, String sku, int response) {
    String purchaseUUID = StringUtils.genUUID();
    mHelper.launchPurchaseFlow(activity, sku, response, mPurchaseFinishedListener, purchaseUUID);
  }

  /**
   * Asks listeners in order only while the stored context is null, and keeps the first non-null
   * one for later calls.
   */
  private Context getContext() {
    if (mListener != null) {
      for (int i = 0; i < mListener.size() && mContext == null; i++) {
        mContext =  mListener.get(i).requireContext();
      }
    }
    return mContext;
  }
}
