/*
 * Shows a dialog that looks for SMB servers on the local network and lists them, so that tapping
 * one opens SmbDialog for it. startLocalScan first checks Wi-Fi. It then asks jcifs for the browse
 * list of workgroups and servers, and afterwards probes every subnet address with NetBIOS lookups
 * fed through nested producer channels. Each server found goes through addServer, which skips
 * hosts already in the shared result list (guarded by lock) and posts the row to the adapter. The
 * scan's final step replaces the adapter contents with that list. A new scan is started from init,
 * from the network callback and from the rescan button, and each cancels the previous scanJob
 * first.
 */
package lan

import jcifs.config.PropertyConfiguration
import app.adapter.BaseListAdapter
import app.adapter.ItemViewHolder
import app.dialog.CoroutineDialog
import app.lan.SmbDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jcifs.context.BaseContext
import jcifs.context.SingletonContext
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import com.blankj.utilcode.util.Utils
import files.fileexplorer.filemanager.R
import filesystem.FileSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import network.LocalAddressProvider
import storage.smb.SmbRemoteStorage
import app.util.AppSettings
import app.util.DimenUtils
import app.util.DlgUtils
import app.util.NetUtil
import app.util.NetworkUtils
import jcifs.NameServiceClient
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections
import java.util.HashSet
import java.util.Properties

/**
 * Unqualified launch calls below run in the dialog's own coroutine scope, so every scan and UI
 * update is a child of the dialog.
 */
class ScanDialog(context: Context) : CoroutineDialog(context, -1, R.style.u8), View.OnClickListener {
    private val adapter by lazy { createAdapter(context) }
    @Transient
    val lock = Any()
    private var connectivityManager: ConnectivityManager? = null
    /**
     * onAvailable is delivered off the main thread, so the list is cleared through a
     * Main-dispatched coroutine. Registering the callback usually reports networks that are
     * already up, which also cancels and restarts the scan begun in init.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            scanJob?.cancel()
            GlobalScope.launch(Dispatchers.Main) {
                adapter.items?.clear()
                adapter.notifyDataSetChanged()
            }
            scanJob = startLocalScan()
        }
    }
    private var titleView: TextView? = null
    private var statusText: TextView? = null
    private var progressView: View? = null
    private var searchingView: View? = null
    private var footerView: View? = null
    private var headerPanel: View? = null
    private var errorView: View? = null
    private var footerPanel: View? = null
    private var rescanButton: View? = null
    private var scanJob: Job? = null
    /**
     * Set on the IO thread during each scan and read by onClick to decide whether the status text
     * opens Wi-Fi settings or manual entry.
     */
    private var wifiDisabled = false

    init {
        setGravity(Gravity.CENTER)
        setCanceledOnTouchOutside(false)
        setHorizontalMargin(DimenUtils.dp(24f))

        val root = LayoutInflater.from(context).inflate(R.layout.c8, null)
        setContentView(root)
        titleView = root.findViewById(files.fileexplorer.filemanager.R.id.title)
        progressView = root.findViewById(R.id.on)
        searchingView = root.findViewById(R.id.l8)
        footerView = root.findViewById(R.id.q5)
        root.findViewById<View>(R.id.fx)?.setOnClickListener(this)
        statusText = root.findViewById(R.id.c8)
        statusText?.setOnClickListener(this)
        headerPanel = root.findViewById(files.fileexplorer.filemanager.R.id.content)
        errorView = root.findViewById(R.id.tv)
        footerPanel = root.findViewById(R.id.tu)
        rescanButton = root.findViewById(R.id.xi)
        rescanButton?.setOnClickListener(this)

        // Both panels get the same height, 40% of the screen (2000 px gives 800), so switching
        // between the list and the empty view does not resize the dialog.
        val dialogHeight = (DimenUtils.screenHeight(context) * 0.4).toInt()
        DimenUtils.setSize(headerPanel, -1, dialogHeight)
        DimenUtils.setSize(footerPanel, -1, dialogHeight)

        val listView: RecyclerView = root.findViewById(R.id.xf)!!
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
        // The scan starts as soon as the dialog is built, before it is shown.
        scanJob = startLocalScan()
    }

