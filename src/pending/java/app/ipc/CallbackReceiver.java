/*
 * Makes a result callback that can be carried across processes in a Parcel. In the sending
 * process, writeToParcel lazily creates a local StubBinder and writes it into the parcel. The
 * receiving process rebuilds the object around a RemoteService proxy for that binder. A call to
 * notifyResult on the proxy reaches the stub in the first process, which passes code and data to
 * onResult for subclasses to override.
 */
package app.ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 可通过 Parcel 传递的结果回调，结果经 Binder 回传到 onResult
 */
@SuppressLint("BanParcelableUsage")
public class CallbackReceiver implements Parcelable {
    final boolean isDead = false;
    final Handler handler = null;
    /**
     * Holds either the local stub, set on the first write, or the proxy read by the parcel
     * constructor.
     */
    RemoteService service;

    public static final Creator<CallbackReceiver> CREATOR = new Creator<CallbackReceiver>() {

        @Override
        public CallbackReceiver createFromParcel(Parcel source) {
            return new CallbackReceiver(source);
        }

        @Override
        public CallbackReceiver[] newArray(int size) {
            return new CallbackReceiver[size];
        }
    };

    CallbackReceiver(Parcel source) {
        // Following the usual Binder pattern, asInterface gives the local stub itself when the
        // binder lives in this process, and a proxy otherwise.
        this.service = RemoteService.Stub.asInterface(source.readStrongBinder());
    }

    protected void onResult(int code, Bundle options) {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Synchronized so that concurrent writes create only one stub, and every parcel carries the
     * same binder.
     */
    @Override
    synchronized public void writeToParcel(Parcel dest, int flags) {
        // при первой записи создаём локальный Binder
        if (service == null) {
            service = new StubBinder();
        }
        dest.writeStrongBinder(service.asBinder());
    }

    class StubBinder extends RemoteService.Stub {
        @Override
        public void notifyResult(int code, Bundle data) {
            // handler is fixed at null, so the else branch runs and onResult is called on the
            // thread that delivers the Binder call.
            if (handler != null) {
                handler.post(new ResultRunnable(code, data));
            } else {
                onResult(code, data);
            }
        }
    }

    class ResultRunnable implements Runnable {
        final int code;
        final Bundle data;

        ResultRunnable(int code, Bundle data) {
            this.code = code;
            this.data = data;
        }

        @Override
        public void run() {
            onResult(code, data);
        }
    }
}
