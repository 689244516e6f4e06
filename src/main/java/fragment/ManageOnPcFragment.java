/*
 * Screen for running an FTP server through FtpService. onAttach binds the service and registers a
 * network callback, a broadcast receiver and EventBus, and onDestroy undoes each of them. Once the
 * binder arrives, updateState redraws the screen for running or stopped, and network changes, the
 * broadcast and the toggle button all go through scheduleUpdate to redraw on the main thread. The
 * checkbox edits the show-hidden setting while stopped and only displays anonymousLogin while
 * running. The path label opens a chooser, and a PathSelectedEvent changes the server root.
 */
package fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.Utils;

import app.fileexplore.FtpBinder;
import app.util.AppSettings;
import app.util.CommonUtils;
import app.util.IntentLauncher;
import app.util.NetworkUtils;
import app.util.ThemeManager;

import analytics2.Analytics;

import files.fileexplorer.filemanager.R;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.service.FtpService;

import event.FileHiddenEvent;
import event.PathSelectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ManageOnPcFragment extends ToolbarFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
   private FtpServiceConnection serviceConnection;
    /**
     * Null until the binder arrives; updateState and the toggle do nothing until then.
     */
    private FtpService ftpService;
    /**
     * Carries the delayed network redraws; onDestroy clears it so none runs after the fragment is
     * gone.
     */
    private final Handler handler = new Handler();
    private CheckBox enableCheckBox;
    private Button toggleButton;
    private TextView wifiInfoText;
    private TextView urlText;
    private TextView pathText;
    private NetworkStateCallback networkCallback;
    private ConnectivityManager connectivityManager;
    private TextView hintText;
    private TextView stepOneText;
    private TextView stepTwoText;
    private View stepOneContainer;
    private View stepTwoContainer;
    private View permissionContainer;
    private BroadcastReceiver refreshReceiver;

    /**
     * Each network change waits 500 ms on the handler, then scheduleUpdate moves the redraw to the
     * main thread.
     */
    class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            handler.postDelayed(ManageOnPcFragment.this::scheduleUpdate, 500);
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            handler.postDelayed(ManageOnPcFragment.this::scheduleUpdate, 500);
        }
    }

    private void updateState() {
        // Redraws requested before binding are dropped; onServiceConnected triggers the first one.
        if (ftpService == null) {
            return;
        }

        if (ftpService.isRunning()) {
            // If the server is still running but isWifiConnected() now fails, the server is stopped and the
            // screen redrawn through the stopped branch below.
            if(!com.blankj.utilcode.util.NetworkUtils.isWifiConnected()){
                ftpService.stopServer();

                scheduleUpdate();
            } else {
                stepOneText.setText(String.format("1.%s", getString(R.string.vw)));
                stepOneContainer.setVisibility(View.VISIBLE);
                stepTwoText.setVisibility(View.VISIBLE);
                stepTwoText.setText(String.format("2.%s", getString(R.string.gl)));
                stepTwoContainer.setVisibility(View.VISIBLE);

                // The listener is removed before the box shows anonymousLogin, so this display
                // change is not saved as the show-hidden setting by onCheckedChanged.
                enableCheckBox.setOnCheckedChangeListener(null);
                enableCheckBox.setChecked(ftpService.anonymousLogin);
                enableCheckBox.setEnabled(false);
                enableCheckBox.setAlpha(0.5f);

                String ipAddress = ftpService.getServerUrl();
                urlText.setText("ftp://" + ipAddress);
                pathText.setText(ftpService.getRootPath());
                toggleButton.setText(R.string.ux);
                toggleButton.setSelected(true);
            }
        } else {
            // Stopped state: the box shows the show-hidden setting again, and its listener is
            // reattached only after setChecked.
            stepOneText.setText(R.string.id);
            enableCheckBox.setEnabled(true);
            enableCheckBox.setAlpha(1f);
            enableCheckBox.setChecked(AppSettings.isShowHidden());
            enableCheckBox.setOnCheckedChangeListener(this);
            stepOneContainer.setVisibility(View.GONE);
            stepTwoText.setVisibility(View.GONE);
            stepTwoContainer.setVisibility(View.GONE);

            pathText.setText(ftpService.getRootPath());
            toggleButton.setText(R.string.uz);
            toggleButton.setSelected(false);
        }
        // Runs in both branches, so the Wi-Fi hint and the toggle label are refreshed last.
        updateStorageHint();
    }

    private void scheduleUpdate() {
        MyApplication.requireApp().runOnMainThread(this::updateState);
    }

    private void updateStorageHint() {
        boolean shouldShowUrl = com.blankj.utilcode.util.NetworkUtils.isWifiConnected();
        wifiInfoText.setText("");
        if (shouldShowUrl) {
            permissionContainer.setVisibility(View.GONE);
            // From Android O the hint is shown without a network name; older versions append
            // getWifiSsid().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hintText.setText(R.string.vx);
            } else {
                hintText.setText(R.string.vv);
                wifiInfoText.setText(String.format(" %s", NetworkUtils.getWifiSsid()));
            }
            if (ftpService != null && ftpService.isRunning()) {
                toggleButton.setText(R.string.ux);
            } else {
                toggleButton.setText(R.string.uz);
            }
        } else {
            // Without isWifiConnected() the button gets the ek label, and onClick sends a tap to the Wi-Fi
            // settings instead of toggling the server.
            permissionContainer.setVisibility(View.VISIBLE);
            toggleButton.setText(R.string.ek);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (serviceConnection != null && getActivity() != null) {
            getActivity().unbindService(serviceConnection);
            // A running server keeps its service alive after the screen closes. An idle one is
            // stopped here, because unbinding alone does not end a service started in onAttach.
            if(ftpService != null && !ftpService.isRunning()){
                ftpService.stopSelf();
            }
        }
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // Undoes the receiver and EventBus registrations made in onAttach. Both are tied to this
        // fragment's lifetime.
        MyApplication.requireApp().unregisterReceiver(refreshReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackPageView("ManageonPc");
    }

    private class FtpServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Other binder types are ignored, leaving ftpService null.
            if (service instanceof FtpBinder) {
                ftpService = ((FtpBinder) service).getService();
                scheduleUpdate();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.d7;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.kv);
    }

    @Override
    protected void initViews(View view) {
        wifiInfoText = view.findViewById(R.id.a77);
        hintText = view.findViewById(R.id.a75);
        stepOneText = view.findViewById(R.id.nf);
        stepTwoText = view.findViewById(R.id.nj);
        stepTwoContainer = view.findViewById(R.id.a5x);
        stepOneContainer = view.findViewById(R.id.a78);
        permissionContainer = view.findViewById(R.id.a76);
        // Step two stays hidden until updateState sees a running server.
        stepTwoText.setVisibility(View.GONE);
        stepTwoContainer.setVisibility(View.GONE);
        view.findViewById(R.id.a06).setOnClickListener(this);
        urlText = view.findViewById(R.id.mn);
        toggleButton = view.findViewById(R.id.ue);
        enableCheckBox = view.findViewById(R.id.gh);
        // Starts from the stored setting, before the service state is known.
        enableCheckBox.setChecked(AppSettings.isShowHidden());
        enableCheckBox.setOnCheckedChangeListener(this);
        pathText = view.findViewById(R.id.va);
        view.findViewById(files.fileexplorer.filemanager.R.id.top).setAlpha(ThemeManager.isDarkTheme() ? 0.8f : 1f);
        pathText.setOnClickListener(this);
        pathText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        toggleButton.setOnClickListener(this);
        // Sets the Wi-Fi hint right away; the server-dependent parts wait for the binder.
        updateStorageHint();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Once bound with the server running, updateState detaches this listener, so the locked
        // box never writes the setting.
        AppSettings.setShowHidden(isChecked);
        EventBus.getDefault().post(new FileHiddenEvent());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.va) {
            startActivity(IntentLauncher.createInAppIntent(getContext(), ChoosePathActivity.class).putExtra("code", 0x3));
            Analytics.trackEvent("ManageOnPc", "CurrentPath");
        } else if(v.getId() == R.id.a06) {
            // Shares the URL label as shown; only updateState fills it, and only while the server
            // runs.
            IntentLauncher.shareText(urlText.getText().toString(), getActivity());

            Analytics.trackEvent("ManageOnPc", "Share");
        } else {
            // Any other view is the toggle button. Without isWifiConnected() it opens Wi-Fi settings and
            // leaves the server alone.
            if (!com.blankj.utilcode.util.NetworkUtils.isWifiConnected()) {
                AppSettings.openWifiSettings(getActivity());
                return;
            }

            // A tap before binding completes does nothing.
            if (ftpService == null) {
                return;
            }
            if (ftpService.isRunning()) {
                ftpService.stopServer();
                Analytics.trackEvent("ManageOnPc", "Turnoff");
            } else {
                ftpService.startServer();
                Analytics.trackEvent("ManageOnPc", "Turnon");
            }
            scheduleUpdate();
        }
    }

    @Subscribe
    public void onPathSelected(PathSelectedEvent pathEvent) {
        // Null paths are ignored. Otherwise both the label and the service root change, and later
        // redraws read the root back from the service.
        if(pathEvent.getPath()!=null) {
            pathText.setText(pathEvent.getPath());
            ftpService.setRootPath(pathEvent.getPath());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Intent intent = new Intent(getActivity(), FtpService.class);
        // Below Android R, and only with the app in the foreground, the service is also started so
        // it can outlive unbindService. On R and later it is only bound here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !CommonUtils.isAppInBackground(context)) {
            context.startService(intent);
        }
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected.
        context.bindService(intent, serviceConnection = new FtpServiceConnection(), Context.BIND_AUTO_CREATE);
        connectivityManager = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new NetworkStateCallback();
        if (connectivityManager != null) {
            // The request adds no criteria, and every change it reports leads to a delayed redraw.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("FJOWJFOE".equals(intent.getAction())) {
                    scheduleUpdate();
                }
            }
        };
        // 0x4 is ContextCompat.RECEIVER_NOT_EXPORTED, so other apps cannot deliver to this
        // receiver. It is registered on the application context.
        ContextCompat.registerReceiver(MyApplication.requireApp(), refreshReceiver, new IntentFilter("FJOWJFOE"), 0x4);
        // Needed for onPathSelected to receive events.
        EventBus.getDefault().register(this);

    }


}
