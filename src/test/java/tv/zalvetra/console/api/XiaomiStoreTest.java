/*
 * Drives OuyaFacade in its Xiaomi mode under Robolectric. Each test resets MiCommplatform, takes a
 * fresh facade singleton and a real activity, then scripts login, catalogue, purchases and pay
 * results on MiCommplatform. It fires requests and runs the main looper with idle() so the answers
 * reach StoreListener. Answers are checked as the strings StoreListener records, so "failure -7"
 * means onFailure with code -7.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static tv.zalvetra.console.api.StoreListener.idle;
import static tv.zalvetra.console.api.StoreListener.logged;

@RunWith(RobolectricTestRunner.class)
public class XiaomiStoreTest {
    private OuyaFacade facade;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // MiCommplatform keeps its scripted state in statics, so it is reset before the facade is
        // rebuilt; otherwise a login or pay result from an earlier test would carry over.
        MiCommplatform.reset();
        facade = StoreListener.freshFacade();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The Xiaomi app id and key in the init bundle select this store; a purchase of an id left out
     * of the product list fails with -1 (see purchaseResultCodes).
     */
    private void init(String... productIds) {
        Bundle info = new Bundle();
        info.putString("tv.zalvetra.xiaomi_app_id", "mi-7");
        info.putString("tv.zalvetra.xiaomi_app_key", "key-7");
        info.putStringArray("tv.zalvetra.product_id_list", productIds);
        facade.init(activity, info);
    }

    private void initAndLogIn() {
        // Login code 0 with uid 42 and name "Mia" is the success the later asserts rely on: 42
        // becomes the gamer uuid and the receipt's gamer.
        init("sword-1", "gold");
        MiCommplatform.setLogin(0, new MiAccountInfo(42, "Mia"));
    }

    /**
     * The price stays a string so a test can make it unparsable.
     */
    private static JSONObject product(String code, String price, String type) throws JSONException {
        return new JSONObject().put("productCode", code).put("name", "Name " + code).put("price", price)
                .put("type", type).put("description", "About " + code).put("currencyCode", "CNY");
    }

    /**
     * Returns what onSuccess delivered, or null if the request failed.
     */
    private List<Product> products(String... ids) {
        StoreListener<List<Product>> listener = new StoreListener<List<Product>>();
        facade.requestProductList(activity, ids, listener);
        idle();
        return listener.result;
    }

    @Test
    public void initMapsProductIdsToCodesAndLogsMetric() throws Exception {
        // Codes are derived from ids as the catalogue below expects: prefix "O", and dash, space
        // and "!" become "."; the result is cut to 40 characters, so longId becomes
        // "Oa.long.product.id.that.runs.past.forty.".
        String longId = "a-long-product-id-that-runs-past-forty-characters";
        init("sword-1", "gold coins!", longId);
        assertTrue(logged("OuyaMetrics", "odk_xiaomi_mode", "xiaomi_app_id=mi-7"));
        MiCommplatform.setLogin(0, new MiAccountInfo(42, "Mia"));
        MiCommplatform.setCatalogue(new JSONArray().put(product("Osword.1", "1", ""))
                .put(product("Ogold.coins.", "1", "")).put(product("Oa.long.product.id.that.runs.past.forty.", "1", "")));
        List<Product> list = products("sword-1", "gold coins!", longId);
        assertEquals(3, list.size());
        // Products come back under the caller's ids, not the Xiaomi codes.
        assertEquals("gold coins!", list.get(1).getIdentifier());
        assertEquals(longId, list.get(2).getIdentifier());
    }

    @Test
    public void gamerInfoAndUuidComeFromOneLogin() {
        initAndLogIn();
        StoreListener<GamerInfo> info = new StoreListener<GamerInfo>();
        StoreListener<String> uuid = new StoreListener<String>();
        facade.requestGamerInfo(activity, info);
        facade.requestGamerUuid(activity, uuid);
        idle();
        assertEquals("42 Mia", info.result.getUuid() + " " + info.result.getUsername());
        assertEquals("42", uuid.result);
        // Both requests are served by a single login rather than one each.
        assertEquals(1, MiCommplatform.getLoginCount());
    }

    @Test
    public void productListAnswersCatalogueProductsUnderTheirIds() throws Exception {
        initAndLogIn();
        MiCommplatform.setCatalogue(new JSONArray().put(product("Osword.1", "2.50", "Consumable"))
                .put(product("Ogold", "0.99", "gift")));
        // "not-listed" has no catalogue entry and is dropped rather than failing the list, hence
        // two results.
        List<Product> list = products("sword-1", "not-listed", "gold");
        assertEquals(2, list.size());
        Product sword = list.get(0);
        // "2.50" is parsed to 2.5 and "Consumable" maps to CONSUMABLE; a type such as "gift" falls
        // back to UNKNOWN.
        assertEquals("sword-1 Name Osword.1 2.5 CNY About Osword.1 CONSUMABLE", sword.getIdentifier() + " "
                + sword.getName() + " " + sword.getLocalPrice() + " " + sword.getCurrencyCode() + " "
                + sword.getDescription() + " " + sword.getType());
        assertEquals(Product.Type.UNKNOWN, list.get(1).getType());
    }

    @Test
    public void purchaseSucceedsWithTheOrderIdWhenPaid() {
        initAndLogIn();
        MiCommplatform.setPayResult("Osword.1", 0);
        Purchasable purchasable = new Purchasable("sword-1");
        StoreListener<PurchaseResult> listener = new StoreListener<PurchaseResult>();
        facade.requestPurchase(activity, purchasable, listener);
        idle();
        assertEquals(purchasable.getOrderId() + " sword-1 0", listener.result.getOrderId() + " "
                + listener.result.getProductId() + " " + listener.result.getResultCode());
        assertTrue(logged("OuyaMetrics", "odk_purchase_result", "result=success", "result_code=0"));
    }

    @Test
    public void receiptsAreTheAccountsPurchasesOfListedProducts() throws Exception {
        initAndLogIn();
        MiCommplatform.setCatalogue(new JSONArray().put(product("Osword.1", "2.50", "")));
        // "Oother" is not in the catalogue, so this purchase is left out of the receipts.
        MiCommplatform.setPurchases(new JSONArray().put(new JSONObject().put("orderId", "o-1")
                .put("productCode", "Oother").put("purchaseDate", 1000)));
        MiCommplatform.setPayResult("Osword.1", 0);
        Purchasable purchasable = new Purchasable("sword-1");
        // A null listener is accepted, and the purchase runs before the receipts request, so the
        // receipts include its order.
        facade.requestPurchase(activity, purchasable, null);
        StoreListener<Collection<Receipt>> listener = new StoreListener<Collection<Receipt>>();
        facade.requestReceipts(activity, listener);
        idle();
        assertEquals(1, listener.result.size());
        Receipt receipt = listener.result.iterator().next();
        // The receipt's uuid is the purchase's order id, its gamer the uid 42, and its price the
        // catalogue's 2.5.
        assertEquals("sword-1 " + purchasable.getOrderId() + " 42 2.5", receipt.getIdentifier() + " "
                + receipt.getUuid() + " " + receipt.getGamer() + " " + receipt.getLocalPrice());
        assertNotNull(receipt.getPurchaseDate());
    }

    @Test
    public void loginCodesOtherThanZeroEndTheRequest() {
        init("sword-1");
        List<String> answers = new ArrayList<String>();
        // -12 is answered as a cancel and the other codes as failures with that code; a failed
        // login is not kept, so each of the four requests logs in anew.
        for (int code : new int[] {-12, -102, -103, -7}) {
            MiCommplatform.setLogin(code, null);
            facade.requestGamerUuid(activity, new StoreListener<String>(answers));
            idle();
        }
        assertEquals("[cancel, failure -102, failure -103, failure -7]", answers.toString());
        assertEquals(4, MiCommplatform.getLoginCount());
    }

    @Test
    public void nextRequestStartsOnlyWhenTheLastHasFinished() throws Exception {
        initAndLogIn();
        MiCommplatform.setCatalogue(new JSONArray().put(product("Osword.1", "2.50", "")));
        MiCommplatform.setPurchases(new JSONArray().put(new JSONObject().put("orderId", "o-1")
                .put("productCode", "Osword.1")));
        List<String> answers = new ArrayList<String>();
        // All three are queued before the looper runs and each succeeds, in request order.
        facade.requestProductList(activity, new String[] {"sword-1"}, new StoreListener<List<Product>>(answers));
        facade.requestReceipts(activity, new StoreListener<Collection<Receipt>>(answers));
        facade.requestGamerUuid(activity, new StoreListener<String>(answers));
        idle();
        assertEquals("[success, success, success]", answers.toString());
    }

    @Test
    public void priceThatIsNotANumberFailsTheProductList() throws Exception {
        initAndLogIn();
        MiCommplatform.setCatalogue(new JSONArray().put(product("Osword.1", "2.50", ""))
                .put(product("Ogold", "cheap", "")));
        StoreListener<List<Product>> listener = new StoreListener<List<Product>>();
        facade.requestProductList(activity, new String[] {"sword-1", "gold"}, listener);
        idle();
        // One bad price ("cheap") fails the whole list with 3002 instead of dropping that product.
        assertEquals("[failure 3002]", listener.answers.toString());
    }

    @Test
    public void purchaseResultCodes() {
        initAndLogIn();
        List<String> answers = new ArrayList<String>();
        buy("unlisted", answers);
        // The -1 failure happens before any payment, so no purchase-result metric is logged.
        assertFalse(logged("OuyaMetrics", "odk_purchase_result"));
        // With no pay result scripted, this fails with NOT_PAID; -18005 still counts as a success
        // keeping that code, and -18004 is a cancel.
        buy("sword-1", answers);
        MiCommplatform.setPayResult("Osword.1", -18005);
        PurchaseResult result = buy("sword-1", answers);
        MiCommplatform.setPayResult("Osword.1", -18004);
        buy("sword-1", answers);
        assertEquals("[failure -1, failure " + MiCommplatform.NOT_PAID + ", success, cancel]", answers.toString());
        assertEquals(-18005, result.getResultCode());
    }

    private PurchaseResult buy(String productId, List<String> answers) {
        StoreListener<PurchaseResult> listener = new StoreListener<PurchaseResult>(answers);
        facade.requestPurchase(activity, new Purchasable(productId), listener);
        idle();
        return listener.result;
    }

    @Test
    public void receiptsOfAnEmptyAccountAreEmptyAndABadEntryFails3002() throws Exception {
        initAndLogIn();
        StoreListener<Collection<Receipt>> empty = new StoreListener<Collection<Receipt>>();
        facade.requestReceipts(activity, empty);
        idle();
        // An entry without an orderId fails the whole receipts request with 3002.
        MiCommplatform.setPurchases(new JSONArray().put(new JSONObject().put("productCode", "Osword.1")));
        StoreListener<Collection<Receipt>> bad = new StoreListener<Collection<Receipt>>();
        facade.requestReceipts(activity, bad);
        idle();
        assertEquals(0, empty.result.size());
        assertEquals("[failure 3002]", bad.answers.toString());
    }
}
