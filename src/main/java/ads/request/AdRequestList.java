/*
 * Holds a list id, an order string and one request item, and refuses to be built without an order.
 */
package ads.request;

import android.text.TextUtils;

public class AdRequestList {
    private String listId;
    private AdRequestItem request;
    private String order;

    public AdRequestList(String listID, String order, AdRequestItem request) {
        // TextUtils.isEmpty is true for both null and "", so either one throws
        // IllegalArgumentException before any field is set.
        if (TextUtils.isEmpty(order)) {
            throw new IllegalArgumentException("Please set ADRequestList.ORDER_NULL as param.");
        }
        this.listId = listID;
        this.request = request;
        this.order = order;
    }

    public AdRequestItem getRequest() {
        return request;
    }

    public String getListId() {
        return listId;
    }

    public String getOrder() {
        return order;
    }
}
