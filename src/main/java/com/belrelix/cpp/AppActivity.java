/*
 * Main game activity that adds in-app billing and analytics session tracking to the Cocos2dx
 * activity and passes lifecycle and result events to a Cocos2dxActivityExt helper. onCreate starts
 * the billing helper asynchronously. Static methods then let game code check availability, look up
 * cached purchases, query product details and launch purchases through the most recently created
 * instance. Results come back through two listener fields, which update the static isPurchased map
 * and report to native code via callInfo, callSuccess and callError, mostly posted to the GL
 * thread. SKU_PREMIUM is shared state: each static entry overwrites it, and the purchase launch
 * and its callback read whichever SKU was set last.
 */
package com.belrelix.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belrelix.cocos2dx.Cocos2dxActivityExt;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.belrelix.store.IabHelper;
import com.belrelix.store.IabResult;
import com.belrelix.store.Inventory;
import com.belrelix.store.Purchase;
import com.belrelix.store.SkuDetails;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Request code given to launchPurchaseFlow; the billing helper sees it again when
     * onActivityResult offers it the result.
     */
    static final int RC_REQUEST = 10001;
    static String SKU_PREMIUM = "zoo_fullgame";
    static final String TAG = "AppActivity";

    /**
     * Null until onCreate and set back to null if setup fails. Every billing path checks it before
     * use.
     */
    IabHelper helper_ = null;
    final Cocos2dxActivityExt ext = new Cocos2dxActivityExt();

    /**
     * Static so the static entry points can reach the activity; assigned in onCreate and never
     * cleared here.
     */
    static AppActivity instance = null;
    /**
     * Purchase state per SKU, filled by inventory queries and by purchase callbacks. SKUs that
     * were never queried have no entry.
     */
    static Map<String, Boolean> isPurchased = new HashMap<>();
    /**
     * Rebuilt for each SKU in the inventory callback; fdet captures each array so that every
     * posted Runnable sends its own details.
     */
    String[] det;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ext.create(this);

        // initialize the SDK before executing any other operations
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        instance = this;
        Log.d(TAG, "Creating IAB helper.");
        helper_ = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        helper_.enableDebugLogging(false);
        Log.d(TAG, "Starting setup.");
        helper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    // Dropping the helper makes canPurchase return false and turns later billing
                    // calls into no-ops.
                    helper_ = null;
                    return;
                }

                if(null == helper_){
                    return;
                }
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // The analytics session opens on resume and closes on pause, and an upload is requested at
        // both points.
        Localytics.openSession();
        Localytics.upload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Localytics.closeSession();
        Localytics.upload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results go to the billing helper first. The superclass and ext see a result only when
        // there is no helper or the helper does not handle it, so purchase results never reach
        // them.
        if (helper_ == null) {
            super.onActivityResult(requestCode, resultCode, data);
            ext.onActivityResult(requestCode, resultCode, data);
        }
        else if (!helper_.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            ext.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ext.onDestroy();
    }

    /**
     * super is not called, so back presses are handled only by ext.
     */
    @Override
    public void onBackPressed() {
        ext.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is reapplied each time the window regains focus.
        if (hasFocus) {
            ext.showFullScreen();
        }
    }

    void complain(String message) {
        Log.e(TAG, "**** AppActivity Error: " + message);
    }

    /**
     * True only when an instance exists and helper_ is non-null. It does not wait for setup to
     * finish, because helper_ is set as soon as onCreate creates it.
     */
    public static boolean canPurchase()
    {
        boolean result = false;
        if(null != instance){
            Log.d(TAG, "canPurchase ");
            if (instance.helper_ == null){
                return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * Reads only the cached map, with no query. A SKU that is absent, because it was never queried
     * or bought, gives false. The call also overwrites SKU_PREMIUM.
     */
    public static boolean isProductPurchased(String sku)
    {
        boolean result = false;
        if(null != instance){
            SKU_PREMIUM = sku;
            if(isPurchased.get(SKU_PREMIUM) != null)
            {
                result = isPurchased.get(SKU_PREMIUM);
            }
        }
        return result;
    }

    public static void purchaseProduct(String sku){
        if(null != instance){
            Log.d(TAG, "purchaseProduct " +sku);
            SKU_PREMIUM = sku;
            instance.purchasePro(sku);
        }
    }

    public static void requestProductInfo(String sku){
        Log.d(TAG, "requestProductInfo " +sku);
        SKU_PREMIUM = sku;
        instance.requestPro(sku);
    }

    /**
     * Builds a one-SKU list and queries inventory with details on the UI thread; the answer
     * arrives in mGotInventoryListener.
     */
    public void requestPro(final String id){
        final Runnable queryRun = new Runnable() {
            @Override
            public void run() {
                List<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add(id);
                helper_.flagEndAsync();
                helper_.queryInventoryAsync(true, additionalSkuList,
                        mGotInventoryListener);
            }
        };

        if(null != helper_){
            runOnUiThread(queryRun);
        }
    }

    /**
     * The launch uses SKU_PREMIUM rather than id; purchaseProduct sets both to the same value just
     * before calling this.
     */
    public void purchasePro(final String id){
        if(null == helper_){
            return;
        }
        final Runnable purchaseRun = new Runnable() {
            @Override
            public void run() {
                helper_.launchPurchaseFlow(AppActivity.this, SKU_PREMIUM, RC_REQUEST,
                        mPurchaseFinishedListener, "");
            }
        };

        // Posted to the GL thread, while requestPro posts its query to the UI thread.
        runOnGLThread(purchaseRun);
    }

    /**
     * Implemented in native code. callInfo receives type, title, description, price and price
     * without currency in that order, or an empty array when the SKU has no details.
     */
    native void callInfo(String[] info, String id);
    native void callSuccess(String id);
    native void callError(String id);

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (helper_ == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            // Every SKU the inventory knows gets a callInfo and an isPurchased entry. Only
            // purchase state 0 counts as owned, and a SKU with no purchase is stored as false.
            for(final String inapp:inventory.getAllSkus())
            {
                Purchase p = inventory.getPurchase(inapp);
                if(inventory.hasDetails(inapp)) {
                    final SkuDetails sd = inventory.getSkuDetails(inapp);
                    det = new String[5];
                    det[0] = sd.getType();
                    det[1] = sd.getTitle();
                    det[2] = sd.getDescription();
                    det[3] = sd.getPrice();
                    det[4] = sd.getPriceWithoutCurr();
                    final String fdet[] = det;
                    Log.d(TAG, "has details, inapp"+inapp + ", price:"+sd.getPrice());
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            AppActivity.this.callInfo(fdet, inapp);
                        }
                    });
                }else{
                    // This branch calls callInfo directly on the listener's thread instead of
                    // posting it to the GL thread.
                    callInfo(new String[0], inapp);
                }
                isPurchased.put(inapp, (p!=null && p.getPurchaseState() == 0));
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            if (helper_ == null) return;

            // 7: item already owned
            if(result.getResponse() == 7)
            {
                // Already owned is treated as success for the SKU of the last request, since this
                // branch does not read the purchase object.
                isPurchased.put(SKU_PREMIUM, true);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        AppActivity.this.callSuccess(SKU_PREMIUM);
                    }
                });
            } else if (result.isFailure()) {
                complain("Error purchasing: " + result);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        AppActivity.this.callError(SKU_PREMIUM);
                    }
                });
            }
            else if (purchase.getSku().equals(SKU_PREMIUM)) {
                isPurchased.put(purchase.getSku(), true);
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        AppActivity.this.callSuccess(purchase.getSku());
                    }
                });
            }
        }
    };
}
