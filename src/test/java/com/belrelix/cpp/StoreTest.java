/*
 * Runs the in-app purchase path against a billing service registered as Play's. installPlay makes
 * the bind Intent resolve and bind to the play object, and every test calls it before launch.
 * Product info, purchases and errors reach the game as native calls that arrive later, so tests
 * wait for them with awaitCall. Ownership is read back through isProductPurchased.
 */
package com.belrelix.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayBillingStandIn;
import com.belrelix.GameTest;
import com.belrelix.shadows.NativeCalls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoreTest extends GameTest {
    private static final String SKU = "zoo_fullgame";

    private PlayBillingStandIn play;

    /** Puts Play's billing service on the device, with the game's product in its catalogue. */
    private void installPlay() throws Exception {
        // Called before launch in every test, so the service is in place when the activity starts.
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        play = new PlayBillingStandIn(app);
        // The price is in micros: 1990000 is 1.99, which the game receives as $1.99 and as 1.99.
        play.addProduct(SKU, "Full game", "All the animals", 1990000, "$");
        // Binding this Intent returns the play object as the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    @Test
    public void withoutPlayNothingCanBeBought() {
        launch();
        // With no billing service, a purchase request sends nothing to the game and nothing
        // becomes owned.
        assertFalse(AppActivity.canPurchase());
        AppActivity.purchaseProduct(SKU);
        idle();
        assertTrue(NativeCalls.calls().isEmpty());
        assertFalse(AppActivity.isProductPurchased(SKU));
    }

    @Test
    public void productInfoReachesTheGame() throws Exception {
        installPlay();
        launch();
        assertTrue(AppActivity.canPurchase());
        AppActivity.requestProductInfo(SKU);
        assertTrue(awaitCall("callInfo"));
        // Product info arrives as one call: type, title, description, formatted price and plain
        // price, followed by the product id.
        assertEquals("callInfo([inapp, Full game, All the animals, $1.99, 1.99], zoo_fullgame)", NativeCalls.calls().get(0));
        assertFalse(AppActivity.isProductPurchased(SKU));
    }

    @Test
    public void anUnpaidBuyEndsInError() throws Exception {
        installPlay();
        launch();
        AppActivity.purchaseProduct(SKU);
        Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.vending.billing.PURCHASE", checkout.getAction());
        // the user leaves Play's checkout without paying
        activity.onActivityResult(AppActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(awaitCall("callError(zoo_fullgame)"));
        assertFalse(AppActivity.isProductPurchased(SKU));
    }

    @Test
    public void anOwnedProductIsBought() throws Exception {
        installPlay();
        // An already owned product is reported as bought without any checkout result being given.
        play.markOwned(SKU);
        launch();
        AppActivity.purchaseProduct(SKU);
        assertTrue(awaitCall("callSuccess(zoo_fullgame)"));
        assertTrue(AppActivity.isProductPurchased(SKU));
    }

    @Test
    public void anUnsignedPurchaseIsRefused() throws Exception {
        installPlay();
        play.markOwned(SKU);
        launch();
        // With the purchase record from start-up cleared, the info request sends no callInfo
        // within 5 s and the product reads as not bought.
        AppActivity.isPurchased.clear();
        AppActivity.requestProductInfo(SKU);
        assertFalse(awaitCall("callInfo"));
        assertFalse(AppActivity.isProductPurchased(SKU));
    }
}
