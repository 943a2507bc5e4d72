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

    /**
     * Only registers product info under sku, and no purchase flow starts here. The label is "$ "
     * plus the float, e.g. 1.99f gives "$ 1.99" and 2f gives "$ 2.0". The currency is always USD.
     */
    public void purchaseItem(final String sku, float f, final int i) {
        BillingBase billingBase = this.billing;
        BillingBase.ProductInfo productInfo = new BillingBase.ProductInfo(sku, "" + '$' + ' ' + f, i, "" + f, "USD");
        billingBase.registerProduct(sku, productInfo);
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

    /**
     * The label is the symbol, a space, then the amount. With symbol "€", 3.0f gives "€ 3" and
     * 4.5f gives "€ 4.5".
     */
    public void purchaseItemFormatted(final String sku, float f, final int i, final String currency, final String symbol) {
        BillingBase billingBase = this.billing;
        StringBuilder builder = new StringBuilder().append(symbol);
        long whole = (long) f;

        // Whole prices are shown without a fractional part.
        String price =
                builder.append(f == whole ? new StringBuilder().append(" ").append(whole).toString()
                        : new StringBuilder().append(" ").append(f).toString()).toString();
        // The raw value always keeps the float's own form, so 3.0f stays "3.0".
        String priceValue = "" + f;
        BillingBase.ProductInfo productInfo = new BillingBase.ProductInfo(sku, price, i, priceValue, currency);
        billingBase.registerProduct(sku, productInfo);
    }

    public boolean isSubscriptionReady() {
        return this.billing.isSubscriptionReady();
    }

    /**
     * Same label and USD currency as purchaseItem, plus title and description, registered as type
     * "inapp".
     */
    public void purchaseItemDetailed(final String sku, float f, final int i, final String title, final String description) {
        BillingBase billingBase = this.billing;
        BillingBase.ProductInfo productInfo = new BillingBase.ProductInfo(sku, "" + '$' + ' ' + f, i, "" + f, "USD", title, description, "inapp");
        billingBase.registerProduct(sku, productInfo);
    }

    public void acknowledgePurchase(String sku) {
        this.billing.acknowledgePurchase(sku);
    }

    public static String formatPrice(String str, double amount) {
        return BillingBase.formatPrice(str, amount);
    }
}
