/*
 * Wraps one string and gives it back from toString, as "null" when the stored value is null.
 */
package ads.request;

public class AdKeyWrapper {
    private String value;

    public AdKeyWrapper(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value + "";
    }
}
