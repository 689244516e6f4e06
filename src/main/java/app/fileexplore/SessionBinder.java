/*
 * Binder exposing a map from string keys to FileCopyTask objects; the HashMap is created on the
 * first getSessions call, and that same instance is returned afterwards.
 */
package app.fileexplore;

import android.os.Binder;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.HashMap;
import java.util.Map;

import filemanger.manager.iostudio.manager.service.FileCopyTask;

public final class SessionBinder extends Binder {
    private final Lazy sessions = LazyKt.lazy(
            () -> SessionBinder.sessions_delegate$lambda$0()
    );

    private static final HashMap sessions_delegate$lambda$0() {
        return new HashMap();
    }

    public final Map<String, FileCopyTask> getSessions() {
        return (Map) sessions.getValue();
    }
}
