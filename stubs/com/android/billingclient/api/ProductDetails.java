/* Stand-in for Google Play Billing (com.android.billingclient:billing, not served here): the store answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

/** No instance is ever made here: the stand-in store knows no product. */
public abstract class ProductDetails {
    public abstract String getProductType();

    public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class OneTimePurchaseOfferDetails {
        public abstract String getFormattedPrice();

        public abstract long getPriceAmountMicros();

        public abstract String getPriceCurrencyCode();
    }

    public abstract static class SubscriptionOfferDetails {
        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract long getPriceAmountMicros();

        public abstract String getFormattedPrice();

        public abstract int getRecurrenceMode();
    }
}
