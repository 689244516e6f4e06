/*
 * Provides the whitelist operations: add, remove by package, clear, list and count. Each fetches
 * the shared CleanDatabase for the application context and runs one action class through the
 * helper's use. The three writing methods call WhitelistChangeNotifier.notifyChanged only after
 * the write returns. Every method catches Exception, reports it to the analytics sink when one
 * exists and does not rethrow. The reading methods then return an empty list or zero, so a failure
 * looks the same as an empty whitelist.
 */
package app.clean;

import android.content.Context;

import java.util.List;

import kotlin.collections.CollectionsKt;

import app.junk.whitelist.JunkEntry;
import app.observe.WhitelistChangeNotifier;

import analytics2.Analytics;
import analytics.AnalyticsEventSink;

import kotlin.jvm.internal.Intrinsics;

/**
 * Управляет белым списком пакетов, исключённых из очистки.
 */
public final class WhiteListManager {
    /**
     * Only its application context is ever used.
     */
    private final Context context;

    public WhiteListManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Adding a package that is already listed makes insert return -1 without throwing. That result
     * is not checked, so listeners are still notified.
     */
    public final void addEntry(JunkEntry item) {
        Intrinsics.checkNotNullParameter(item, "item");
        try {
            CleanDatabase.Companion companion = CleanDatabase.companion;
            Context applicationContext = WhiteListManager.this.context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            companion.get(applicationContext).use(new InsertEntryAction(item));
            // The notification is sent only after the write returns, so a listener that re-reads
            // sees the new state. If the write throws, this line is skipped.
            WhitelistChangeNotifier.notifyChanged();
        } catch (Exception e) {
            // When no sink is set, the exception is dropped silently.
            AnalyticsEventSink sink = Analytics.instance.getEventSink();
            if (sink != null) {
                sink.reportException(e);
            }
        }
    }

    /**
     * Removing a package that is not listed deletes nothing, but listeners are still notified.
     */
    public final void removePackage(String pkgName) {
        Intrinsics.checkNotNullParameter(pkgName, "pkgName");
        try {
            CleanDatabase.Companion companion = CleanDatabase.companion;
            Context applicationContext = WhiteListManager.this.context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            companion.get(applicationContext).use(new DeleteEntryAction(pkgName));
            WhitelistChangeNotifier.notifyChanged();
        } catch (Exception e) {
            AnalyticsEventSink sink = Analytics.instance.getEventSink();
            if (sink != null) {
                sink.reportException(e);
            }
        }
    }

    public final void clearAll() {
        try {
            CleanDatabase.Companion companion = CleanDatabase.companion;
            Context applicationContext = WhiteListManager.this.context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            companion.get(applicationContext).use(ClearEntriesAction.instance);
            WhitelistChangeNotifier.notifyChanged();
        } catch (Exception e) {
            AnalyticsEventSink sink = Analytics.instance.getEventSink();
            if (sink != null) {
                sink.reportException(e);
            }
        }
    }

    public final List<JunkEntry> getEntries() {
        try {
            CleanDatabase.Companion companion = CleanDatabase.companion;
            Context applicationContext = WhiteListManager.this.context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            // The action is declared with a wildcard list type, so the result is cast to the
            // concrete list type returned here.
            return (List<JunkEntry>) companion.get(applicationContext).use(QueryEntriesAction.instance);
        } catch (Exception e) {
            AnalyticsEventSink sink = Analytics.instance.getEventSink();
            if (sink != null) {
                sink.reportException(e);
            }
            // Callers get an empty list rather than null or an exception.
            return CollectionsKt.emptyList();
        }
    }

    public final long getCount() {
        try {
            CleanDatabase.Companion companion = CleanDatabase.companion;
            Context applicationContext = WhiteListManager.this.context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            // COUNT(*) always returns a value, so unboxing with longValue has a Long to read.
            return companion.get(applicationContext).use(CountEntriesAction.instance).longValue();
        } catch (Exception e) {
            AnalyticsEventSink sink = Analytics.instance.getEventSink();
            if (sink != null) {
                sink.reportException(e);
            }
            return 0L;
        }
    }
}
