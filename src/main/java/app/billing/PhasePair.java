package app.billing;

import com.android.billingclient.api.ProductDetails;

/**
     * Helper para guardar la fase pagada (payment) y la fase gratuita.
     */
    public class PhasePair {
        public final ProductDetails.PricingPhase paidPhase; // fase pagada
        public final ProductDetails.PricingPhase freePhase;  // fase gratuita (si existe)

        /**
         * Either phase may be null when no offer contains a matching phase.
         */
        public PhasePair(ProductDetails.PricingPhase paid, ProductDetails.PricingPhase free) {
            this.paidPhase = paid;
            this.freePhase = free;
        }
    }
