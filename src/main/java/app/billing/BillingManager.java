/*
 * Wraps the Play Billing client for the whole app. startConnection builds the client and, once
 * setup succeeds, reads owned in-app and subscription purchases. initialize uses that result to
 * set the ad-free state, then loads the two product prices. A purchase first fetches the product
 * details, then launches the store flow; onPurchasesUpdated receives the outcome and acknowledges
 * it if needed before PurchaseListener and then every BillingListener hears of it. All calls share
 * one client, one PurchaseListener, the last request code and the current BillingState, so
 * initialize must run before prices, purchases or restores do anything.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import filemanger.manager.iostudio.manager.MyApplication;

import app.unlock.AdPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***
 * <p>
 * Google Play billing: connection, purchase queries and purchase flow
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Replaced by each startConnection call and null until the first one; every store operation
     * checks isClientReady first, except the acknowledge call in handlePurchase.
     */
    private BillingClient billingClient;
    /**
     * Single receiver of low-level purchase success and error; initialize installs one that
     * forwards into the BillingListener fan-out.
     */
    private PurchaseListener listener;

    private static void runQueryCallback(ProductDetailsCallback callback,
                                         List<ProductDetails> list) {
        callback.onResult(list);
    }

    /**
     * Keeps the store response code, so listeners can tell the store's own outcomes apart from the
     * -1 this class uses for local failures.
     */
    private static BillingError toBillingError(BillingResult result) {
        return new BillingError(result.getResponseCode(), result.getDebugMessage());
    }

    /**
     * Walks every pricing phase of every offer, and a later match overwrites an earlier one. A
     * zero-price phase marks its offer as free. A paid phase counts only with recurrence mode 1,
     * which the billing library names INFINITE_RECURRING. Example: offer A has a free phase and
     * then a recurring paid phase, so both tokens become A's and A is returned. If no free phase
     * exists, the last recurring paid offer wins, and the result is null when neither kind exists.
     */
    private static String getSubscriptionOfferToken(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // 付费阶段的 offerToken
        String tokenForPayment = null;
        // 免费阶段的 offerToken
        String tokenForFree = null;

        if (offers != null && !offers.isEmpty()) {
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase phase : phases) {
                    if (phase.getPriceAmountMicros() == 0) {
                        // 价格为 0 则代表免费
                        tokenForFree = offer.getOfferToken();
                    } else {
                        if (phase.getRecurrenceMode() == 1) {
                            tokenForPayment = offer.getOfferToken();
                        }
                    }
                }
            }
        }

        // 如果有免费方式就返回免费，反则付费
        return tokenForFree == null ? tokenForPayment : tokenForFree;
    }

    /**
     * Uses the same scan as getSubscriptionOfferToken but keeps the phases themselves, so the last
     * zero-price phase and the last recurring paid phase win, and either may be null.
     * getYearlyPrice reads paidPhase from it.
     */
    public static PhasePair buildPhasePair(ProductDetails productDetails) {
        ProductDetails.PricingPhase tokenForPayment = null;
        ProductDetails.PricingPhase tokenForFree = null;

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase phase : phases) {
                    if (phase.getPriceAmountMicros() == 0) {
                        // 价格为 0 则代表免费
                        tokenForFree = phase;
                    } else {
                        if (phase.getRecurrenceMode() == 1) {
                            tokenForPayment = phase;
                        }
                    }
                }
            }
        }

        return new PhasePair(tokenForPayment, tokenForFree);
    }

    /***
     * billing client is connected and ready
     */
    private boolean isClientReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Billing callbacks that reach listeners or callbacks pass through here. The exceptions are
     * the error paths in onPurchasesUpdated and launchBillingFlow, which call the listener
     * directly on whatever thread they run on.
     */
    private void runOnMain(Runnable runnable) {
        MyApplication.requireApp().runOnMainThread(runnable);
    }

    /***
     * query in-app and subscription purchases
     */
    public void queryInAppPurchases(PurchasesCallback callback) {
        // When the client is not ready the callback is never called, so callers that need an
        // answer must check readiness themselves, as restorePurchases does.
        if (!isClientReady()) {
            return;
        }
        // Queries run one after the other: the in-app result is carried into querySubsPurchases,
        // which merges it with the subscription result before calling back once.
        queryPurchasesByType("inapp",
                (inAppSuccess, inAppPurchases) -> querySubsPurchases(callback, inAppSuccess, inAppPurchases));
    }

    /**
     * Reached only after an acknowledge attempt, so an acknowledge failure is reported as an error
     * even though the purchase itself went through.
     */
    private void notifyPurchaseResult(BillingResult billingResult,
                                      PurchaseResult result) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (listener != null) {
                listener.onSuccess(result);
            }
        } else {
            if (listener != null) {
                listener.onError(toBillingError(billingResult));
            }
        }
    }

    private void notifyPurchaseSuccess(PurchaseResult result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    private void handlePurchase(Purchase purchase,
                                PurchaseResult purchaseResult) {
        // Pending or other non-purchased states are dropped silently; nothing reaches the listener
        // for them here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // Unacknowledged purchases are acknowledged before success is reported, so a success
        // notice always follows a completed acknowledge with an OK answer or an already
        // acknowledged purchase.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(ackParams,
                    (BillingResult billingResult) -> onAcknowledgeResult(purchaseResult, billingResult));
        } else {
            runOnMain(() -> notifyPurchaseSuccess(purchaseResult));
        }
    }

    private void onAcknowledgeResult(PurchaseResult purchaseResult,
                                     BillingResult billingResult) {
        runOnMain(() -> notifyPurchaseResult(billingResult, purchaseResult));
    }

    public void queryProductDetails(List<String> skuStringList,
                                    String productType,
                                    ProductDetailsCallback callback) {
        // Returns without calling back when the client is not ready, which also means purchase()
        // reports nothing in that case.
        if (!isClientReady()) {
            return;
        }
        List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>(skuStringList.size());
        for (String sku : skuStringList) {
            queryProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductList)
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> onQueryComplete(callback, billingResult, productDetailsList));
    }

    private void onQueryComplete(ProductDetailsCallback callback,
                                 BillingResult billingResult,
                                 List<ProductDetails> productDetailsList) {
        // The store's response code is ignored here; a failed query reaches the callback as
        // whatever list the store passed, and launchBillingFlow and loadPrices treat null or empty
        // as not found.
        runOnMain(() -> runQueryCallback(callback, productDetailsList));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {

        Log.v("IABv3", "onPurchasesUpdated: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());

        // An OK answer with a null or empty list does nothing. Any other code, including a user
        // cancel, goes to onError on the thread that delivered it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    // Each purchase gets its own result, and handlePurchase may report it
                    // asynchronously after an acknowledge.
                    PurchaseResult result = new PurchaseResult();
                    result.setOrderId(purchase.getOrderId());
                    result.setPurchaseTime(purchase.getPurchaseTime());
                    result.setSkus(purchase.getProducts());
                    result.setToken(purchase.getPurchaseToken());
                    handlePurchase(purchase, result);
                }
            }
        } else {
            if (listener != null) {
                listener.onError(toBillingError(billingResult));
            }
        }
    }

    /**
     * Overwrites any earlier listener; initialize relies on this to install its forwarding
     * listener.
     */
    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    private void queryPurchasesByType(String productType,
                                      PurchasesCallback callback) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> collectPurchases(callback, billingResult, purchases));
    }

    private static void collectPurchases(PurchasesCallback callback,
                                         BillingResult billingResult,
                                         List<Purchase> purchases) {
        List<PurchaseResult> list = new ArrayList<>();
        // Only PURCHASED entries are kept. A non-OK answer yields false with an empty list, so
        // callers can never get stale data together with a failure flag.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                PurchaseResult result = new PurchaseResult();
                result.setToken(purchase.getPurchaseToken());
                result.setPurchaseTime(purchase.getPurchaseTime());
                result.setSkus(purchase.getProducts());
                result.setOrderId(purchase.getOrderId());
                list.add(result);
            }
            callback.onResult(true, list);
        } else {
            callback.onResult(false, list);
        }
    }

    private void querySubsPurchases(PurchasesCallback callback,
                                    boolean inAppSuccess,
                                    List<PurchaseResult> inAppPurchases) {
        queryPurchasesByType("subs",
                (subsSuccess, subsPurchases) -> mergePurchases(inAppPurchases, inAppSuccess, callback, subsSuccess, subsPurchases));
    }

    private void mergePurchases(List<PurchaseResult> inAppPurchases,
                                boolean inAppSuccess,
                                PurchasesCallback callback,
                                boolean subsSuccess,
                                List<PurchaseResult> subsPurchases) {
        List<PurchaseResult> combined = new ArrayList<>(inAppPurchases.size() + subsPurchases.size());
        combined.addAll(inAppPurchases);
        combined.addAll(subsPurchases);
        // True when either query answered OK; the list then holds only the purchases from the side
        // or sides that succeeded. Example: in-app fails and subscriptions return one purchase, so
        // the result is true with one item.
        boolean anySuccess = inAppSuccess | subsSuccess;
        runOnMain(() -> notifyPurchasesCallback(callback, anySuccess, combined));
    }

    private static void notifyPurchasesCallback(PurchasesCallback callback,
                                                boolean success,
                                                List<PurchaseResult> list) {
        callback.onResult(success, list);
    }

    // start purchase
    public void purchase(Activity activity,
                         String sku,
                         String productType) {
        // The activity is held weakly while the product query is pending, so a closed screen can
        // still be collected; launchBillingFlow checks it again before use.
        WeakReference<Activity> ref = new WeakReference<>(activity);
        queryProductDetails(Collections.singletonList(sku), productType,
                (List<ProductDetails> list) -> launchBillingFlow(ref, list));
    }

    private void launchBillingFlow(WeakReference<Activity> activityRef,
                                   List<ProductDetails> list) {
        Activity activity = activityRef.get();
        // A missing, finishing or collected activity or a not-ready client ends the flow with no
        // error callback.
        if (!isClientReady() || activity == null || activity.isFinishing()) {
            return;
        }
        if (list == null || list.isEmpty()) {
            if (listener != null) {
                listener.onError(new BillingError(-1, "Sku not found"));
            }
            return;
        }
        // Only the first product is used; purchase() always asks for a single id.
        ProductDetails details = list.get(0);
        String offerToken = null;
        // In-app products need one-time offer details, and subscriptions need an offer token from
        // getSubscriptionOfferToken. Any other type goes ahead without an offer token.
        if (details.getProductType().equals("inapp")) {
            if (details.getOneTimePurchaseOfferDetails() == null) {
                if (listener != null) {
                    listener.onError(new BillingError(-1, "OneTimePurchaseOfferDetails is null"));
                }
                return;
            }
        } else if (details.getProductType().equals("subs")) {
            offerToken = getSubscriptionOfferToken(details);
            if (TextUtils.isEmpty(offerToken)) {
                if (listener != null) {
                    listener.onError(new BillingError(-1, "SubscriptionOfferDetails is null"));
                }
                return;
            }
        }

        // Set the parameters for the offer that will be presented
        // in the billing flow.
        BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        if (offerToken != null) {
            productParamsBuilder.setOfferToken(offerToken);
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(productParamsBuilder.build());

        // Launch the billing flow.
        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);
        // An OK answer only means the store screen opened; the real outcome arrives later in
        // onPurchasesUpdated.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (listener != null) {
                listener.onError(toBillingError(billingResult));
            }
        }
    }

    public void startConnection(Context context,
                                PurchasesCallback callback) {
        // Builds a new client on every call and registers this object for purchase updates;
        // pending purchases must be enabled or the builder rejects the client.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a failed setup the callback is never called, so initialize then neither
                // applies owned purchases nor loads prices.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e("IABv3", "onBillingSetupFinished: not prepared");
                    return;
                }
                queryInAppPurchases(callback);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here; the client stays not ready until initialize is called
                // again, which then rebuilds it.
                Log.v("IABv3", "onBillingServiceDisconnected");
            }
        });
    }

    // ---- App-wide billing facade: one connection, the owned purchases and the listeners ----

    public static final String SKU_REMOVE_ADS = "files.fileexplorer.filemanager.removeads";
    public static final String SKU_YEARLY = "xfolder.sub.yearly";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static BillingManager instance;

    /**
     * Iterated over a copy everywhere, so a listener may add or remove itself while it is being
     * notified.
     */
    private final List<BillingListener> billingListeners = new ArrayList<>();
    /**
     * Starts not ad-free and changes only through setState; nothing here reads the saved AdPrefs
     * values back.
     */
    private BillingState state = new BillingState(false, false);
    /**
     * Last code given to purchaseInApp or purchaseSubscription, starting at 0. It goes with every
     * purchase result and error, whichever request caused it.
     */
    private int pendingRequestCode;
    /**
     * Both details stay null until loadPrices gets a non-empty answer, and the price getters
     * return empty strings until then.
     */
    private ProductDetails removeAdDetails;
    private ProductDetails yearlyDetails;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Connects once, reads what the account owns and the two product prices. Purchases come only
     * from the store; a failed or unpaid answer leaves ads on.
     */
    public void initialize() {
        // A connected client means setup already ran, so repeated calls cost nothing; after a
        // disconnect this rebuilds the client and listener.
        if (isClientReady()) {
            return;
        }
        setListener(new PurchaseListener() {
            @Override
            public void onSuccess(PurchaseResult res) {
                onPurchased(res);
            }

            @Override
            public void onError(BillingError error) {
                // Local failures arrive with code -1; store failures arrive with the store's
                // response code.
                notifyPurchaseResult(false, error.getCode());
            }
        });
        startConnection(MyApplication.requireApp(), (success, list) -> {
            if (success) {
                applyOwned(list);
            }
            // Runs whether or not the purchase query succeeded, but only after a successful setup.
            loadPrices();
        });
    }

    /**
     * The two queries are independent; a failure or empty answer leaves the matching field
     * unchanged.
     */
    private void loadPrices() {
        queryProductDetails(Collections.singletonList(SKU_REMOVE_ADS), "inapp", list -> {
            if (list != null && !list.isEmpty()) {
                removeAdDetails = list.get(0);
            }
        });
        queryProductDetails(Collections.singletonList(SKU_YEARLY), "subs", list -> {
            if (list != null && !list.isEmpty()) {
                yearlyDetails = list.get(0);
            }
        });
    }

    /** Sets the state from the purchases the store reports as owned. */
    private void applyOwned(List<PurchaseResult> owned) {
        boolean removeAds = false;
        boolean yearly = false;
        for (PurchaseResult result : owned) {
            List<String> skus = result.getSkus();
            if (skus == null) {
                continue;
            }
            removeAds |= skus.contains(SKU_REMOVE_ADS);
            yearly |= skus.contains(SKU_YEARLY);
        }
        // Yearly implies ad-free. Example: only remove-ads owned gives (true, false); only yearly
        // gives (true, true); nothing owned gives (false, false), which clears an earlier ad-free
        // state.
        setState(new BillingState(removeAds || yearly, yearly));
    }

    private void onPurchased(PurchaseResult result) {
        List<String> skus = result.getSkus();
        // A yearly purchase sets both flags. A remove-ads purchase keeps the earlier yearly flag.
        // A purchase of any other product changes no state and is reported as unsuccessful.
        boolean yearly = skus != null && skus.contains(SKU_YEARLY);
        boolean removeAds = yearly || (skus != null && skus.contains(SKU_REMOVE_ADS));
        if (removeAds) {
            setState(new BillingState(true, yearly || state.isYearly()));
        }
        // Code 0 is also the billing library's OK response code.
        notifyPurchaseResult(removeAds, 0);
    }

    private void setState(BillingState newState) {
        state = newState;
        // Persists first and then notifies, so listeners that read AdPrefs see the new values.
        AdPrefs.saveState(newState.isAdFree(), newState.isYearly());
        for (BillingListener l : new ArrayList<>(billingListeners)) {
            l.onStateChanged(newState);
        }
    }

    private void notifyPurchaseResult(boolean success, int code) {
        for (BillingListener l : new ArrayList<>(billingListeners)) {
            l.onPurchaseResult(pendingRequestCode, success, code);
        }
    }

    public BillingState getState() {
        return state;
    }

    public void addListener(BillingListener listener) {
        // A listener is never added twice; removal of an absent listener does nothing.
        if (!billingListeners.contains(listener)) {
            billingListeners.add(listener);
        }
    }

    public void removeListener(BillingListener listener) {
        billingListeners.remove(listener);
    }

    public void purchaseInApp(Activity activity, int requestCode, String sku) {
        pendingRequestCode = requestCode;
        purchase(activity, sku, "inapp");
    }

    public void purchaseSubscription(Activity activity, int requestCode, String sku) {
        pendingRequestCode = requestCode;
        purchase(activity, sku, "subs");
    }

    /**
     * Always treats the product as one-time, whatever sku is passed.
     */
    public void launchPurchase(Activity activity, int requestCode, String sku) {
        purchaseInApp(activity, requestCode, sku);
    }

    /**
     * Asks the store again what the account owns. callback gets true when something that removes
     * ads was found; listener, if given, gets the query result.
     */
    public void restorePurchases(RestoreCallback callback, Listener listener) {
        // Both receivers get a negative answer at once when the client is not connected.
        if (!isClientReady()) {
            if (callback != null) {
                callback.onResult(false);
            }
            if (listener != null) {
                listener.onQueryResult(new Result(false));
            }
            return;
        }
        queryInAppPurchases((success, list) -> {
            if (success) {
                applyOwned(list);
            }
            // A failed query leaves the state as it was but still reports false, even if the
            // account was ad-free before.
            boolean restored = success && state.isAdFree();
            if (callback != null) {
                callback.onResult(restored);
            }
            Result result = new Result(restored);
            // A listener passed here that is also registered through addListener receives the
            // result twice.
            if (listener != null) {
                listener.onQueryResult(result);
            }
            for (BillingListener l : new ArrayList<>(billingListeners)) {
                l.onQueryResult(result);
            }
        });
    }

    /** Formatted price of the one-time remove-ads product, empty until the store answered. */
    public String getRemoveAdPrice() {
        // Empty until loadPrices stored the details and the store supplied a one-time offer.
        if (removeAdDetails == null || removeAdDetails.getOneTimePurchaseOfferDetails() == null) {
            return "";
        }
        return removeAdDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public String getPriceText() {
        return getRemoveAdPrice();
    }

    /** Formatted price of the paid phase of the yearly subscription, empty until known. */
    public String getYearlyPrice() {
        if (yearlyDetails == null) {
            return "";
        }
        // Uses the last recurring paid phase found by buildPhasePair; free trial phases never show
        // here.
        ProductDetails.PricingPhase paid = buildPhasePair(yearlyDetails).paidPhase;
        return paid == null ? "" : paid.getFormattedPrice();
    }

    /**
     * The price before a discount of the given percent, i.e. what the remove-ads price would be
     * without the discount, in the product's currency.
     */
    public String getDiscountedPrice(int percent) {
        // Percents outside 1 to 99 give the plain price; this also keeps the divisor 100 - percent
        // positive.
        if (removeAdDetails == null || removeAdDetails.getOneTimePurchaseOfferDetails() == null
                || percent <= 0 || percent >= 100) {
            return getRemoveAdPrice();
        }
        ProductDetails.OneTimePurchaseOfferDetails offer = removeAdDetails.getOneTimePurchaseOfferDetails();
        // Converts micros to units, then undoes the discount. Example: 1,990,000 micros at 50
        // percent gives 1.99 × 100 / 50 = 3.98.
        double full = offer.getPriceAmountMicros() / 1_000_000.0 * 100 / (100 - percent);
        try {
            // Formats in the device locale but with the product's currency, so symbol and decimals
            // match what the store charges.
            java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance();
            format.setCurrency(java.util.Currency.getInstance(offer.getPriceCurrencyCode()));
            return format.format(full);
        } catch (Exception e) {
            // Reached when the currency code is not accepted or formatting fails; it yields two
            // decimals and the raw code, such as 3.98 USD.
            return String.format(java.util.Locale.getDefault(), "%.2f %s", full, offer.getPriceCurrencyCode());
        }
    }

    /** What the account owns: ad-free after a remove-ads purchase or the yearly subscription. */
    public static class BillingState {
        private final boolean adFree;
        private final boolean yearly;

        public BillingState(boolean adFree, boolean yearly) {
            this.adFree = adFree;
            this.yearly = yearly;
        }

        public boolean isAdFree() {
            return adFree;
        }

        public boolean isYearly() {
            return yearly;
        }
    }

    /**
     * Outcome of a restore: true only when the query succeeded and the account is ad-free
     * afterwards.
     */
    public static class Result {
        private final boolean success;

        public Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public interface RestoreCallback {
        void onResult(boolean restored);
    }

    /** Screens that follow purchases: the result of a purchase, state changes, restore results. */
    public interface BillingListener {
        /**
         * message receives a response code: 0 on success, the store's code or -1 on error.
         */
        void onPurchaseResult(int requestCode, boolean success, int message);

        default void onStateChanged(BillingState state) {
        }

        default void onQueryResult(Result result) {
        }
    }

    /**
     * Adds nothing to BillingListener; restorePurchases takes it as its optional one-shot
     * receiver.
     */
    public interface Listener extends BillingListener {
    }

    /**
     * Low-level receiver used by the purchase path; only one is held at a time.
     */
    public interface PurchaseListener {
        void onSuccess(PurchaseResult res);

        void onError(BillingError error);
    }

    public interface ProductDetailsCallback {
        void onResult(List<ProductDetails> productDetailsList);
    }

    /**
     * When success is false, the list is empty, not null.
     */
    public interface PurchasesCallback {
        void onResult(boolean success, List<PurchaseResult> list);
    }
}
