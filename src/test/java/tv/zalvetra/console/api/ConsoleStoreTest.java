/*
 * Robolectric tests of OuyaFacade against an in-process IapService, registered as the service
 * bound for the store component. The store holds a small catalogue and uses the class-wide key
 * pair to encrypt its replies; init hands the public key to the facade. The tests cover binding
 * the store and holding requests made before it connects, product lists, gamer info, purchases and
 * receipts, test mode, and replies that fail checking with code 3004.
 */
package tv.zalvetra.console.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zalvetra.console.api.StoreListener.idle;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.internal.IIapService;
import tv.zalvetra.console.internal.ListenerCallback;
import tv.zalvetra.console.service.iap.IapService;

@RunWith(RobolectricTestRunner.class)
public class ConsoleStoreTest {
    /**
     * bind() registers a service under this component name, so the component the facade binds must
     * match it for the test service to be reached.
     */
    private static final ComponentName STORE =
            new ComponentName("tv.zalvetra", "tv.zalvetra.console.service.iap.IapService");
    private static final String NOT_SIGNED_IN = "failure " + IapService.NOT_SIGNED_IN;
    /**
     * Generated once and reused by every test in the class. Replies are encrypted with the private
     * key, and init passes the public key as the developer key.
     */
    private static KeyPair keys;

    private Activity activity;
    private IapService store;
    private OuyaFacade facade;

    @Before
    public void setUp() throws Exception {
        // OuyaFacade is a process-wide singleton whose static the tests of this class share:
        // freshFacade() clears its "instance" field by reflection, so each test starts on a new one.
        facade = StoreListener.freshFacade();
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = new IapService(keys.getPrivate());
        // Types are given in mixed case; the product list test expects them as the Product.Type
        // constants ENTITLEMENT and CONSUMABLE.
        store.addProduct("sword", "Sword", 199, 1.99, "USD", "entitlement");
        store.addProduct("potion", "Potion", 50, 0.5, "USD", "Consumable");
        store.addProduct("pass", "Season pass", 999, 9.99, "USD", "subscription");
    }

    @Test
    public void initBindsTheStoreAndRunsQueuedRequestsOnceConnected() {
        List<String> answers = new ArrayList<String>();
        bind(store);
        // Right after init, isInitialized is already true, but no answer arrives until idle()
        // runs.
        init();
        facade.requestProductList(activity, new String[] {"sword"}, new StoreListener<List<Product>>(answers));
        facade.requestGamerUuid(activity, new StoreListener<String>(answers));
        assertTrue(facade.isInitialized());
        assertTrue(answers.isEmpty());
        idle();
        // The product list succeeds, while the UUID request fails because no gamer has been set on
        // the store.
        assertEquals(Arrays.asList("success", NOT_SIGNED_IN), answers);
    }

    @Test
    public void initFailsWhenTheStoreCannotBeBound() {
        // Making the component unbindable causes the bind to fail, so init leaves the facade
        // uninitialised.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(STORE);
        init();
        assertFalse(facade.isInitialized());
    }

    @Test
    public void productListHoldsTheCatalogueProductsAskedFor() {
        connect(store);
        StoreListener<List<Product>> products = new StoreListener<List<Product>>();
        // "shield" is not in the catalogue and is dropped. The asserted order, potion before
        // sword, follows the request and not the order the catalogue was filled in.
        facade.requestProductList(activity, new String[] {"potion", "shield", "sword"}, products);
        // Once connect() has run, results are asserted without calling idle().
        assertEquals(2, products.result.size());
        Product potion = products.result.get(0);
        Product sword = products.result.get(1);
        assertEquals("potion", potion.getIdentifier());
        assertEquals("Potion", potion.getName());
        assertEquals(50, potion.getPriceInCents());
        assertEquals(Product.Type.CONSUMABLE, potion.getType());
        assertEquals("Sword", sword.getName());
        assertEquals(1.99, sword.getLocalPrice(), 0);
        assertEquals("USD", sword.getCurrencyCode());
        assertEquals(Product.Type.ENTITLEMENT, sword.getType());
    }

