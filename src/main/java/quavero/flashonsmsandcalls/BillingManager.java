/*
 * Tracks whether the "full.version" in-app product is owned, pending or not bought, and drives its
 * purchase through a single shared BillingClient. The constructor builds the client with this
 * object as its listener. On a successful setup it syncs existing purchases and caches the product
 * details. checkFullVersion is the entry point for a purchase: it uses the cache or rebuilds the
 * client, then startPurchaseFlow re-checks purchases before launching the flow. Results go into
 * the atomic state, are saved through FlashUtils under stateKey and are announced by a local
 * "ACTION_APP_STATE_CHANGED" broadcast. UI work is posted to the main looper and skipped while
 * activity is null.
 */
package quavero.flashonsmsandcalls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The same object is passed to the builder's d(this) and to every acknowledgement call, so
 * purchase updates arrive in a(BillingResult, List) and acknowledgement results in
 * b(BillingResult).
 */
public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Created lazily by getInstance; the private constructor means this is the only way to get
     * one.
     */
    private static BillingManager instance = null;
    /**
     * Passed with every state this class records to FlashUtils.isStoredPresetValue and
     * FlashUtils.saveRandomValue.
     */
    private final PreferenceKeys stateKey = new PreferenceKeys();
    /**
     * Strings, preferences, the main looper and broadcasts all go through this application
     * context, so the singleton keeps no reference to the context it was created with.
     */
    private final Context appContext;
    /**
     * Every UI step checks this for null, and each posted Runnable checks it again because it can
     * change between posting and running.
     */
    ActivityMain activity = null;
    /**
     * Not final because checkFullVersion replaces it with a freshly built client.
     */
    private BillingClient billingClient;
    /**
     * Purchases match when their product list contains this id; product details match only on an
     * exact equals.
     */
    private final String productId = "full.version";
    /**
     * Both product-detail callbacks replace the whole contents under a lock on this list, and
     * checkFullVersion reads it under the same lock.
     */
    private final ArrayList<ProductDetails> productDetailsList = new ArrayList<>();

    /**
     * Holds 0 to 3 in PurchaseState ordinal order and starts at 0 (UNKNOWN) until a purchase query
     * or update calls setState.
     */
    private final AtomicInteger state = new AtomicInteger(PurchaseState.UNKNOWN.ordinal());

    private BillingManager(Context context) {
        appContext = context.getApplicationContext();

        billingClient = BillingClient.e(context.getApplicationContext())
                .d(this)
                .b()
                .a();


        // If setup fails, or the b() callback fires, nothing happens here, so the state stays
        // UNKNOWN until syncPurchasesAndState runs again or checkFullVersion rebuilds the client.
        billingClient.h(new BillingClientStateListener() {
            @Override
            public void a(@NonNull BillingResult billingResult) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    // The sync and the detail query run independently, and either callback may
                    // finish first.
                    syncPurchasesAndState();
                    queryProductDetails();
                }
            }

            @Override
            public void b() {
            }
        });
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored once the instance
     * exists.
     */
    static BillingManager getInstance(Context context) {
        if (instance == null) instance = new BillingManager(context);
        return instance;
    }

    /**
     * Ignores results that are not OK or have a null list. A matching PURCHASED purchase activates
     * the full version, and a PENDING one only sets the state. Any other purchase state leaves
     * message null, so no dialog is shown.
     */
    @Override
    public void a(@NonNull BillingResult billingResult, List<Purchase> list) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                if (purchase.b().contains(productId)) {
                    String message = null;
                    if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                        message = appContext.getString(R.string.purchase_success);
                        setState(PurchaseState.FULL);

                        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                        // The check must come before saveRandomValue below overwrites the stored
                        // value, because it is the only place that decides whether the new-state
                        // alert flag is raised.
                        if (!FlashUtils.isStoredPresetValue(defaultSharedPref, stateKey)) {
                            SharedPreferences.Editor editor = defaultSharedPref.edit();
                            editor.putBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", true);
                            editor.apply();
                        }
                        FlashUtils.saveRandomValue(defaultSharedPref, stateKey, PurchaseState.FULL);

                        broadcastStateChanged();

                        // When purchase.f() is false, an acknowledgement built from purchase.d()
                        // is sent with this as listener, and the result ends up in the empty
                        // b(BillingResult).
                        if (!purchase.f()) {
                            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.b()
                                    .b(purchase.d())
                                    .a();
                            billingClient.a(acknowledgeParams, this);
                        }
                    } else if (purchase.c() == Purchase.PurchaseState.PENDING) {
                        message = appContext.getString(R.string.purchase_pending);
                        setState(PurchaseState.PURCHASE_PENDING);
                    }
                    if (activity != null && message != null) {
                        final String msg = message;
                        // The dialog is built on the main looper, because AlertDialog needs the UI
                        // thread.
                        new Handler(appContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null) {
                                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);;
                                    alertDialog.setMessage(msg);
                                    alertDialog.setPositiveButton(R.string.ok, null);
                                    alertDialog.show();

                                    // The message text tells the two cases apart. Once the success
                                    // dialog has been shown, the alert flag raised above is
                                    // cleared so the same news is not shown twice.
                                    if (msg.equals(appContext.getString(R.string.purchase_success))) {
                                        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                                        setShowNewStateAlert(false, defaultSharedPref);
                                    }
                                }

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Acknowledgement results are dropped, so a failed acknowledgement is not retried here; the
     * later sync or startPurchaseFlow paths acknowledge again when f() is false.
     */
    @Override
    public void b(BillingResult billingResult) {
    }

    /**
     * Shows the progress layout first, and each outcome path hides it again on the main looper. It
     * goes straight to startPurchaseFlow only when billingClient.c() is true and the cache holds
     * the product; otherwise it rebuilds the client and queries the details before starting the
     * flow.
     */
    void checkFullVersion() {
        if (activity != null) activity.progressLayout.setVisibility(View.VISIBLE);

        ProductDetails fullVersionProduct;
        synchronized (productDetailsList) {
            fullVersionProduct = findFullVersionProduct(productDetailsList);
        }
        if (billingClient.c() && fullVersionProduct != null) {
            startPurchaseFlow(fullVersionProduct);
        } else {
            // The old client has b() called before the field is replaced, and the new one gets the
            // same listener, so purchase updates still reach a(BillingResult, List).
            billingClient.b();
            billingClient = BillingClient.e(appContext)
                    .d(this)
                    .b()
                    .a();
            billingClient.h(new BillingClientStateListener() {
                @Override
                public void a(@NonNull BillingResult billingResult) {
                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                        QueryProductDetailsParams params = buildProductQueryParams();
                        billingClient.f(params, new ProductDetailsResponseListener() {
                            @Override
                            public void a(@NonNull BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                                    // The cache is refreshed here as well, so a later
                                    // checkFullVersion can use the fast path.
                                    synchronized (BillingManager.this.productDetailsList) {
                                        BillingManager.this.productDetailsList.clear();
                                        BillingManager.this.productDetailsList.addAll(productDetailsList);
                                    }
                                    // The callback parameter shadows the field, so this searches
                                    // the freshly returned list and does not need the lock.
                                    ProductDetails product = findFullVersionProduct(productDetailsList);
                                    if (product != null) {
                                        startPurchaseFlow(product);
                                    } else {
                                        // Reached when the query is OK but no entry has the exact
                                        // productId, including an empty or null list.
                                        new Handler(appContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null) {
                                                    activity.progressLayout.setVisibility(View.GONE);
                                                    activity.showMessageDialog(activity.getString(R.string.error), activity.getString(R.string.error_while_getting_product_details));
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    showBillingError(billingResult);
                                }
                            }
                        });
                    } else {
                        showBillingError(billingResult);
                    }
                }

                // A lost connection during this attempt only shows connection_failed and hides the
                // progress layout; it does not reconnect.
                @Override
                public void b() {
                    new Handler(appContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                activity.showMessageDialog(null, appContext.getString(R.string.connection_failed));
                                activity.progressLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Inverse of setState: for example, setState(FULL) stores 2, and this method maps 2 back to
     * FULL. Any value outside 1 to 3 reads as UNKNOWN.
     */
    PurchaseState getState() {
        final int stateId = state.get();
        if (stateId == 1) return PurchaseState.FREE;
        if (stateId == 2) return PurchaseState.FULL;
        if (stateId == 3) return PurchaseState.PURCHASE_PENDING;
        return PurchaseState.UNKNOWN;
    }

    /**
     * Walks the cache and keeps the offer token of the last entry whose id equals productId. If
     * nothing matches, the offer is null or reading it throws, the value set earlier is returned
     * unchanged.
     */
    String getOfferToken() {
        String tmpOfferToken = "";
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.b().equals(productId)) {
                try {
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.a();
                    if (oneTimePurchaseOfferDetails != null) {
                        tmpOfferToken = oneTimePurchaseOfferDetails.a();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return tmpOfferToken;
    }

    /**
     * Uses apply, so the write is queued in memory at once and saved to disk asynchronously.
     */
    void setShowNewStateAlert(boolean show, SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", show);
        editor.apply();
    }

    /**
     * Queries INAPP purchases. A non-OK result returns without touching the state. The first
     * matching purchase that is PURCHASED or PENDING decides the state and returns. Unlike the
     * FULL and FREE paths, the PENDING path neither saves the state nor broadcasts.
     */
    void syncPurchasesAndState() {

        billingClient.g(QueryPurchasesParams.a()
                        .b(BillingClient.ProductType.INAPP)
                        .a(),
                new PurchasesResponseListener() {
                    @Override
                    public void a(@NonNull BillingResult billingResult,
                                  @NonNull List<Purchase> purchasesList) {
                        final BillingResult billingResultTmp = billingResult;
                        final List<Purchase> purchasesListTmp = purchasesList;
                        if (billingResultTmp.b() != BillingClient.BillingResponseCode.OK) return;

                        for (Purchase purchase : purchasesListTmp) {
                            if (purchase.b().contains(productId)) {
                                if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                                    setState(PurchaseState.FULL);
                                    SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                                    if (!FlashUtils.isStoredPresetValue(defaultSharedPref, stateKey)) {
                                        SharedPreferences.Editor editor = defaultSharedPref.edit();
                                        editor.putBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", true);
                                        editor.apply();
                                    }

                                    FlashUtils.saveRandomValue(defaultSharedPref, stateKey, PurchaseState.FULL);

                                    broadcastStateChanged();

                                    if (!purchase.f()) {
                                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.b()
                                                .b(purchase.d())
                                                .a();
                                        billingClient.a(acknowledgeParams, BillingManager.this);
                                    }
                                    // Returns after the first purchased match, so later purchases
                                    // in the list are not examined.
                                    return;
                                } else if (purchase.c() == Purchase.PurchaseState.PENDING) {
                                    setState(PurchaseState.PURCHASE_PENDING);
                                    return;
                                }
                            }
                        }

                        // Reached on an OK result with no matching purchased or pending item. For
                        // example, an empty list, or one whose only purchase is for another
                        // product, sets FREE, saves it and broadcasts.
                        setState(PurchaseState.FREE);
                        FlashUtils.saveRandomValue(PreferenceManager.getDefaultSharedPreferences(appContext), stateKey, PurchaseState.FREE);
                        broadcastStateChanged();
                    }
                });
    }

    /**
     * Returns null for a null list or no exact match; otherwise the first match in list order.
     */
    private ProductDetails findFullVersionProduct(List<ProductDetails> productDetailsList) {
        if (productDetailsList == null) return null;
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.b().equals(productId)) {
                return productDetails;
            }
        }
        return null;
    }

    /**
     * Asks about just one product, productId, typed INAPP, so the returned list holds at most that
     * product.
     */
    private QueryProductDetailsParams buildProductQueryParams() {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>(1);
        list.add(
                QueryProductDetailsParams.Product.a()
                        .b(productId)
                        .c(BillingClient.ProductType.INAPP)
                        .a()
        );

        return QueryProductDetailsParams.a()
                .b(list)
                .a();
    }

    /**
     * Only an OK result replaces the cache; a failure leaves whatever it held before, possibly
     * nothing.
     */
    private void queryProductDetails() {
        QueryProductDetailsParams params = buildProductQueryParams();

        billingClient.f(params, new ProductDetailsResponseListener() {
            @Override
            public void a(@NonNull BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    synchronized (BillingManager.this.productDetailsList) {
                        BillingManager.this.productDetailsList.clear();
                        BillingManager.this.productDetailsList.addAll(productDetailsList);
                    }
                }
            }
        });
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that are registered
     * for this action get it.
     */
    private void broadcastStateChanged() {
        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(new Intent("ACTION_APP_STATE_CHANGED"));
    }

    /**
     * The numbers match the enum ordinals (FREE 1, FULL 2, PURCHASE_PENDING 3), which is what
     * getState and the initial UNKNOWN.ordinal() rely on.
     */
    private void setState(PurchaseState newState) {
        if (newState == PurchaseState.FREE) state.set(1);
        else if (newState == PurchaseState.FULL) state.set(2);
        else if (newState == PurchaseState.PURCHASE_PENDING) state.set(3);
        else state.set(0);
    }

    /**
     * Picks a text for four known response codes and a generic try-again text otherwise. It then
     * adds a line break, the error_code label, ": " and the numeric code.
     */
    private void showBillingError(BillingResult billingResult) {
        final String msg;
        final int responseCode = billingResult.b();

        if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            msg = appContext.getString(R.string.billing_service_unavailable)
                    + "\n"
                    + appContext.getString(R.string.error_code)
                    + ": "
                    + responseCode;
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            msg = appContext.getString(R.string.feature_not_supported)
                    + "\n"
                    + appContext.getString(R.string.error_code)
                    + ": "
                    + responseCode;
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            msg = appContext.getString(R.string.service_disconnected)
                    + "\n"
                    + appContext.getString(R.string.error_code)
                    + ": "
                    + responseCode;
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            msg = appContext.getString(R.string.service_time_out)
                    + "\n "
                    + appContext.getString(R.string.error_code)
                    + ": "
                    + responseCode;
        } else {
            msg = appContext.getString(R.string.error_occurred_try_again_later)
                    + "\n"
                    + appContext.getString(R.string.error_code)
                    + ": "
                    + responseCode;
        }

        // Runs on the main looper because it touches views, and it also hides the progress layout
        // left visible by checkFullVersion.
        new Handler(appContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.progressLayout.setVisibility(View.GONE);
                    activity.showMessageDialog(activity.getString(R.string.error), msg);
                }
            }
        });
    }

    /**
     * Re-queries INAPP purchases before launching the flow, so an item that is already pending or
     * owned is reported instead of being offered for sale again.
     */
    private void startPurchaseFlow(ProductDetails product) {
        if (product == null) {
            new Handler(appContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        activity.progressLayout.setVisibility(View.GONE);
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);;
                        alertDialog.setTitle(R.string.error);
                        alertDialog.setMessage(R.string.error_while_getting_product_details);
                        alertDialog.setPositiveButton(R.string.try_again_later, null);
                        alertDialog.show();
                    }
                }
            });
            return;
        }

        final ProductDetails productDetails = product;

        billingClient.g(
                QueryPurchasesParams.a()
                        .b(BillingClient.ProductType.INAPP)
                        .a(),
                new PurchasesResponseListener() {
                    @Override
                    public void a(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        // A non-OK result skips the loop and falls through to launching the flow.
                        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                if (purchase.b().contains(productId)) {
                                    if (purchase.c() == Purchase.PurchaseState.PENDING) {
                                        setState(PurchaseState.PURCHASE_PENDING);
                                        new Handler(appContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null) {
                                                    activity.showMessageDialog(null, activity.getString(R.string.purchase_pending));
                                                    activity.progressLayout.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                        // Returns without saving or broadcasting, in line with the
                                        // pending path of syncPurchasesAndState.
                                        return;
                                    } else if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                                        setState(PurchaseState.FULL);
                                        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                                        if (!FlashUtils.isStoredPresetValue(defaultSharedPref, stateKey)) {
                                            setShowNewStateAlert(true, defaultSharedPref);
                                        }

                                        FlashUtils.saveRandomValue(defaultSharedPref, stateKey, PurchaseState.FULL);

                                        broadcastStateChanged();

                                        if (!purchase.f()) {
                                            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.b()
                                                    .b(purchase.d())
                                                    .a();
                                            billingClient.a(acknowledgeParams, BillingManager.this);
                                        }

                                        new Handler(appContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null) {
                                                    activity.showMessageDialog(
                                                            null,
                                                            activity.getString(R.string.you_already_have_full_version)
                                                                    + " "
                                                                    + activity.getString(R.string.full_version_activated)
                                                    );
                                                    activity.progressLayout.setVisibility(View.GONE);
                                                    // The success has been shown here, so the alert flag
                                                    // raised above is cleared.
                                                    setShowNewStateAlert(false, PreferenceManager.getDefaultSharedPreferences(appContext));
                                                }
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }

                        // Reached when the query is not OK or finds no pending or purchased match.
                        // The flow is built and run on the main looper, with activity checked
                        // again there.
                        new Handler(appContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.a()
                                        .b(productDetails)
                                        .a());

                                BillingFlowParams billingFlowParams = BillingFlowParams.a()
                                        .b(productDetailsParamsList)
                                        .a();

                                if (activity != null) {
                                    BillingResult purchaseResult = billingClient.d(activity, billingFlowParams);

                                    // ITEM_ALREADY_OWNED is treated as owned: the state is set,
                                    // saved and broadcast, with no acknowledgement or dialog. An
                                    // OK result changes nothing here and leaves the outcome to
                                    // a(BillingResult, List).
                                    if (purchaseResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                        setState(PurchaseState.FULL);
                                        FlashUtils.saveRandomValue(PreferenceManager.getDefaultSharedPreferences(appContext), stateKey, PurchaseState.FULL);
                                        broadcastStateChanged();
                                    } else if (purchaseResult.b() != BillingClient.BillingResponseCode.OK) {
                                        showBillingError(purchaseResult);
                                    }

                                    // Hidden after every launch outcome, once the launch call has
                                    // returned.
                                    activity.progressLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Declaration order gives the ordinals 0 to 3 that setState, getState and the initial state
     * value use.
     */
    enum PurchaseState {
        UNKNOWN,
        FREE,
        FULL,
        PURCHASE_PENDING//last. If you add one after this, change setState method
    }
}
