/*
 * Forwards billing calls to one BillingBase, fixed at construction, and builds the ProductInfo
 * records it registers by sku. Most methods pass their arguments straight through and return the
 * result unchanged. The three purchaseItem variants purchase nothing: each one forms a price
 * label, a currency and optional extra fields, then calls registerProduct.
 */
package app.bridge;

import billing.BillingBase;

public class BillingWrapper {
    final BillingBase billing;

    public BillingWrapper(BillingBase billingBase) {
        this.billing = billingBase;
    }

    public void consumePurchase(String sku) {
        this.billing.consumePurchase(sku);
    }

    public void queryProducts(String[] skus) {
        this.billing.queryProducts(skus);
    }

    public void purchaseItem(final String sku, float amount, final int status) {
        // The label is "$ " plus the float's text, and the price value is that text alone, always
        // in USD; for example, 2.0f gives "$ 2.0" and "2.0".
        BillingBase.ProductInfo productInfo = new BillingBase.ProductInfo(sku, "$ " + amount, status, "" + amount, "USD");
        this.billing.registerProduct(sku, productInfo);
    }

    public boolean hasInventory() {
        return this.billing.hasInventory();
    }

    public void confirmPurchase(String sku, String token) {
        this.billing.confirmPurchase(sku, token);
    }

    public boolean isBillingReady() {
        return this.billing.isBillingReady();
    }

    public boolean isConnected() {
        return this.billing.isConnected();
    }

    public void restorePurchases() {
        this.billing.restorePurchases();
    }

    public void purchaseItemFormatted(final String sku, float amount, final int status, final String currency, final String symbol) {
        // The cast truncates toward zero. For example, 3.0f gives whole 3, which equals the
        // amount, so the label is symbol + " 3". But 2.5f gives whole 2, which differs, so the
        // label keeps " 2.5".
        long whole = (long) amount;

        // Whole prices are shown without a fractional part.
        String price = symbol + (amount == whole ? " " + whole : " " + amount);
        // Unlike the label, the price value keeps the float's full text, so 3.0f stays "3.0" even
        // when the label shows "3".
        String priceValue = "" + amount;
        BillingBase.ProductInfo productInfo = new BillingBase.ProductInfo(sku, price, status, priceValue, currency);
        this.billing.registerProduct(sku, productInfo);
    }

    public boolean isSubscriptionReady() {
        return this.billing.isSubscriptionReady();
    }

    public void purchaseItemDetailed(final String sku, float amount, final int status, final String title, final String description) {
        // Uses the same "$" and USD format as purchaseItem, and adds the title, the description
        // and the fixed type "inapp".
        BillingBase.ProductInfo productInfo = new BillingBase.ProductInfo(sku, "$ " + amount, status, "" + amount, "USD", title, description, "inapp");
        this.billing.registerProduct(sku, productInfo);
    }

    public void acknowledgePurchase(String sku) {
        this.billing.acknowledgePurchase(sku);
    }

    /**
     * Static, so it needs no instance; it delegates to BillingBase.formatPrice.
     */
    public static String formatPrice(String currency, double amount) {
        return BillingBase.formatPrice(currency, amount);
    }
}
