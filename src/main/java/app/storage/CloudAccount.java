/*
 * Holds a cloud account's name, type string and id. It turns the name and type into an Android
 * Account and maps the type to a CloudStorage.Provider.
 */
package app.storage;

import android.accounts.Account;

import app.cloud.CloudStorage;

public class CloudAccount {
    private String name;
    private String type;
    private String id;

    public CloudAccount(String name, String type, String id) {
        this.name = name;
        this.type = type;
        this.id = id;
    }

    public Account toAccount() {
        return new Account(name, type);
    }

    /**
     * A type outside the three listed values returns null, so callers must handle a missing
     * provider. A null type makes the string switch throw NullPointerException.
     */
    public CloudStorage.Provider getProvider() {
        switch (type) {
            case "com.google":
                return CloudStorage.Provider.GOOGLE_DRIVE;
            case "com.one.drive":
                return CloudStorage.Provider.ONE_DRIVE;
            case "com.dropbox":
                return CloudStorage.Provider.DROPBOX;
            default:
                return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