    @Test
    public void gamerInfoAndUuidNeedSomeoneSignedIn() {
        connect(store);
        List<String> answers = new ArrayList<String>();
        facade.requestGamerInfo(activity, new StoreListener<GamerInfo>(answers));
        facade.requestGamerUuid(activity, new StoreListener<String>(answers));
        assertEquals(Arrays.asList(NOT_SIGNED_IN, NOT_SIGNED_IN), answers);

        store.setGamer("g-1", "ada");
        StoreListener<GamerInfo> info = new StoreListener<GamerInfo>();
        StoreListener<String> uuid = new StoreListener<String>();
        facade.requestGamerInfo(activity, info);
        facade.requestGamerUuid(activity, uuid);
        assertEquals("g-1", info.result.getUuid());
        assertEquals("ada", info.result.getUsername());
        assertEquals("g-1", uuid.result);
    }

    @Test
    public void purchaseIsSealedAndSucceedsOnlyWhenPaid() {
        store.setGamer("g-1", "ada");
        connect(store);
        StoreListener<PurchaseResult> unpaid = new StoreListener<PurchaseResult>();
        facade.requestPurchase(activity, new Purchasable("sword"), unpaid);
        // The gamer is signed in but sword is not marked paid, so the purchase fails with
        // NOT_PAID.
        assertEquals(Arrays.asList("failure " + IapService.NOT_PAID), unpaid.answers);

        store.setPaid("sword");
        Purchasable purchasable = new Purchasable("sword");
        String orderId = purchasable.getOrderId();
        StoreListener<PurchaseResult> paid = new StoreListener<PurchaseResult>();
        facade.requestPurchase(activity, purchasable, paid);
        assertEquals(orderId, paid.result.getOrderId());
        assertEquals("sword", paid.result.getProductId());
        // The paid result echoes the purchasable's order id, and its result code is 0.
        assertEquals(0, paid.result.getResultCode());
    }

    @Test
    public void receiptsListThePaidPurchases() {
        store.setGamer("g-1", "ada");
        store.setPaid("potion");
        connect(store);
        Purchasable purchasable = new Purchasable("potion");
        String orderId = purchasable.getOrderId();
        facade.requestPurchase(activity, purchasable, new StoreListener<PurchaseResult>());
        // Sword is not paid, so only the potion purchase appears as a receipt. Its uuid is the
        // order id, and its gamer is the signed-in "ada".
        facade.requestPurchase(activity, new Purchasable("sword"), new StoreListener<PurchaseResult>());
        StoreListener<Collection<Receipt>> receipts = new StoreListener<Collection<Receipt>>();
        facade.requestReceipts(activity, receipts);
        assertEquals(1, receipts.result.size());
        Receipt receipt = receipts.result.iterator().next();
        assertEquals("potion", receipt.getIdentifier());
        assertEquals(orderId, receipt.getUuid());
        assertEquals(50, receipt.getPriceInCents());
        assertEquals("ada", receipt.getGamer());
        assertEquals("USD", receipt.getCurrency());
    }

    @Test
    public void requestsBeforeInitAreHeldUntilTheStoreIsReady() {
        List<String> answers = new ArrayList<String>();
        bind(store);
        facade.requestProductList(activity, new String[] {"sword"}, new StoreListener<List<Product>>(answers));
        facade.requestGamerUuid(activity, new StoreListener<String>(answers));
        // These requests are made before init; even after idle() they stay unanswered, and they
        // only answer, in request order, once init has run.
        idle();
        assertFalse(facade.isInitialized());
        assertTrue(answers.isEmpty());
        init();
        idle();
        assertEquals(Arrays.asList("success", NOT_SIGNED_IN), answers);
    }

