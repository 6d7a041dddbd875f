package tv.zalvetra.console.internal.alibaba;

import tv.zalvetra.console.api.Purchasable;

/**
 * A purchasable that also carries what the Alibaba store's pay call needs: the product's name and
 * price.
 */
public class AliPurchasable extends Purchasable {
    private final String productName;
    private final double price;

    public AliPurchasable(String productId, String productName, double price) {
        super(productId);
        this.productName = productName;
        this.price = price;
    }

    public String getProductName() {
        return productName;
    }

    public double getPrice() {
        return price;
    }
}
