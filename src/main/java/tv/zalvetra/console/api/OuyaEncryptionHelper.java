/*
 * Seals JSON text in a hybrid envelope, opens it again, and turns decrypted store answers into an
 * order id or a list of receipts. encrypt and decrypt undo each other when given the two halves of
 * one RSA key pair. The purchase and receipt readers call decrypt and then parse its text as JSON.
 * No state is kept between calls: each encrypt makes a fresh AES key and IV, and every call builds
 * its own Cipher instances.
 */
package tv.zalvetra.console.api;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's message envelope: a fresh AES key and IV encrypt the JSON text, and the AES key
 * travels RSA-encrypted. To the store it is encrypted with the developer's public key; from the
 * store with the matching private key, so the SDK opens it with the public key. The three parts
 * are base64 fields "key", "iv" and "blob" of one JSON object.
 */
public class OuyaEncryptionHelper {
    /**
     * PKCS#1 v1.5 padding limits an RSA block to the key size minus 11 bytes; a 2048-bit key, for
     * example, can carry 256 − 11 = 245 bytes, far more than the 16-byte AES key.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    /**
     * CBC needs the IV stored beside the blob, and PKCS5 padding rounds the ciphertext up to the
     * next multiple of 16: 20 bytes of text give a 32-byte blob, and exactly 16 bytes also give
     * 32.
     */
    private static final String AES = "AES/CBC/PKCS5Padding";

    public JSONObject encrypt(String plainText, Key rsaKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 128-bit key means the RSA layer seals exactly 16 raw key bytes.
        generator.init(128);
        SecretKey aesKey = generator.generateKey();
        // One AES block of IV, drawn fresh for each envelope; decrypt reads it back from the "iv"
        // field.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);

        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        // The text is encoded as UTF-8 here and decoded as UTF-8 in decrypt, so non-ASCII
        // characters survive the round trip.
        byte[] blob = aes.doFinal(plainText.getBytes("UTF-8"));
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.ENCRYPT_MODE, rsaKey);
        byte[] key = rsa.doFinal(aesKey.getEncoded());

        JSONObject envelope = new JSONObject();
        try {
            // NO_WRAP keeps each base64 string on one line with no trailing newline; decrypt
            // decodes with the same flag.
            envelope.put("key", Base64.encodeToString(key, Base64.NO_WRAP));
            envelope.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            envelope.put("blob", Base64.encodeToString(blob, Base64.NO_WRAP));
        } catch (JSONException e) {
            // put only fails on a null name or a non-finite number, and neither can happen here,
            // so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return envelope;
    }

    public String decrypt(JSONObject envelope, Key rsaKey)
            throws GeneralSecurityException, JSONException, UnsupportedEncodingException {
        // A missing field throws JSONException and malformed base64 throws
        // IllegalArgumentException, both before any cipher work starts.
        byte[] key = Base64.decode(envelope.getString("key"), Base64.NO_WRAP);
        byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
        byte[] blob = Base64.decode(envelope.getString("blob"), Base64.NO_WRAP);

        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, rsaKey);
        // Unwraps the AES key; the RSA key must be the other half of the pair that sealed it in
        // encrypt.
        SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(key), "AES");
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
        return new String(aes.doFinal(blob), "UTF-8");
    }

    /**
     * The order id of the purchase the store answered for.
     */
    public String decryptPurchaseResponse(JSONObject response, PublicKey publicKey)
            throws ParseException, JSONException, UnsupportedEncodingException, GeneralSecurityException {
        // Opens the envelope and reads only the "uuid" field of the inner JSON; if that field is
        // missing, the call throws JSONException.
        return new JSONObject(decrypt(response, publicKey)).getString("uuid");
    }

    /**
     * The receipts the store lists under "purchases", in the order given.
     */
    public List<Receipt> decryptReceiptResponse(JSONObject response, PublicKey publicKey)
            throws ParseException, JSONException, UnsupportedEncodingException, GeneralSecurityException {
        // getJSONArray throws if "purchases" is absent, while an empty array gives an empty list.
        JSONArray purchases = new JSONObject(decrypt(response, publicKey)).getJSONArray("purchases");
        List<Receipt> receipts = new ArrayList<Receipt>();
        // Any entry with a missing field or an unparsable date aborts the whole call with an
        // exception, so a partial list is never returned.
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            receipts.add(new Receipt(
                    purchase.getString("identifier"),
                    purchase.getInt("priceInCents"),
                    parseDate(purchase.getString("purchaseDate")),
                    parseDate(purchase.getString("generatedDate")),
                    purchase.getString("gamer"),
                    purchase.getString("uuid"),
                    purchase.getDouble("localPrice"),
                    purchase.getString("currency")));
        }
        return receipts;
    }

    private static Date parseDate(String date) throws ParseException {
        // The quoted Z is matched as a literal letter, not read as a zone, so the UTC zone set on
        // the next line is what makes the times UTC. Locale.US keeps the digit parsing ASCII, and
        // a new formatter per call avoids sharing a SimpleDateFormat between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }
}
