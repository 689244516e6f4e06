/*
 * Pairs a name with an extras Bundle, which the constructor creates, so getExtras returns a Bundle
 * rather than null.
 */
package ads.request;

import android.os.Bundle;

public class AdRequestItem {
    private String name;
    private Bundle extras = null;

    public AdRequestItem(String name){
        this.name = name;
        extras = new Bundle();
    }

    public String getName() {
        return name;
    }

    public Bundle getExtras() {
        return extras;
    }
}
