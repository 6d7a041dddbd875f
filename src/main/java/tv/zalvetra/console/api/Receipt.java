/*
 * Immutable record of one past purchase, built by the receipt reader from the decrypted store
 * answer. It holds the product id, the price in cents, the local price with its currency, the
 * purchase and generation dates, the gamer and the order id.
 */
package tv.zalvetra.console.api;

import java.util.Date;

/**
 * A purchase the gamer has made.
 */
public class Receipt {
    private final String identifier;
    private final int priceInCents;
    /**
     * The receipt reader parses both dates as UTC; a Date itself carries no zone.
     */
    private final Date purchaseDate;
    private final Date generatedDate;
    private final String gamer;
    private final String uuid;
    /**
     * In units of the named currency, unlike priceInCents, which counts whole cents.
     */
    private final double localPrice;
    private final String currency;

    public Receipt(String identifier, int priceInCents, Date purchaseDate, Date generatedDate,
            String gamer, String uuid, double localPrice, String currency) {
        this.identifier = identifier;
        this.priceInCents = priceInCents;
        this.purchaseDate = purchaseDate;
        this.generatedDate = generatedDate;
        this.gamer = gamer;
        this.uuid = uuid;
        this.localPrice = localPrice;
        this.currency = currency;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public String getGamer() {
        return gamer;
    }

    /**
     * The order id of the purchase.
     */
    public String getUuid() {
        return uuid;
    }

    public double getLocalPrice() {
        return localPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
