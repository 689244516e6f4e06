package network;

import java.io.IOException;

import okdownload.OkDownload;

import download.DownloadChain;

import interceptor.ConnectInterceptor;

import connection.DownloadConnection;

public class NetworkInterceptor implements ConnectInterceptor {
    @Override
    public DownloadConnection.Connected interceptConnect(DownloadChain chain) throws IOException {
        // Both network checks run before execute(), so an exception from either one stops the
        // request before it is sent.
        OkDownload.with()
                .downloadStrategy()
                .inspectNetworkOnWifi(chain.getTask());
        OkDownload.with()
                .downloadStrategy()
                .inspectNetworkAvailable();
        return chain.getConnectionOrCreate().execute();
    }
}