    private fun createAdapter(context: Context): ServerAdapter {
        val adapter = ServerAdapter(context)
        adapter.setItems(ArrayList<FileSystem>())
        return adapter
    }

    /**
     * 扫描任务是否已取消。
     */
    private fun scanCancelled(): Boolean = scanJob?.isActive == false

    /**
     * Servers are considered equal when their host strings match, so the same machine found by the
     * browse list and by the subnet probe appears only once.
     */
    private fun hasServerEntry(fileSystems: MutableList<FileSystem>, fileSystem: FileSystem): Boolean {
        synchronized(lock) {
            return fileSystems.any { it.host == fileSystem.host }
        }
    }

    private fun hasServerAddress(fileSystems: MutableList<FileSystem>, address: String?): Boolean {
        synchronized(lock) {
            return fileSystems.any { it.host == address }
        }
    }

    /**
     * The membership check and the add take the lock separately. Only a newly added entry is
     * pushed to the adapter through loadServerPart.
     */
    private fun addServer(fileSystems: MutableList<FileSystem>, fileSystem: FileSystem) {
        if (!hasServerEntry(fileSystems, fileSystem)) {
            synchronized(lock) {
                fileSystems.add(fileSystem)
            }
            loadServerPart(fileSystem)
        }
    }

    /**
     * Any listing failure at either level returns null and discards servers already gathered. A
     * null result is later treated the same as a timeout.
     */
    private fun listSmbServers(): MutableList<FileSystem>? {
        val servers = mutableListOf<FileSystem>()
        val properties = Properties()
        // Allows jcifs to negotiate dialects up to SMB 3.1.1 for this private context, which is
        // built apart from the SingletonContext used for name lookups.
        properties["jcifs.smb.client.maxVersion"] = "SMB311"

        val config = PropertyConfiguration(properties)
        val context: BaseContext = BaseContext(config)
        val baseFile = SmbFile("smb://", context)

        val files: Array<SmbFile>?
        try {
            files = baseFile.listFiles()
        } catch (e: SmbException) {
            e.printStackTrace()
            return null
        }

        if (files == null) {
            return null
        }

        val resolver = SingletonContext.getInstance().nameServiceClient
        // Browse results are filtered against this subnet host list, so servers outside the local
        // subnet are dropped.
        val hosts = NetUtil.getSubnetHosts(NetworkUtils.getLocalIpAddress(), NetworkUtils.getIpv4PrefixLength().toString())

        for (domain in files) {
            // This plain method runs inside an async block, but isActive resolves against the
            // dialog's scope rather than that async coroutine.
            if (!isActive) return null

            val workgroupServers: Array<SmbFile>?
            try {
                workgroupServers = domain.listFiles()
            } catch (e: SmbException) {
                e.printStackTrace()
                return null
            }

            if (workgroupServers == null) {
                return null
            }

            for (server in workgroupServers) {
                val host = server.name
                // The first character of the name is removed before the NetBIOS name lookup.
                val hostName = host.drop(1)
                val address: InetAddress
                try {
                    address = resolver.getByName(hostName).toInetAddress()
                } catch (e: UnknownHostException) {
                    e.printStackTrace()
                    // Unresolvable names are skipped one by one instead of aborting the whole
                    // listing.
                    continue
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    continue
                }
                if (hosts.contains(address.hostAddress)) {
                    servers.add(SmbRemoteStorage(address.hostAddress, hostName))
                }
            }
        }

        return servers
    }

