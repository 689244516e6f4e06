package filemanger.manager.iostudio.manager.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.fileexplore.FileWrapperEntry;
import app.fileexplore.FtpBinder;

import app.util.AppSettings;
import app.util.NetworkUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import java.util.Collections;

import org.apache.ftpserver.ftplet.FtpException;

import org.apache.ftpserver.listener.ListenerFactory;

public class FtpService extends Service {

    /**
     * The listener and getServerUrl both use this value, so the notification text matches the
     * bound port.
     */
    private final int port = 5568;
    /**
     * notify and cancel share this id, so stopServer removes the notification posted after
     * startServer.
     */
    private final int notificationId = 837;
    public boolean anonymousLogin;
    private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private org.apache.ftpserver.FtpServer runningServer;// 服务实例
    private org.apache.ftpserver.FtpServerFactory serverBuilder;// 服务配置

    /**
     * The stop button is a PendingIntent back to this service with the stop action string and
     * request code 123, which onStartCommand matches. On O and later the platform builder posts on
     * the "Ftp" channel. Below O the compat builder is used, and FLAG_IMMUTABLE is added only on M
     * and later because the flag does not exist earlier.
     */
    private void showNotification() {
        String channelId = "Ftp";
        String notificationTitle = getString(R.string.ie);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Android 8.0及以上系统：使用Notification.Action
            Icon stopIcon = Icon.createWithResource(this, R.drawable.qp);
            Notification.Action stopAction = new Notification.Action.Builder(
                    stopIcon,
                    getResources().getString(R.string.du),
                    PendingIntent.getService(this, 123, new Intent(this, FtpService.class).setAction("FJOWJFOE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            ).build();

            notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.lw)
                    .setContentText("ftp://" + getServerUrl())
                    .addAction(stopAction)
                    .setOngoing(true)
                    .setContentTitle(notificationTitle)
                    .setAutoCancel(false)
                    .build();
        } else {
            // Android 8.0以下系统：使用NotificationCompat.Action
            NotificationCompat.Action stopAction = new NotificationCompat.Action(
                    R.drawable.qp,
                    getResources().getString(R.string.du),
                    PendingIntent.getService(this, 123, new Intent(this, FtpService.class).setAction("FJOWJFOE"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT)
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.lw)
                    .setContentText("ftp://" + getServerUrl())
                    .addAction(stopAction)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentTitle(getResources().getString(R.string.ie));

            notification = builder.build();

        }

        // 显示通知
        mNotificationManager.notify(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new FtpBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.createNotificationChannels(this);
    }

    public String getServerUrl() {
        return "" + NetworkUtils.getLocalIpAddress() + ":" + port;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * False both before the first start and after the server reports that it has stopped.
     */
    public boolean isRunning() {
        return runningServer != null && !runningServer.isStopped();
    }

    @Override
    public void onDestroy() {
        Log.i("flkel", "onDestroy: ");
        stopServer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the notification's stop action does anything; other start intents just return.
        // START_NOT_STICKY keeps the system from recreating the service after killing it.
        if ("FJOWJFOE".equals(intent.getAction())) {
            stopServer();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stopSelf lets the service be destroyed once nothing keeps it bound; onDestroy then stops
        // the server.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * If the server is not running, the new path is only stored for the next startServer. If it is
     * running, the server is stopped, the calling thread spins until isStopped reports true, and a
     * fresh server starts with the new home directory.
     */
    public void setRootPath(String path) {
        rootPath = path;
        if (isRunning()) {
            stopServer();
            // 等待服务完全停止后再重新启动
            while (!runningServer.isStopped()) {
            }
            startServer();
        }
    }

    /**
     * Builds a new factory, listener, connection config and user on every call, so settings such
     * as rootPath and the hidden-file setting are read again at each start.
     */
    public void startServer() {
        //构建新的ftp服务
        serverBuilder = new org.apache.ftpserver.FtpServerFactory();
        //建立一个ftp监听,端口号为5568
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        serverBuilder.addListener("default", listenerFactory.createListener());
        org.apache.ftpserver.ConnectionConfigFactory properties = new org.apache.ftpserver.ConnectionConfigFactory();
        properties.setAnonymousLoginEnabled(true);
        serverBuilder.setConnectionConfig(properties.createConnectionConfig());
        FileWrapperEntry.setShowHidden(AppSettings.isShowHidden());
        anonymousLogin = AppSettings.isShowHidden();
        //添加用户
        org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
        user.setName("anonymous");
        user.setAuthorities(Collections.singletonList(new org.apache.ftpserver.usermanager.impl.WritePermission()));
        user.setHomeDirectory(rootPath);

        // The custom FileSystemFactory is installed only on API levels 23 through 29, from M up to
        // but not including R. Other levels keep the library's default file system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            serverBuilder.setFileSystem(new FtpSessionFactory());
        }

        // A failure to save the user is only printed; the server is still created and started.
        try {                      //把设置好的用户放进去
            serverBuilder.getUserManager().save(user);
        } catch (FtpException e) {
            e.printStackTrace();
        }
        runningServer = serverBuilder.createServer();
        // The notification is posted only when start() returns without throwing. Start errors are
        // printed and leave no notification.
        try {
            runningServer.start();
            showNotification();

        } catch (FtpException | org.apache.ftpserver.FtpServerConfigurationException | IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * The notification is cancelled every time. The stop and the in-package broadcast happen only
     * for a server that is still running, so repeated calls broadcast once.
     */
    public void stopServer() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        if (runningServer != null && !runningServer.isStopped()) {
            runningServer.stop();
            Intent re = new Intent("FJOWJFOE");
            re.setPackage(getPackageName());
            MyApplication.requireApp().sendBroadcast(re);
        }
    }
}
