/*
 * Download connect interceptor that runs OkDownload's network-policy checks for the task before it
 * opens the connection.
 */
package network;

import java.io.IOException;

import com.liulishuo.okdownload.OkDownload;

import com.liulishuo.okdownload.core.download.DownloadChain;

import com.liulishuo.okdownload.core.interceptor.Interceptor;

import com.liulishuo.okdownload.core.connection.DownloadConnection;

public class NetworkInterceptor implements Interceptor.Connect {
    @Override
    public DownloadConnection.Connected interceptConnect(DownloadChain chain) throws IOException {
        // Both checks run before any request is made; if either throws, the exception propagates
        // and getConnectionOrCreate is never reached.
        OkDownload.with()
                .downloadStrategy()
                .inspectNetworkOnWifi(chain.getTask());
        OkDownload.with()
                .downloadStrategy()
                .inspectNetworkAvailable();
        return chain.getConnectionOrCreate().execute();
    }
}
