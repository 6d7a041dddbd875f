/*
 * Binds to a remote in-app purchase service and turns each request into a task that calls it
 * through the IIapService binder. initialize stores the context and starts the bind. The
 * ServiceConnection sets service and turns the request processor on once connected, and turns it
 * off and clears service on disconnect. ServiceRequestProcessor puts tasks back in the queue while
 * service is null. Purchase and receipt replies arrive as JSON strings and go through
 * OuyaEncryptionHelper with the public key before postSuccess; any error there becomes a failure
 * with code 3004. The lock object guards service and connecting between the binding callbacks and
 * ensureServiceBound.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.internal.GamerInfoBinder;
import tv.zalvetra.console.internal.IIapService;
import tv.zalvetra.console.internal.ListenerBinder;
import tv.zalvetra.console.internal.ProductListBinder;

final class ServiceRequestFactory extends RequestFactory {
    /**
     * Set only by initialize and reused by processRequest when it has to bind again.
     */
    private Context context;
    /**
     * True between an accepted bind and the connection callback; stops ensureServiceBound from
     * binding a second time.
     */
    private boolean connecting = false;
    /**
     * Null until onServiceConnected and again after a disconnect; the execute methods call it
     * directly, so they rely on the processor running them only while it is set.
     */
    private IIapService service;

    private final String applicationId;
    private final PublicKey publicKey;
    private final Object lock = new Object();
    private final ServiceRequestProcessor requestQueue = new ServiceRequestProcessor();
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Android delivers these callbacks on the main thread; both take the lock so
        // ensureServiceBound sees service and connecting change together.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (lock) {
                service = IIapService.Stub.asInterface(binder);
                connecting = false;
                // Turned on only after service is assigned, so queued tasks find a non-null
                // service.
                requestQueue.processRequests(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                // Processing stops before service is cleared, so no newly started task sees the
                // binder vanish first.
                requestQueue.processRequests(false);
                service = null;
                connecting = false;
            }
        }
    };

    public ServiceRequestFactory(OuyaFacade facade, String applicationId, PublicKey publicKey) {
        super(facade);
        this.applicationId = applicationId;
        this.publicKey = publicKey;
    }

    // Starts binding the IAP service unless it is already bound or being bound.
    private boolean ensureServiceBound(Context context) {
        synchronized (lock) {
            if (service == null && !connecting) {
                Intent intent = new Intent();
                // An explicit package and class name, so the bind targets exactly that service
                // component.
                intent.setClassName("tv.zalvetra", "tv.zalvetra.console.service.iap.IapService");
                // bindService answers false when the service can't be found or bound.
                connecting = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Returns true once a bind has been accepted or the service is connected. It does not
        // wait for the connection.
        if (service == null && !connecting) {
            return false;
        }
        return true;
    }

    @Override
    void initialize(Context context, Bundle savedInstanceState, IInitListener initListener) {
        // Example: an accepted bind clears any leftover queued tasks, then calls onSuccess before
        // the connection exists; a refused bind calls onError with 3003. With a null listener the
        // queue is not cleared.
        this.context = context;
        boolean available = ensureServiceBound(context);
        if (initListener != null) {
            if (available) {
                requestQueue.clearQueue();
                initListener.onSuccess();
            } else {
                initListener.onError(
                        3003,
                        "OUYA Framework is not available.");
            }
        }
    }

    @Override
    boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
        return false;
    }

    @Override
    RequestQueueProcessor getRequestQueueProcessor() {
        return requestQueue;
    }

    AbstractProductListRequest createProductListRequest(Activity context,
            String[] productIdsArray, OuyaResponseListener<List<Product>> productListListener) {
        return new ProductListRequest(applicationId, context, productIdsArray, productListListener);
    }

    AbstractGamerInfoRequest createGamerInfoRequest(Activity context, OuyaResponseListener<GamerInfo> gamerInfoListener) {
        return new GamerInfoRequest(context, gamerInfoListener);
    }

    private class ProductListRequest extends AbstractProductListRequest {
        private final String appId;

        public ProductListRequest(String appId, Activity context,
                String[] productIdsArray, OuyaResponseListener<List<Product>> productListListener) {
            super(context, productIdsArray, productListListener, null);
            this.appId = appId;
        }

        @Override
        void execute() throws RemoteException {
            // The binder wrapper carries the listener across the process boundary so the service
            // can report back.
            ProductListBinder requestListener = new ProductListBinder(listener);
            service.requestProductList(appId, 6, productIds, requestListener);
        }
    }

    private class PurchaseRequest extends AbstractPurchaseRequest {
        private String orderId;

        PurchaseRequest(Activity activity, Purchasable product, OuyaResponseListener<PurchaseResult> listener) {
            super(activity, product, listener, null);
            // Captured at construction; the reply's request UUID must equal it for the purchase to
            // count as this request's result.
            this.orderId = product.getOrderId();
        }

        @Override
        void execute() throws RemoteException {
            // Adapts the raw JSON string reply into a PurchaseResult, or into a failure, before
            // anything reaches the caller's listener.
            OuyaResponseListener<String> purchaseListener = new OuyaResponseListener<String>() {
                @Override
                public void onSuccess(String result) {
                    handlePurchaseResponse(result);
                }

                public void handlePurchaseResponse(String result) {
                    PurchaseResult purchaseResult = null;
                    try {
                        OuyaEncryptionHelper encryptionHelper = new OuyaEncryptionHelper();
                        JSONObject json = new JSONObject(result);
                        // A fresh helper per reply; it checks the JSON with the public key and
                        // returns the request UUID.
                        String requestUuid = encryptionHelper.decryptPurchaseResponse(json, publicKey);

                        // A null UUID throws NullPointerException here, which the RuntimeException
                        // branch turns into failure 3004 as well.
                        if (!requestUuid.equals(orderId)) {
                            onFailure(
                                    3004,
                                    "Purchased product is not the same as purchase request product",
                                    Bundle.EMPTY);
                            return;
                        } else {
                            purchaseResult = new PurchaseResult(0, requestUuid,
                                    purchasable.getProductId());
                        }
                    } catch (ParseException e) {
                        onFailure(
                                3004,
                                e.getMessage(),
                                Bundle.EMPTY);
                        return;
                    } catch (JSONException e) {
                        onFailure(
                                3004,
                                e.getMessage(),
                                Bundle.EMPTY);
                        return;
                    } catch (IOException e) {
                        onFailure(
                                3004,
                                e.getMessage(),
                                Bundle.EMPTY);
                        return;
                    } catch (GeneralSecurityException e) {
                        onFailure(
                                3004,
                                e.getMessage(),
                                Bundle.EMPTY);
                        return;
                    } catch (RuntimeException e) {
                        onFailure(
                                3004,
                                e.getMessage(),
                                Bundle.EMPTY);
                        return;
                    }
                    postSuccess(purchaseResult);
                }

                @Override
                public void onFailure(int ouyaErrorCode, String errorMessage, Bundle optionalData) {
                    // Both the service's failures and the local decoding failures above come
                    // through here to postFailure.
                    postFailure(ouyaErrorCode, errorMessage, optionalData);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }
            };
            try {
                // encrypt is called on the Purchasable itself before it is sent with the
                // application ID.
                purchasable.encrypt(publicKey);
                service.purchase(applicationId, purchasable, new ListenerBinder(purchaseListener));
            } catch (GeneralSecurityException e) {
                // Encryption errors leave execute as unchecked exceptions; the listener gets no
                // call from this path.
                throw new RuntimeException(e);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    Runnable createGamerUuidRunnable(Activity context, OuyaResponseListener<String> gamerUuidListener) {
        return new GamerUuidRequest(context, gamerUuidListener);
    }

    private class GamerUuidRequest extends AbstractGamerUuidRequest {

        GamerUuidRequest(Activity context, OuyaResponseListener<String> gamerUuidListener) {
            super(context, gamerUuidListener, null);
        }

        @Override
        void execute() throws RemoteException {
            // The caller's String listener is wrapped directly, since the UUID reply needs no
            // decoding.
            ListenerBinder requestListener = new ListenerBinder(listener);
            service.requestGamerUuid(applicationId, requestListener);
        }

    }

    private class GamerInfoRequest extends AbstractGamerInfoRequest {

        public GamerInfoRequest(Activity context, OuyaResponseListener<GamerInfo> gamerInfoListener) {
            super(context, gamerInfoListener, null);
        }

        @Override
        void execute() throws RemoteException {
            // The GamerInfo-specific binder wraps the listener so the service's reply reaches it
            // as a GamerInfo.
            GamerInfoBinder requestListener = new GamerInfoBinder(listener);
            service.requestGamerInfo(applicationId, requestListener);

        }

    }

    @Override
    Runnable createPurchaseRunnable(Activity activity, Purchasable product, OuyaResponseListener<PurchaseResult> listener) {
        return new PurchaseRequest(activity, product, listener);
    }

    private class ReceiptsRequest extends AbstractReceiptsRequest {
        ReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsListener) {
            super(activity, receiptsListener, null);
        }

        @Override
        void execute() throws RemoteException {
            // Decodes the JSON string reply into receipts, sorts them, and only then reports to
            // the caller.
            OuyaResponseListener<String> responseListener = new OuyaResponseListener<String>() {
                @Override
                public void onSuccess(String result) {
                    handleReceiptsResponse(result);
                }

                public void handleReceiptsResponse(String result) {
                    List<Receipt> receipts;
                    OuyaEncryptionHelper encryptionHelper = new OuyaEncryptionHelper();
                    try {
                        receipts = encryptionHelper.decryptReceiptResponse(
                                new JSONObject(result),
                                publicKey);
                    } catch (ParseException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (JSONException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (GeneralSecurityException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (IOException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (RuntimeException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    }
                    // Newest purchases first
                    Collections.sort(receipts, new Comparator<Receipt>() {
                        @Override
                        public int compare(Receipt r1, Receipt r2) {
                            // Comparing r2 with r1 reverses the natural order: a receipt with a
                            // later purchase date sorts first. Collections.sort is stable, so
                            // receipts with equal dates keep their decoded order.
                            return r2.getPurchaseDate().compareTo(r1.getPurchaseDate());
                        }
                    });
                    postSuccess(receipts);
                }

                @Override
                public void onFailure(int ouyaErrorCode, String errorMessage, Bundle optionalData) {
                    postFailure(ouyaErrorCode, errorMessage, optionalData);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }
            };
            ListenerBinder requestListener = new ListenerBinder(responseListener);
            service.requestReceipts(applicationId, requestListener);
        }
    }

    @Override
    Runnable createReceiptsRunnable(Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsListener) {
        // The receipts request needs only the activity and listener; the application ID comes from
        // the factory.
        return new ReceiptsRequest(activity, receiptsListener);
    }

    @Override
    Runnable createSetTestModeRunnable() {
        return new SetTestModeRequest();
    }

    /**
     * Its listener ignores success, failure and cancel, so the outcome of service.setTestMode() is
     * never reported.
     */
    private class SetTestModeRequest extends RequestRunnable<String> {
        public SetTestModeRequest() {
            super(new OuyaResponseListener<String>() {
                @Override
                public void onSuccess(String data) {
                    handleResult(data);
                }

                public void handleResult(String result) {
                }

                @Override
                public void onFailure(int ouyaErrorCode, String errorMessage, Bundle optionalData) {
                }

                @Override
                public void onCancel() {
                }
            }, "setting test mode");
        }

        @Override
        void execute() throws RemoteException {
            // No listener is passed to the service call, and the listener given to the superclass
            // does nothing.
            service.setTestMode();
        }
    }

    /**
     * The only processor this factory hands out; every request task goes through its
     * processRequest.
     */
    private class ServiceRequestProcessor extends MultiRequestProcessor {
        ServiceRequestProcessor() {
            super(ServiceRequestFactory.this);
        }

        @Override
        protected void processRequest(Runnable task) {
            // ensureServiceBound is false only when no service is connected and bindService
            // refused, so the task is not run and a RuntimeException is thrown instead.
            if (!ensureServiceBound(context)) {
                throw new RuntimeException("Unable to process requests.");
            }
            // Requests wait in the queue until the service connection is established
            if (service == null) {
                // The task goes back into the queue; onServiceConnected later calls
                // processRequests(true) on this processor.
                addToQueue(task);
            } else {
                super.processRequest(task);
            }
        }
    }

    @Override
    Runnable createProductListRunnable(Activity context, String[] productIdsArray, OuyaResponseListener<List<Product>> productListListener) {
        return createProductListRequest(context, productIdsArray, productListListener);
    }

    @Override
    Runnable createGamerInfoRunnable(Activity context, OuyaResponseListener<GamerInfo> gamerInfoListener) {
        return createGamerInfoRequest(context, gamerInfoListener);
    }

}
