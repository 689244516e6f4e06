/*
 * Holds the fields copied from a store purchase, namely token, purchase time, product ids and
 * order id, as filled by BillingManager; only the product ids can be read back.
 */
package app.billing;

import java.util.List;

public class PurchaseResult {

    private String token;
    private long purchaseTime;
    /**
     * May hold several product ids for one purchase; BillingManager checks it with contains and
     * treats null as owning nothing.
     */
    private List<String> skus;
    private String orderId;

    
    public List<String> getSkus() {
        return skus;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setSkus(List<String> skus) {
        this.skus = skus;
    }

    public void setToken(String token) {
        this.token = token;
    }
    
    
    /**
     * Includes the purchase token, so any log of this string carries it.
     */
    @Override
    public String toString() {
        return "PurchaseResult{" +
                "sku='" + skus + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", orderId='" + orderId + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
