/*
 * Runs a console game's store calls end to end under Robolectric. An IapService holding a
 * generated RSA private key and a small catalogue is registered as the binder that binding its
 * component returns. The facade is then initialised from an Activity with the developer id and
 * matching public key, and it issues five requests whose results are printed. No request is
 * answered until the main looper is idled at the end, because the service connection is delivered
 * there.
 */
package tv.zalvetra.console.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.api.GamerInfo;
import tv.zalvetra.console.api.OuyaFacade;
import tv.zalvetra.console.api.OuyaResponseListener;
import tv.zalvetra.console.api.Product;
import tv.zalvetra.console.api.Purchasable;
import tv.zalvetra.console.api.PurchaseResult;
import tv.zalvetra.console.api.Receipt;
import tv.zalvetra.console.service.iap.IapService;

/**
 * A game buying through the console's store, here the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
    @Test
    public void playAGame() throws Exception {
        // The developer's keys: the game holds the public key, the store the private one.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key travels as its encoded bytes because a Bundle holds byte arrays, not key
        // objects; facade.init receives this bundle below.
        Bundle developerInfo = new Bundle();
        developerInfo.putString("tv.zalvetra.developer_id", "example-developer");
        developerInfo.putByteArray("tv.zalvetra.developer_public_key", keys.getPublic().getEncoded());

        // The console's store service, with its catalogue and a signed-in gamer, bound as the console would.
        IapService store = new IapService(keys.getPrivate());
        // One entitlement and one consumable; only the entitlement "sword" is bought below, and
        // the product list asks for both ids.
        store.addProduct("sword", "Magic sword", 199, 1.99, "USD", "entitlement");
        store.addProduct("potion", "Health potion", 50, 0.50, "USD", "consumable");
        store.setGamer("gamer-7", "ada");
        // Robolectric hands this store object to any bindService call for the named component, and
        // delivers the connection on the main looper rather than at once.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("tv.zalvetra", "tv.zalvetra.console.service.iap.IapService"), store);

        // The game.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The facade is a shared instance, and init gets the activity and developer info before
        // any request is made.
        OuyaFacade facade = OuyaFacade.getInstance();
        facade.init(activity, developerInfo);

        // Each request gets its own Printer, labelled so that a failure or cancel line shows which
        // call it came from.
        facade.requestProductList(activity, new String[] {"sword", "potion"}, new Printer<List<Product>>("products") {
            public void onSuccess(List<Product> products) {
                for (Product p : products) {
                    System.out.println("product: " + p.getName() + ", " + p.getLocalPrice() + " "
                            + p.getCurrencyCode() + ", " + p.getType());
                }
            }
        });
        facade.requestGamerInfo(activity, new Printer<GamerInfo>("gamer info") {
            public void onSuccess(GamerInfo gamer) {
                System.out.println("gamer info: " + gamer.getUsername() + " (" + gamer.getUuid() + ")");
            }
        });
        facade.requestGamerUuid(activity, new Printer<String>("gamer uuid") {
            public void onSuccess(String uuid) {
                System.out.println("gamer uuid: " + uuid);
            }
        });
        // The Purchasable carries only the product id; the printed order id comes back in the
        // PurchaseResult.
        facade.requestPurchase(activity, new Purchasable("sword"), new Printer<PurchaseResult>("purchase") {
            public void onSuccess(PurchaseResult result) {
                System.out.println("purchase: " + result.getProductId() + ", order " + result.getOrderId());
            }
        });
        // Issued after the purchase, so the printed count shows whether the receipts include it.
        facade.requestReceipts(activity, new Printer<Collection<Receipt>>("receipts") {
            public void onSuccess(Collection<Receipt> receipts) {
                System.out.println("receipts: " + receipts.size());
                for (Receipt r : receipts) {
                    System.out.println("receipt: " + r.getIdentifier() + ", " + r.getPurchaseDate());
                }
            }
        });

        // The console connects the store service; the requests made meanwhile run in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints a request's failure or cancel; each request prints its own success. */
    abstract static class Printer<T> implements OuyaResponseListener<T> {
        /**
         * The label that prefixes every failure or cancel line.
         */
        private final String request;

        Printer(String request) {
            this.request = request;
        }

        /**
         * optionalData is not printed; only the code and message are shown.
         */
        public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
            System.out.println(request + " failed (" + errorCode + "): " + errorMessage);
        }

        public void onCancel() {
            System.out.println(request + " cancelled");
        }
    }
}
