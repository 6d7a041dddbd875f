/*
 * Immutable record of a finished purchase: the store's result code with the order and product ids
 * it reported, set once by the constructor and read through getters.
 */
package tv.zalvetra.console.api;

/**
 * The answer to a purchase that went through.
 */
public class PurchaseResult {
    private final int resultCode;
    private final String orderId;
    private final String productId;

    public PurchaseResult(int resultCode, String orderId, String productId) {
        this.resultCode = resultCode;
        this.orderId = orderId;
        this.productId = productId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }
}
