/*
 * Pairs a store response code with the store's debug message; only the code can be read back.
 */
package app.billing;

public class BillingError {
    private int code;
    private String message;

    public BillingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }
}