    /**
     * 扫描本机所在子网中的 SMB 服务器
     */
    private fun scanSubnet(coroutineScope: CoroutineScope, servers: MutableList<FileSystem>): ReceiveChannel<FileSystem> {
        // The outer launch lets the producer stay open until every nested lookup coroutine
        // finishes, so consumers see the channel close only when the whole subnet sweep is done.
        return coroutineScope.produce {
            launch {
                val ip = LocalAddressProvider.get(InetAddress::class)
                //ipv4
                if (ip !is Inet4Address || !ip.isSiteLocalAddress) {
                    return@launch
                }

                val resolver = SingletonContext.getInstance().nameServiceClient
                // Filled by the first pass while the second pass reads it. An address the first
                // pass has not reached yet may be probed by both, and addServer then drops the
                // duplicate.
                val addresses = Collections.synchronizedSet(HashSet<String>())

                //通过IP访问
                launch {
                    // The first pass runs in its own coroutine so the host-list pass below starts
                    // without waiting for it.
                    scanHostAddresses(ip, addresses, servers, resolver)
                }

                //补充扫描子网主机列表中的其余地址
                val hosts = NetUtil.getSubnetHosts(ip.hostAddress, NetworkUtils.getIpv4PrefixLength().toString())
                for (next in hosts) {
                    //取消扫描
                    if (!isActive) {
                        return@launch
                    }
                    //无效的IP地址
                    if (next.endsWith(".0") || next.endsWith(".255")) {
                        continue
                    }
                    //如果IP地址已存在，跳过
                    if (addresses.contains(next)) {
                        continue
                    }
                    //如果IP地址已存在，跳过
                    if (hasServerAddress(servers, next)) {
                        continue
                    }
                    launch {
                        resolveNamedHost(resolver, next, servers)
                    }
                }
            }
        }
    }

    /**
     * A plain return inside this inline forEach leaves the whole method on cancellation, while
     * return@forEach only skips one address.
     */
    private suspend fun ProducerScope<FileSystem>.scanHostAddresses(ip: Inet4Address, addresses: MutableSet<String>, servers: MutableList<FileSystem>, resolver: NameServiceClient) {
        getSubnetAddresses(ip).forEach {
            //取消扫描
            if (!isActive) {
                return
            }

            addresses.add(it.hostAddress)

            //如果IP地址已存在，跳过
            if (hasServerAddress(servers, it.hostAddress)) {
                return@forEach
            }

            // Each address gets its own coroutine, so up to 254 NetBIOS status queries can be in
            // flight at once.
            launch {
                resolveHostAddress(resolver, it, servers)
            }
        }
    }

    /**
     * The server is added to the shared list before it is sent. When the consumer in
     * startLocalScan later calls addServer on the same object, the host is already present and
     * nothing is added twice.
     */
    private suspend fun ProducerScope<FileSystem>.resolveHostAddress(resolver: NameServiceClient, ip: Inet4Address, servers: MutableList<FileSystem>) {
        val hostnames = try {
            resolver.getNbtAllByAddress(ip.hostAddress)
        } catch (e: UnknownHostException) {
            //跳过
            return
        }

        //取第一个hostname
        val hostname = hostnames.firstOrNull()?.hostName
                ?: return

        val server = SmbRemoteStorage(ip.hostAddress, hostname)
        //返回按IP地址扫的媒体信息，添加到服务器列表
        addServer(servers, server)
        this.send(server)
    }

    /**
     * Works like resolveHostAddress but takes the address as a string from the subnet host list,
     * and yields after sending so the many sibling lookups get a turn.
     */
    private suspend fun ProducerScope<FileSystem>.resolveNamedHost(resolver: NameServiceClient, hostAddress: String, servers: MutableList<FileSystem>) {
        //通过ipv4
        val addresses = try {
            resolver.getNbtAllByAddress(hostAddress)
        } catch (e: UnknownHostException) {
            //失败
            return
        }

        //取第一个address
        val address = addresses.firstOrNull() ?: return

        val hostname = address.hostName ?: return
        val server = SmbRemoteStorage(hostAddress, hostname)
        //返回按名称扫的媒体信息，添加到服务器列表
        addServer(servers, server)
        this.send(server)

        //让出执行，以便其他扫描协程运行
        yield()
    }

