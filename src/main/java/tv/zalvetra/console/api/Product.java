/*
 * Immutable catalogue entry holding a product's id, name, prices, currency, description, developer
 * name and type, all set once by the constructor. createPurchasable turns the id, name and local
 * price into an AliPurchasable for a purchase request.
 */
package tv.zalvetra.console.api;

import tv.zalvetra.console.internal.alibaba.AliPurchasable;

/**
 * An item of a store's catalogue.
 */
public class Product {
    public enum Type {
        CONSUMABLE,
        ENTITLEMENT,
        SUBSCRIPTION,
        UNKNOWN
    }

    private final String identifier;
    private final String name;
    /**
     * Whole cents, kept alongside localPrice in the currency named by currencyCode; the two are
     * stored separately and never converted into each other.
     */
    private final int priceInCents;
    private final double localPrice;
    private final String currencyCode;
    private final double originalPrice;
    private final double percentOff;
    private final String description;
    private final String developerName;
    private final Type type;

    public Product(String identifier, String name, int priceInCents, double localPrice,
            String currencyCode, double originalPrice, double percentOff, String description,
            String developerName, Type type) {
        this.identifier = identifier;
        this.name = name;
        this.priceInCents = priceInCents;
        this.localPrice = localPrice;
        this.currencyCode = currencyCode;
        this.originalPrice = originalPrice;
        this.percentOff = percentOff;
        this.description = description;
        this.developerName = developerName;
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public double getLocalPrice() {
        return localPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }

    /**
     * The purchasable to hand to requestPurchase for this product.
     */
    public Purchasable createPurchasable() {
        // Passes localPrice, not priceInCents, so a product with a local price of 1.99 hands on
        // 1.99.
        return new AliPurchasable(identifier, name, localPrice);
    }
}
