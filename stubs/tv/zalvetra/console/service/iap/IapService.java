/*
 * Stand-in for the console's store service, which the console binds as
 * tv.zalvetra/tv.zalvetra.console.service.iap.IapService. It holds the developer's RSA private key
 * (the pair of the public key the game gives the SDK). Its catalogue, signed-in gamer and paid
 * products come from a test's own calls; until then nobody is signed in and every purchase answers
 * unpaid. A paid purchase is recorded with the order id sealed in the request and answered with
 * that order id sealed with the private key; receipts are the recorded purchases, sealed the same
 * way. Answers are given at once, through the listener passed with the call.
 */
package tv.zalvetra.console.service.iap;

import android.os.Parcel;
import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.OuyaEncryptionHelper;
import tv.zalvetra.console.api.Purchasable;
import tv.zalvetra.console.internal.IIapService;
import tv.zalvetra.console.internal.ListenerCallback;

public class IapService extends IIapService.Stub {
    public static final int NOT_SIGNED_IN = 2001;
    public static final int NOT_PAID = 2002;
    public static final int UNKNOWN_PRODUCT = 2003;
    public static final int UNREADABLE_REQUEST = 2004;

    private final PrivateKey privateKey;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final Set<String> paid = new HashSet<String>();
    private final List<JSONObject> purchases = new ArrayList<JSONObject>();
    private String gamerUuid;
    private String gamerUsername;
    private boolean testMode;

    public IapService(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    // Set by tests only.

    /** Adds a product to the catalogue; type is consumable, entitlement or subscription. */
    public void addProduct(String identifier, String name, int priceInCents, double localPrice,
            String currencyCode, String type) {
        JSONObject product = new JSONObject();
        put(product, "identifier", identifier);
        put(product, "name", name);
        put(product, "priceInCents", priceInCents);
        put(product, "localPrice", localPrice);
        put(product, "currencyCode", currencyCode);
        put(product, "type", type);
        catalogue.put(identifier, product);
    }

    /** Signs this gamer in. */
    public void setGamer(String uuid, String username) {
        gamerUuid = uuid;
        gamerUsername = username;
    }

    /** Purchases of this product are paid from now on. */
    public void setPaid(String productId) {
        paid.add(productId);
    }

    /** Whether setTestMode() has put the store into test mode. */
    public boolean isTestMode() {
        return testMode;
    }

    // The store service's calls.

    @Override
    public void setTestMode() {
        testMode = true;
    }

    @Override
    public void requestProductList(String appId, int flags, String[] productIds, ListenerCallback listener)
            throws RemoteException {
        JSONArray products = new JSONArray();
        for (String id : productIds) {
            if (catalogue.containsKey(id)) {
                products.put(catalogue.get(id));
            }
        }
        listener.onSuccess(put(new JSONObject(), "products", products).toString());
    }

    @Override
    public void purchase(String appId, Purchasable purchasable, ListenerCallback listener) throws RemoteException {
        if (gamerUuid == null) {
            listener.onFailure(NOT_SIGNED_IN, "Nobody is signed in", null);
            return;
        }
        String envelope = envelopeOf(purchasable);
        if (envelope == null) {
            listener.onFailure(UNREADABLE_REQUEST, "The purchase request is not encrypted", null);
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(new OuyaEncryptionHelper().decrypt(new JSONObject(envelope), privateKey));
        } catch (GeneralSecurityException | JSONException | UnsupportedEncodingException e) {
            listener.onFailure(UNREADABLE_REQUEST, "Unreadable purchase request: " + e, null);
            return;
        }
        String productId = request.optString("identifier");
        JSONObject product = catalogue.get(productId);
        if (product == null) {
            listener.onFailure(UNKNOWN_PRODUCT, "Unknown product: " + productId, null);
            return;
        }
        if (!paid.contains(productId)) {
            listener.onFailure(NOT_PAID, "Purchase of " + productId + " was not paid", null);
            return;
        }
        String orderId = request.optString("uuid");
        JSONObject purchase = new JSONObject();
        put(purchase, "identifier", productId);
        put(purchase, "priceInCents", product.optInt("priceInCents"));
        put(purchase, "purchaseDate", format(new Date()));
        put(purchase, "gamer", gamerUsername);
        put(purchase, "uuid", orderId);
        put(purchase, "localPrice", product.optDouble("localPrice"));
        put(purchase, "currency", product.optString("currencyCode"));
        purchases.add(purchase);

        JSONObject answer = new JSONObject();
        put(answer, "identifier", productId);
        put(answer, "uuid", orderId);
        listener.onSuccess(seal(answer));
    }

    @Override
    public void requestReceipts(String appId, ListenerCallback listener) throws RemoteException {
        String now = format(new Date());
        JSONArray list = new JSONArray();
        for (JSONObject purchase : purchases) {
            list.put(put(purchase, "generatedDate", now));
        }
        listener.onSuccess(seal(put(new JSONObject(), "purchases", list)));
    }

    @Override
    public void requestGamerUuid(String appId, ListenerCallback listener) throws RemoteException {
        if (gamerUuid == null) {
            listener.onFailure(NOT_SIGNED_IN, "Nobody is signed in", null);
        } else {
            listener.onSuccess(gamerUuid);
        }
    }

    @Override
    public void requestGamerInfo(String appId, ListenerCallback listener) throws RemoteException {
        if (gamerUuid == null) {
            listener.onFailure(NOT_SIGNED_IN, "Nobody is signed in", null);
            return;
        }
        JSONObject gamer = new JSONObject();
        put(gamer, "uuid", gamerUuid);
        put(gamer, "username", gamerUsername);
        listener.onSuccess(gamer.toString());
    }

    // The purchasable's fields are private: its parcelled form is product id, order id (left out
    // once encrypted) and the encrypted envelope.
    private static String envelopeOf(Purchasable purchasable) {
        Parcel parcel = Parcel.obtain();
        try {
            purchasable.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            parcel.readString();
            parcel.readString();
            return parcel.readString();
        } finally {
            parcel.recycle();
        }
    }

    private String seal(JSONObject message) {
        try {
            return new OuyaEncryptionHelper().encrypt(message.toString(), privateKey).toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