    /**
     * Only the last octet changes. With max 100 and min 3, next = i + j*100 walks 100, 200, 1,
     * 101, 201, 2 and so on. It skips 0 and values above 254, so every value from 1 to 254 is
     * produced once, interleaved across three ranges.
     */
    private fun getSubnetAddresses(ip: Inet4Address): Sequence<Inet4Address> = sequence {
        val bytes = ip.address
        val max = 100
        val min = 3
        for (i in 0 until max) {
            for (j in 0 until min) {
                val next = i + j * max
                if (next == 0 || next > 254) {
                    //保留地址
                    continue
                }

                // The same array is reused for each candidate, and each InetAddress is built from
                // it before the next write.
                bytes[3] = next.toByte()
                val ipAddress = InetAddress.getByAddress(bytes)
                yield(ipAddress as Inet4Address)
            }
        }
    }

    /**
     * Called from IO coroutines. The actual list change happens in a coroutine of the dialog
     * scope, and it is dropped if the scan was cancelled meanwhile.
     */
    private fun loadServerPart(fileSystem: FileSystem) {
        launch {
            if (scanCancelled()) return@launch
            val items = adapter.items
            items.add(fileSystem)
            adapter.notifyItemInserted(items.size - 1)
            // The first hit replaces the searching indicator with the rescan button and the
            // progress view.
            searchingView?.visibility = View.GONE
            rescanButton?.visibility = View.VISIBLE
            progressView?.visibility = View.VISIBLE
        }
    }

    private fun loadServerParts(fileSystems: List<FileSystem>) {
        launch {
            if (scanCancelled()) return@launch
            val items = adapter.items
            items.addAll(fileSystems)
            // The insertion start is computed after the add. With 2 existing rows and 3 new ones,
            // size 5 minus 3 gives start 2, count 3.
            adapter.notifyItemRangeInserted(items.size - fileSystems.size, fileSystems.size)
        }
    }

    /**
     * The parameter is Wi-Fi connectivity, not coroutine state. False shows the error view and
     * switches the status text to the other string.
     */
    private fun updateWifiStatus(isActive: Boolean) {
        if (!isActive) {
            errorView?.visibility = View.VISIBLE
            headerPanel?.visibility = View.GONE
            statusText?.setText(R.string.am)
        } else {
            errorView?.visibility = View.GONE
            headerPanel?.visibility = View.VISIBLE
            statusText?.setText(R.string.az)
        }
    }

