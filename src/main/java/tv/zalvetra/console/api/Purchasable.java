package tv.zalvetra.console.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to buy one product, with an order id of its own. Once encrypted, the ids cross
 * processes inside the encrypted envelope and the order id is no longer written in the clear.
 */
public class Purchasable implements Parcelable {
    private final String productId;
    private final String orderId;
    private String encrypted;

    public Purchasable(String productId) {
        this(productId, UUID.randomUUID().toString(), null);
    }

    private Purchasable(String productId, String orderId, String encrypted) {
        this.productId = productId;
        this.orderId = orderId;
        this.encrypted = encrypted;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Seals the product and order ids for the store with the developer's public key.
     */
    public void encrypt(PublicKey publicKey) throws GeneralSecurityException, UnsupportedEncodingException {
        JSONObject request = new JSONObject();
        try {
            request.put("identifier", productId);
            request.put("uuid", orderId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        encrypted = new OuyaEncryptionHelper().encrypt(request.toString(), publicKey).toString();
    }

    public static final Parcelable.Creator<Purchasable> CREATOR = new Parcelable.Creator<Purchasable>() {
        @Override
        public Purchasable createFromParcel(Parcel in) {
            return new Purchasable(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Purchasable[] newArray(int size) {
            return new Purchasable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(productId);
        out.writeString((encrypted == null) ? orderId : null);
        out.writeString(encrypted);
    }
}
