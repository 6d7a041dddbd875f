/*
 * Robolectric tests of OuyaFacade when it is initialised with Alibaba app settings. The tests
 * drive and inspect AliTvSdk's static state: they set the account and paid flags beforehand, then
 * read the recorded app id, secret and pay calls afterwards. They cover init and its error code,
 * gamer info and UUID, purchases paid on the client or through a notification URL, empty product
 * and receipt lists, and the order in which queued requests answer.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.os.Bundle;

import com.de.aligame.api.AliTvSdk;
import com.de.aligame.tv.models.BaodianUserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static tv.zalvetra.console.api.StoreListener.idle;
import static tv.zalvetra.console.api.StoreListener.logged;

@RunWith(RobolectricTestRunner.class)
public class AliStoreTest {
    /**
     * A price of 115 cents and the name "Sword" are what appear in the recorded pay calls, such as
     * "pay Sword 115".
     */
    private static final Product SWORD = new Product("sword", "Sword", 115, 1.15, "USD", 1.15, 0,
            "A sword", null, Product.Type.ENTITLEMENT);

    private OuyaFacade facade;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // AliTvSdk state is static, so it is reset before each test together with the facade to
        // keep one test's account, paid flags and calls from leaking into the next.
        AliTvSdk.reset();
        facade = StoreListener.freshFacade();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A null secret or URL is stored as a null entry. A null notification URL selects the client
     * pay path, while a URL selects payFromServer.
     */
    private void init(String secret, String notificationUrl) {
        Bundle info = new Bundle();
        info.putString("tv.zalvetra.alibaba_app_id", "app-7");
        info.putString("tv.zalvetra.alibaba_app_secret", secret);
        info.putString("tv.zalvetra.alibaba_notification_url", notificationUrl);
        facade.init(activity, info);
        idle();
    }

    @Test
    public void initPassesAppIdAndSecretAndReportsSdkErrorsAs101001() throws Exception {
        init("secret-7", null);
        assertEquals("app-7 secret-7", AliTvSdk.getAppId() + " " + AliTvSdk.getAppSecret());
        assertTrue(facade.isInitialized());

        // A second facade is initialised without a secret: init fails, and the error is logged
        // with code 101001.
        facade = StoreListener.freshFacade();
        init(null, null);
        assertFalse(facade.isInitialized());
        assertTrue(logged("OuyaFacade", "(101001): No app secret"));
    }

    @Test
    public void gamerInfoAndUuidComeFromTheSignedInUser() {
        init("secret-7", null);
        AliTvSdk.setAccount(new BaodianUserInfo("u-42", "Mia", true));
        StoreListener<GamerInfo> info = new StoreListener<GamerInfo>();
        StoreListener<String> uuid = new StoreListener<String>();
        facade.requestGamerInfo(activity, info);
        facade.requestGamerUuid(activity, uuid);
        idle();
        assertEquals("u-42 Mia", info.result.getUuid() + " " + info.result.getUsername());
        assertEquals("u-42", uuid.result);
    }

    @Test
    public void purchasePaysOnTheClientWithoutNotificationUrl() {
        init("secret-7", null);
        // Paid state is keyed by product name, the same "Sword" that goes into the pay call.
        AliTvSdk.setPaid("Sword", true);
        Purchasable purchasable = SWORD.createPurchasable();
        StoreListener<PurchaseResult> listener = new StoreListener<PurchaseResult>();
        facade.requestPurchase(activity, purchasable, listener);
        idle();
        assertEquals("pay Sword 115", AliTvSdk.getLastPayCall());
        // The purchase result carries the purchasable's own order id and the product identifier,
        // and a purchase metric is logged with result=success.
        assertEquals("[success]", listener.answers.toString());
        assertEquals(purchasable.getOrderId() + " sword",
                listener.result.getOrderId() + " " + listener.result.getProductId());
        assertTrue(logged("OuyaMetrics", "odk_purchase_result", "result=success", "product_name=sword"));
    }

    @Test
    public void productListAndReceiptsAreEmpty() {
        init("secret-7", null);
        StoreListener<List<Product>> products = new StoreListener<List<Product>>();
        StoreListener<Collection<Receipt>> receipts = new StoreListener<Collection<Receipt>>();
        facade.requestProductList(activity, new String[] {"sword"}, products);
        facade.requestReceipts(activity, receipts);
        idle();
        assertEquals(0, products.result.size());
        assertEquals(0, receipts.result.size());
    }

    @Test
    public void gamerInfoFailsWhenSignedOutOrUnavailable() {
        init("secret-7", null);
        // No account has been set here, so gamer info fails with 2001. An account created with
        // false as its last argument makes the UUID request fail with 100.
        StoreListener<GamerInfo> signedOut = new StoreListener<GamerInfo>();
        facade.requestGamerInfo(activity, signedOut);
        idle();
        AliTvSdk.setAccount(new BaodianUserInfo("u-42", "Mia", false));
        StoreListener<String> unavailable = new StoreListener<String>();
        facade.requestGamerUuid(activity, unavailable);
        idle();
        assertEquals("[failure 2001]", signedOut.answers.toString());
        assertEquals("[failure 100]", unavailable.answers.toString());
    }

    @Test
    public void purchaseWithNotificationUrlPaysFromServerUnpaidFailsAndCancelCancels() {
        init("secret-7", "https://game.test/paid");
        Purchasable purchasable = SWORD.createPurchasable();
        StoreListener<PurchaseResult> unpaid = new StoreListener<PurchaseResult>();
        facade.requestPurchase(activity, purchasable, unpaid);
        idle();
        // With a notification URL, the pay call also carries the order id and the URL. Nothing was
        // marked paid, so the purchase fails with 100, and the failure message equals the last
        // play code.
        assertEquals("payFromServer Sword 115 " + purchasable.getOrderId() + " https://game.test/paid",
                AliTvSdk.getLastPayCall());
        assertEquals("[failure 100]", unpaid.answers.toString());
        assertEquals(AliTvSdk.getLastPlayCode(), unpaid.message);
        assertTrue(logged("OuyaMetrics", "odk_purchase_result", "result=failure"));

        // Marking the product explicitly unpaid makes the purchase answer as cancelled, not as
        // failed.
        AliTvSdk.setPaid("Sword", false);
        StoreListener<PurchaseResult> cancelled = new StoreListener<PurchaseResult>();
        facade.requestPurchase(activity, SWORD.createPurchasable(), cancelled);
        idle();
        assertEquals("[cancel]", cancelled.answers.toString());
    }

    @Test
    public void purchasableNotMadeByProductIsRefused() {
        init("secret-7", null);
        // A Purchasable built directly, not through Product.createPurchasable, is refused at once
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> facade.requestPurchase(activity,
                new Purchasable("sword"), new StoreListener<PurchaseResult>()));
    }

    @Test
    public void nextRequestStartsOnlyWhenTheLastHasFinished() {
        init("secret-7", null);
        List<String> answers = new ArrayList<String>();
        // Both requests are issued before idle(). The answers arrive in request order: the unpaid
        // purchase answers 100 before gamer info answers 2001, since nobody is signed in.
        facade.requestPurchase(activity, SWORD.createPurchasable(), new StoreListener<PurchaseResult>(answers));
        facade.requestGamerInfo(activity, new StoreListener<GamerInfo>(answers));
        idle();
        assertEquals("[failure 100, failure 2001]", answers.toString());
    }
}