    /**
     * 启动扫描
     */
    private fun startLocalScan(): Job {
        return launch {
            searchingView?.visibility = View.VISIBLE
            rescanButton?.visibility = View.GONE
            progressView?.visibility = View.GONE
            footerPanel?.visibility = View.GONE
            titleView?.setText(R.string.rx)

            val result = mutableListOf<FileSystem>()
            var isWifiActive = false

            // Everything inside runs on IO, and this block returns only after all child coroutines
            // it started have completed, including the subnet sweep.
            withContext(Dispatchers.IO) {
                isWifiActive = com.blankj.utilcode.util.NetworkUtils.isWifiConnected()
                wifiDisabled = !isWifiActive
                launch(Dispatchers.Main) {
                    updateWifiStatus(isWifiActive)
                }

                if (!isWifiActive) {
                    return@withContext
                }
                try {
                    // If the browse listing outlasts the timeout, this async keeps running as a
                    // child of withContext. The final update waits for it, but its late result is
                    // discarded.
                    val smbServers = async { listSmbServers() }

                    //最多等待 3 秒
                    val servers = withTimeoutOrNull(3000) {
                        smbServers.await()
                    }
                    if (servers != null) {
                        synchronized(lock) {
                            result.addAll(servers)
                        }
                        // Browse results are shown right away. addServer is not used here because
                        // these entries come as a batch already checked against the subnet.
                        loadServerParts(servers)
                    }

                    //转发子网扫描的结果
                    val localChannel = produce<FileSystem> {
                        launch {
                            scanSubnet(this, result).consumeEach {
                                send(it)
                            }
                        }
                    }

                    localChannel.consumeEach {
                        addServer(result, it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A cancelled scan, for example one replaced by a rescan, must not overwrite the list
            // of the newer scan.
            if (!isActive) return@launch
            // The adapter is rebuilt from result, so rows posted one by one during the scan are
            // replaced by the deduplicated list.
            adapter.items.clear()
            adapter.items.addAll(result)
            adapter.notifyDataSetChanged()

            rescanButton?.visibility = View.VISIBLE
            // The empty-result panel is shown only when Wi-Fi was connected. Without Wi-Fi,
            // updateWifiStatus has already shown the error view.
            if (adapter.items.isEmpty() && isWifiActive) {
                footerPanel?.visibility = View.VISIBLE
                headerPanel?.visibility = View.GONE
            }
            progressView?.visibility = View.GONE
            searchingView?.visibility = View.GONE
            titleView?.setText(R.string.rv)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The callback is registered with the application context's ConnectivityManager and
        // removed in onDetachedFromWindow, so it is active only while the dialog is attached.
        connectivityManager = Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        //注册网络监听
        val req = NetworkRequest.Builder().build()
        connectivityManager?.registerNetworkCallback(req, networkCallback)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.fx -> {
                dismiss()
            }

            // Rescan cancels the running job before clearing, so late posts from it are ignored by
            // the scanCancelled check.
            R.id.xi -> {
                //重新扫描
                scanJob?.cancel()
                adapter.items?.clear()
                adapter.notifyDataSetChanged()
                scanJob = startLocalScan()
            }

            // The status text has two roles. It opens system Wi-Fi settings when the last scan
            // found no Wi-Fi, and otherwise opens SmbDialog with no preset storage for manual
            // entry.
            R.id.c8 -> {
                if (wifiDisabled) {
                    AppSettings.openWifiSettings(DlgUtils.findActivity(context))
                } else {
                    //手动添加
                    scanJob?.cancel()
                    launch {
                        DlgUtils.show(SmbDialog(context, null, this@ScanDialog))

                        progressView?.visibility = View.GONE
                        searchingView?.visibility = View.GONE
                        titleView?.setText(R.string.rv)
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        //注销网络监听
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Inner class, so it can reach the dialog's views and scanJob when a row is tapped.
     */
    inner class ServerAdapter(private val context: Context) : BaseListAdapter<FileSystem>(), View.OnClickListener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ev, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val fileSystem = getItem(position)
            // The row view carries its FileSystem as the tag, which onClick reads back instead of
            // using a position.
            holder.rootView.tag = fileSystem
            holder.rootView.setOnClickListener(this)
            holder.getView<View>(R.id.gk).visibility = View.GONE
            holder.getView<View>(R.id.m2).visibility = View.GONE
            holder.getView<View>(R.id.j7).visibility = View.GONE

            // Protocols other than SMB and FTP get -1, which is passed as the image resource.
            val resId = when (fileSystem.protocol) {
                FileSystem.Protocol.SMB -> R.drawable.ka
                FileSystem.Protocol.FTP -> 2131165522
                else -> -1
            }
            holder.findImageView(R.id.`is`).setImageResource(resId)

            val caption = holder.findTextView(R.id.oo)
            // The caption prefers the username and falls back to the host.
            caption.text = fileSystem.username ?: fileSystem.host
        }

        override fun onClick(v: View?) {
            val tag = v?.tag
            if (tag !is FileSystem) {
                return
            }

            progressView?.visibility = View.GONE
            titleView?.setText(R.string.rv)

            // Choosing a server stops the scan. Only SMB entries open a dialog, and the cast
            // relies on SMB items being SmbRemoteStorage instances.
            scanJob?.cancel()
            when (tag.protocol) {
                FileSystem.Protocol.SMB -> {
                    val smbDialog = SmbDialog(context, tag as SmbRemoteStorage, this@ScanDialog)
                    smbDialog.show()
                }

                else -> {}
            }
        }
    }
}
