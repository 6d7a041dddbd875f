/*
 * Parses the store's JSON product list answer into Product objects and hands the whole list to the
 * wrapped listener. Failures and cancels coming from the service pass through to that listener
 * unchanged.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.OuyaResponseListener;
import tv.zalvetra.console.api.Product;

/**
 * Turns the store's product list answer, JSON with a "products" array, into Products.
 */
public class ProductListBinder extends ListenerCallback.Stub {
    private final OuyaResponseListener<List<Product>> listener;

    public ProductListBinder(OuyaResponseListener<List<Product>> listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        List<Product> products = new ArrayList<Product>();
        try {
            // If "products" is missing or is not an array, getJSONArray throws JSONException,
            // which ends in failure 3002.
            JSONArray array = new JSONObject(result).getJSONArray("products");
            for (int i = 0; i < array.length(); i++) {
                JSONObject product = array.getJSONObject(i);
                Product.Type type;
                try {
                    // Matching is case-insensitive: "Consumable" becomes CONSUMABLE. A missing
                    // type gives "" from optString, and any name with no matching constant makes
                    // valueOf throw, so the type falls back to UNKNOWN instead of failing the
                    // list.
                    type = Product.Type.valueOf(product.optString("type").toUpperCase());
                } catch (IllegalArgumentException e) {
                    type = Product.Type.UNKNOWN;
                }
                // The identifier, name, priceInCents, localPrice and currencyCode fields are
                // required; a missing one throws JSONException. originalPrice defaults to
                // localPrice, percentOff to 0.0, and description and developerName to null.
                products.add(new Product(
                        product.getString("identifier"),
                        product.getString("name"),
                        product.getInt("priceInCents"),
                        product.getDouble("localPrice"),
                        product.getString("currencyCode"),
                        product.optDouble("originalPrice", product.getDouble("localPrice")),
                        product.optDouble("percentOff", 0.0),
                        product.optString("description", null),
                        product.optString("developerName", null),
                        type));
            }
        } catch (JSONException e) {
            // Products parsed before the bad entry are dropped. The return keeps onSuccess from
            // also being called, so the listener sees exactly one outcome.
            listener.onFailure(3002, e.getMessage(), null);
            return;
        }
        listener.onSuccess(products);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
        listener.onFailure(errorCode, errorMessage, optionalData);
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }
}
