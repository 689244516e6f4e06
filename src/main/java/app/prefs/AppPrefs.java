/*
 * Holds public mutable flags and values with fixed defaults. Three int codes start from StringIds
 * constants, and defaultSku starts from PlayStoreConfig.vendingPackage; nothing here changes them.
 */
package app.prefs;

import app.resids.PlayStoreConfig;
import app.resids.StringIds;

public class AppPrefs {

    public boolean isPremium = false;

    public boolean isTrialUsed = false;

    public boolean isLoading = false;

    public String lastSku = "";

    public int pendingCode = StringIds.stringMessage;
    public int successCode = StringIds.stringAction;
    public int errorCode = StringIds.stringTitle;

    public boolean isRestoring = false;
    public String pendingSku="";

    public String defaultSku = PlayStoreConfig.vendingPackage;

    public boolean isEnabled = true;
}