    @Test
    public void setTestModeReachesTheStoreBeforeOrAfterInit() throws Exception {
        // Test mode set before the store connects is applied once it connects. Test mode set
        // afterwards reaches the store at once.
        facade.setTestMode();
        connect(store);
        assertTrue(store.isTestMode());

        // Calling setUp again replaces the facade and the store, so the second half starts with
        // test mode off.
        setUp(); // a fresh facade and store: this time test mode is set once the store is up
        connect(store);
        assertFalse(store.isTestMode());
        facade.setTestMode();
        assertTrue(store.isTestMode());
    }

    @Test
    public void receiptsComeNewestFirst() {
        connect(new IapService(keys.getPrivate()) {
            @Override
            public void requestReceipts(String appId, ListenerCallback listener) throws RemoteException {
                // The receipts are supplied with purchase years 2021, 2019 and 2023. The expected
                // order c, b, a is therefore newest purchaseDate first, not the supplied order.
                listener.onSuccess(seal("{\"purchases\":[" + receipt("b", 2021) + "," + receipt("a", 2019) + ","
                        + receipt("c", 2023) + "]}", keys.getPrivate()));
            }
        });
        StoreListener<Collection<Receipt>> receipts = new StoreListener<Collection<Receipt>>();
        facade.requestReceipts(activity, receipts);
        List<String> ids = new ArrayList<String>();
        for (Receipt receipt : receipts.result) {
            ids.add(receipt.getIdentifier());
        }
        assertEquals(Arrays.asList("c", "b", "a"), ids);
    }

    @Test
    public void aReplyForAnotherOrderOrAnUndecryptableReplyIsFailure3004() throws Exception {
        final KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        connect(new IapService(keys.getPrivate()) {
            @Override
            public void purchase(String appId, Purchasable purchasable, ListenerCallback listener)
                    throws RemoteException {
                // The reply names an order other than the purchasable's, so the purchase fails
                // with 3004.
                listener.onSuccess(seal("{\"uuid\":\"another-order\"}", keys.getPrivate()));
            }

            @Override
            public void requestReceipts(String appId, ListenerCallback listener) throws RemoteException {
                // Encrypted with an unrelated private key, this reply cannot be checked with the
                // developer public key, which also gives 3004.
                listener.onSuccess(seal("{\"purchases\":[]}", otherKeys.getPrivate()));
            }
        });
        List<String> answers = new ArrayList<String>();
        facade.requestPurchase(activity, new Purchasable("sword"), new StoreListener<PurchaseResult>(answers));
        facade.requestReceipts(activity, new StoreListener<Collection<Receipt>>(answers));
        assertEquals(Arrays.asList("failure 3004", "failure 3004"), answers);
    }

    private void bind(IIapService.Stub service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(STORE, service);
    }

    private void init() {
        Bundle developerInfo = new Bundle();
        developerInfo.putString("tv.zalvetra.developer_id", "dev-1");
        developerInfo.putByteArray("tv.zalvetra.developer_public_key", keys.getPublic().getEncoded());
        facade.init(activity, developerInfo);
    }

    /**
     * Binds, initialises and then runs idle() so that the store is connected before the test makes
     * its requests.
     */
    private void connect(IIapService.Stub service) {
        bind(service);
        init();
        idle();
    }

    /**
     * Wraps any encryption error in an AssertionError so that the test fails instead of needing
     * checked exceptions.
     */
    private static String seal(String json, Key key) {
        try {
            return new OuyaEncryptionHelper().encrypt(json, key).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The year sets only purchaseDate, and the uuid repeats the id; all other fields are the same
     * for every receipt.
     */
    private static String receipt(String id, int year) {
        return "{\"identifier\":\"" + id + "\",\"priceInCents\":100,\"purchaseDate\":\"" + year
                + "-01-01T00:00:00Z\",\"generatedDate\":\"2024-01-01T00:00:00Z\",\"gamer\":\"ada\",\"uuid\":\""
                + id + "\",\"localPrice\":1.0,\"currency\":\"USD\"}";
    }
}
