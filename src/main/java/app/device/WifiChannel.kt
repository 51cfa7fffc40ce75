/*
 * Connects the Flutter side to Android Wi-Fi services through a method channel and an event
 * channel. The method channel joins a named Wi-Fi network, binds or unbinds the process to a
 * network, reports the current SSID and state, asks for the needed permissions, and opens local
 * tunnels. Those tunnels lead either to the device Wi-Fi or to a validated internet network.
 * boundNetwork and boundSsid are shared by many handlers and record the network treated as the
 * device network. deviceTunnel exists only between startDeviceRoute and its close, so
 * ensureDeviceTunnel must come after startDeviceRoute. An ensureWifiAccess reply waits in
 * pendingResult until the activity forwards onRequestPermissionsResult, and the event stream gets
 * state maps through the debounced scheduledRefresh.
 */
package app.device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import com.recvio.reclink.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Network callbacks run off the main thread, so replies built inside them are posted to
 * mainHandler before calling the Flutter result.
 */
class WifiChannel(private val activity: MainActivity) :
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    private val appContext = activity.applicationContext
    /**
     * Exposed as a plain field, like eventSink, boundNetwork, boundSsid and internetTunnels, so
     * collaborators handed this instance can read them directly.
     */
    @JvmField val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Used to debounce refresh events and to return callback results on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null only between onListen and onCancel; scheduledRefresh does nothing while it is null.
     */
    @JvmField var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the callback of the latest connectModern request so that a later connect or disconnect
     * can unregister it, which releases the requested network.
     */
    private var requestCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds the watcher registered in onListen, which is distinct from requestCallback so each can
     * be torn down without the other.
     */
    private var networkWatcher: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds at most one ensureWifiAccess reply while the permission dialog is shown; a second
     * request meanwhile is answered at once.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set by bindCurrentWifi, by a binding connectModern and by startDeviceRoute; cleared by
     * disconnect and by onLost of the bound network.
     */
    @JvmField var boundNetwork: Network? = null
    /**
     * Fallback name that currentSsid reports for boundNetwork when the system withholds the real
     * SSID.
     */
    @JvmField var boundSsid: String? = null
    /**
     * Non-null only after startDeviceRoute has built a tunnel and before closeDeviceTunnel runs.
     */
    private var deviceTunnel: DeviceTunnelManager? = null
    /**
     * Backed by ConcurrentHashMap, so adds and removes from different threads need no extra lock.
     */
    @JvmField val internetTunnels = ConcurrentHashMap.newKeySet<PublicTunnel>()

    // Pushes the current Wi-Fi state to the listening event stream.
    private val scheduledRefresh = Runnable {
        // No listener means no event, so the Wi-Fi lookup below is skipped entirely.
        val sink = eventSink ?: return@Runnable
        // Connected means any network with Wi-Fi transport exists, whether or not it has validated
        // internet.
        val connected = listWifiNetworks().isNotEmpty()
        sink.success(
            mapOf(
                "connected" to connected,
                "ssid" to if (connected) currentSsid() else null,
            ),
        )
    }

    /**
     * Most failures are returned as success maps carrying a flag and a message rather than as
     * channel errors, so the Dart side can inspect each outcome.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "currentSsid" -> {
                result.success(currentSsid())
            }

            "currentWifiState" -> {
                // A SecurityException from the lookups turns the whole reply into the fixed
                // failure map below.
                val state = try {
                    val wifiNetworks = listWifiNetworks()
                    val connected = wifiNetworks.isNotEmpty()
                    val ssid = if (connected) currentSsid() else null
                    val permissionsGranted = hasPermissions(requiredPermissions())
                    mapOf(
                        "success" to true,
                        "connected" to connected,
                        "ssid" to ssid,
                        "ssidReadable" to (ssid != null),
                        "message" to when {
                            // Message order: not connected or SSID readable gives an empty text;
                            // otherwise missing permissions gives the version-specific hint;
                            // otherwise the system simply withheld the name. For example,
                            // connected with granted permissions but a null SSID reaches the last
                            // branch.
                            !connected -> ""
                            ssid != null -> ""
                            !permissionsGranted -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) LEGACY_MESSAGE else MODERN_MESSAGE
                            else -> "系统未提供当前 Wi-Fi 名称"
                        },
                    )
                } catch (_: SecurityException) {
                    mapOf(
                        "success" to false,
                        "connected" to false,
                        "ssid" to null,
                        "ssidReadable" to false,
                        "message" to "系统拒绝读取当前网络状态",
                    )
                }
                result.success(state)
            }

            "bindCurrentWifi" -> {
                try {
                    // With several Wi-Fi networks up, the order of allNetworks decides which one
                    // is bound.
                    val network = listWifiNetworks().firstOrNull()
                    if (network == null) {
                        result.success(
                            mapOf(
                                "success" to false,
                                "message" to "手机当前未连接 Wi-Fi",
                            ),
                        )
                        return
                    }
                    // On success every new socket in the process is routed through this network
                    // until it is unbound.
                    val success = connectivityManager.bindProcessToNetwork(network)
                    if (success) {
                        boundNetwork = network
                        // An unreadable SSID keeps the previously remembered name instead of
                        // erasing it.
                        boundSsid = ssidOf(network) ?: boundSsid
                    }
                    result.success(
                        mapOf(
                            "success" to success,
                            "message" to if (success) "已使用当前 Wi-Fi" else "无法绑定当前 Wi-Fi",
                        ),
                    )
                } catch (_: SecurityException) {
                    result.success(
                        mapOf(
                            "success" to false,
                            "message" to "系统拒绝读取当前 Wi-Fi，请检查权限",
                        ),
                    )
                }
            }

            "disconnect" -> {
                // Tunnels close before the process binding is dropped, and the pending network
                // request is then released so the system may leave the requested Wi-Fi.
                closeDeviceTunnel()
                closeInternetTunnels()
                connectivityManager.bindProcessToNetwork(null)
                unregisterRequestCallback()
                boundNetwork = null
                boundSsid = null
                result.success(null)
            }

            "connect" -> {
                // The ssid argument is required and is dereferenced here without a fallback.
                val ssid = (call.argument("ssid") as String?)!!
                val password = call.argument("password") as String?
                val bind = call.argument("bind") as Boolean? ?: true
                // Permissions are checked before any Wi-Fi call, so a denial returns the hint
                // without touching the network stack.
                if (!hasPermissions(requiredPermissions())) {
                    result.success(
                        mapOf(
                            "success" to false,
                            "message" to if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) LEGACY_MESSAGE else MODERN_MESSAGE,
                        ),
                    )
                    return
                }
                try {
                    // Android 10 and later join through a network specifier; older versions add
                    // and enable a saved configuration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        connectModern(ssid, password, bind, result)
                    } else {
                        // The name is recorded before the legacy attempt, and connectLegacy clears
                        // it again if enabling fails.
                        boundSsid = cleanSsid(ssid)
                        connectLegacy(ssid, password, result)
                    }
                } catch (_: SecurityException) {
                    result.success(
                        mapOf(
                            "success" to false,
                            "message" to "系统拒绝 Wi-Fi 操作，请检查权限设置",
                        ),
                    )
                }
            }

            "startDeviceRoute" -> {
                try {
                    // Prefers the bound network while it still has Wi-Fi transport, as
                    // findWifiNetwork explains.
                    val network = findWifiNetwork()
                    if (network == null) {
                        result.success(
                            mapOf(
                                "supported" to true,
                                "success" to false,
                                "message" to "未找到已连接的设备 Wi-Fi",
                            ),
                        )
                        return
                    }
                    // Any earlier tunnel is closed first, so at most one device tunnel exists.
                    closeDeviceTunnel()
                    deviceTunnel = DeviceTunnelManager(network)
                    // The device network is remembered here, before the process binding is undone
                    // below.
                    boundNetwork = network
                    // Undo any process-wide binding to the device Wi-Fi.
                    val restored = connectivityManager.bindProcessToNetwork(null)
                    // If the default route cannot be restored, the new tunnel is closed and the
                    // call reports failure.
                    if (!restored) {
                        closeDeviceTunnel()
                        result.success(
                            mapOf(
                                "supported" to true,
                                "success" to false,
                                "message" to "无法恢复 App 默认网络",
                            ),
                        )
                        return
                    }
                    Log.i(TAG, "Device route started on $network; process route restored")
                    result.success(
                        mapOf(
                            "supported" to true,
                            "success" to true,
                            "message" to "设备专用网络通道已启动",
                        ),
                    )
                } catch (e: Exception) {
                    // Any exception tears down the partly built tunnel before replying.
                    closeDeviceTunnel()
                    result.success(
                        mapOf(
                            "supported" to true,
                            "success" to false,
                            "message" to errorMessage(e),
                        ),
                    )
                }
            }

            "stopDeviceRoute" -> {
                closeDeviceTunnel()
                result.success(null)
            }

            "ensureDeviceTunnel" -> {
                // A missing host becomes an empty string and a missing port becomes 0, and both
                // are passed to openLocalTunnel unchanged.
                val host = (call.argument("host") as String?)?.trim().orEmpty()
                val port = call.argument("port") as Int? ?: 0
                // Requires a prior successful startDeviceRoute; without it the call fails with
                // port 0.
                val tunnel = deviceTunnel
                if (tunnel == null) {
                    result.success(
                        mapOf(
                            "success" to false,
                            "port" to 0,
                            "message" to "设备专用网络通道未启动",
                        ),
                    )
                    return
                }
                try {
                    // The returned local port is what the Dart side should connect to.
                    val localPort = tunnel.openLocalTunnel(port, host)
                    result.success(
                        mapOf(
                            "success" to true,
                            "port" to localPort,
                            "message" to "",
                        ),
                    )
                } catch (e: Exception) {
                    result.success(
                        mapOf(
                            "success" to false,
                            "port" to 0,
                            "message" to errorMessage(e),
                        ),
                    )
                }
            }

            "openInternetTunnel" -> {
                val host = (call.argument("host") as String?)?.trim().orEmpty()
                val port = call.argument("port") as Int? ?: 0
                // Rejects a blank host or a port outside 1..65535; for example, 0 or 70000 fails
                // here.
                if (host.isEmpty() || port !in 1..65535) {
                    result.success(
                        mapOf(
                            "supported" to true,
                            "success" to false,
                            "port" to 0,
                            "message" to "公网服务地址或端口无效",
                        ),
                    )
                    return
                }

                // The device network is excluded only while a device tunnel is active; otherwise
                // boundNetwork may itself serve as a candidate.
                val protectedNetwork = if (deviceTunnel == null) null else boundNetwork
                // Candidates must have internet and be validated; on Android 9 and later they must
                // also not be suspended, a capability that older versions lack.
                val candidates = connectivityManager.allNetworks
                    .filter { network -> network != protectedNetwork }
                    .mapNotNull { network ->
                        val caps = connectivityManager.getNetworkCapabilities(network)
                        if (
                            caps != null &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED))
                        ) {
                            network
                        } else {
                            null
                        }
                    }

                // Prefer Android's active internet transport, then mobile data.
                val target = connectivityManager.activeNetwork
                    ?.takeIf { it in candidates }
                    ?: candidates.firstOrNull { network ->
                        connectivityManager.getNetworkCapabilities(network)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                    }
                    ?: candidates.firstOrNull()

                // No validated internet network exists outside the device network.
                if (target == null) {
                    result.success(
                        mapOf(
                            "supported" to true,
                            "success" to false,
                            "port" to 0,
                            "message" to "当前没有可用的公网网络，请开启蜂窝数据后重试",
                        ),
                    )
                    return
                }

                try {
                    // The tunnel is tied to the chosen network and tracked in internetTunnels so
                    // that disconnect can close it.
                    val tunnel = PublicTunnel(target, host, port, ConnectionRemover(this))
                    internetTunnels.add(tunnel)
                    // Capabilities are read again only to label the transport in the log.
                    val targetCapabilities = connectivityManager.getNetworkCapabilities(target)
                    Log.i(
                        TAG,
                        "Public tunnel started on " + when {
                            targetCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "蜂窝网络"
                            targetCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "Wi-Fi"
                            targetCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "以太网"
                            else -> "系统外网"
                        },
                    )
                    // The reported port is the local listening socket of the tunnel, not the
                    // remote port.
                    result.success(
                        mapOf(
                            "supported" to true,
                            "success" to true,
                            "port" to tunnel.listenSocket.localPort,
                            "message" to "",
                        ),
                    )
                } catch (e: Exception) {
                    result.success(
                        mapOf(
                            "supported" to true,
                            "success" to false,
                            "port" to 0,
                            "message" to errorMessage(e),
                        ),
                    )
                }
            }

            "ensureWifiAccess" -> {
                // Only the two known purposes are accepted, yet both check the same permission
                // set.
                val purpose = call.argument("purpose") as String?
                if (purpose != "connect" && purpose != "readSsid") {
                    result.error("INVALID_ARGUMENT", "未知的 WiFi 访问用途", null)
                    return
                }
                val permissions = requiredPermissions()
                // Three outcomes: already granted answers at once; a request in flight answers not
                // granted; otherwise the result is parked and the system dialog is shown.
                if (hasPermissions(permissions)) {
                    result.success(mapOf("granted" to true, "message" to ""))
                } else if (pendingResult != null) {
                    result.success(mapOf("granted" to false, "message" to "权限请求正在进行"))
                } else {
                    pendingResult = result
                    // The reply arrives through onRequestPermissionsResult, which the activity
                    // must forward with this request code.
                    activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
                }
            }

            "openWifiSettings" -> {
                // Android 10 and later show the Wi-Fi panel, and older versions open the full
                // Wi-Fi settings; a launch failure replies false.
                try {
                    activity.startActivity(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent(Settings.Panel.ACTION_WIFI)
                        } else {
                            Intent(Settings.ACTION_WIFI_SETTINGS)
                        },
                    )
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }

            else -> result.notImplemented()
        }
    }

    /** Answers the ensureWifiAccess call left pending while the permission dialog was up. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Other request codes, and callbacks with nothing pending, are ignored.
        if (requestCode != PERMISSION_REQUEST_CODE) return
        val result = pendingResult ?: return
        pendingResult = null
        // An empty grant array, as after an interrupted dialog, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        result.success(
            mapOf(
                "granted" to granted,
                "message" to when {
                    granted -> ""
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> LEGACY_MESSAGE
                    else -> MODERN_MESSAGE
                },
            ),
        )
    }

    /**
     * Any earlier watcher is unregistered first, so only one watcher exists per listener.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        unregisterNetworkWatcher()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val callback = NetworkRefreshCallback(this)
        networkWatcher = callback
        try {
            connectivityManager.registerNetworkCallback(request, callback)
        } catch (e: Exception) {
            // If registration fails, the stream stays open but receives no change events.
            networkWatcher = null
            Log.w(TAG, "Unable to observe Wi-Fi changes", e)
        }
    }

    /**
     * Dropping the sink also makes any already scheduled refresh a no-op.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
        unregisterNetworkWatcher()
    }

    /**
     * Asks the system for the named Wi-Fi and answers the call exactly once: on the first
     * onAvailable, or when onUnavailable fires.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectModern(
        ssid: String,
        password: String?,
        bind: Boolean,
        result: MethodChannel.Result,
    ) {
        // Releases the previous request so that two specifier requests do not compete.
        unregisterRequestCallback()
        val specifierBuilder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        // An empty or null password leaves the specifier open, with no passphrase.
        if (!password.isNullOrEmpty()) {
            specifierBuilder.setWpa2Passphrase(password)
        }
        // Removing the internet capability lets a hotspot without internet access satisfy the
        // request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifierBuilder.build())
            .build()
        // Guards the single reply allowed on a MethodChannel result, since onAvailable can fire
        // again after a reconnect.
        var finished = false
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // With bind false, success only means the network came up; the process keeps its
                // default route and boundNetwork is left as it was. A reconnect binds again but
                // does not answer.
                val bindingSucceeded = !bind || connectivityManager.bindProcessToNetwork(network)
                // Only a successful bind updates the remembered network and name.
                if (bind && bindingSucceeded) {
                    boundNetwork = network
                    // The requested name stands in when the system withholds the SSID.
                    boundSsid = ssidOf(network) ?: cleanSsid(ssid)
                }
                // Later availability events still rebind above but send no second reply.
                if (finished) return
                finished = true
                // Network callbacks do not run on the main thread, so the reply is posted there.
                mainHandler.post {
                    result.success(
                        mapOf(
                            "success" to bindingSucceeded,
                            "message" to if (bindingSucceeded) "已连接" else "连接成功但无法绑定设备网络",
                        ),
                    )
                }
                // A failed bind drops the request, which releases the network that was just
                // joined.
                if (bind && !bindingSucceeded) {
                    try { connectivityManager.unregisterNetworkCallback(this) } catch (_: Exception) {}
                    if (requestCallback === this) requestCallback = null
                }
            }

            // Losing the bound network closes the device tunnel and forgets the network.
            override fun onLost(network: Network) {
                // Only loss of the remembered network matters; other networks under this request
                // are ignored.
                if (boundNetwork != network) return
                Log.w(TAG, "Device Wi-Fi network lost: $network")
                closeDeviceTunnel()
                boundNetwork = null
                boundSsid = null
            }

            // The request could not be satisfied, so the stored callback is forgotten and the call
            // fails.
            override fun onUnavailable() {
                if (finished) return
                finished = true
                if (requestCallback === this) requestCallback = null
                mainHandler.post {
                    result.success(
                        mapOf(
                            "success" to false,
                            "message" to "找不到该记录仪热点或系统拒绝连接",
                        ),
                    )
                }
            }
        }
        // Stored before requesting so that the identity checks inside the callback can match it.
        requestCallback = callback
        connectivityManager.requestNetwork(request, callback)
    }

    @Suppress("DEPRECATION")
    private fun connectLegacy(
        ssid: String,
        password: String?,
        result: MethodChannel.Result,
    ) {
        val wifiManager = appContext.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val config = WifiConfiguration().apply {
            // WifiConfiguration expects quoted SSID and passphrase strings.
            SSID = "\"$ssid\""
            if (!password.isNullOrEmpty()) {
                preSharedKey = "\"$password\""
            } else {
                // Without a password the configuration is saved as an open network.
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
        }
        // addNetwork returns -1 when the configuration is rejected.
        val networkId = wifiManager.addNetwork(config)
        if (networkId == -1) {
            result.success(mapOf("success" to false, "message" to "添加网络失败"))
            return
        }
        // Disconnects first, then enables with attemptConnect true and reconnects, so the new
        // network is tried at once.
        wifiManager.disconnect()
        val enabled = wifiManager.enableNetwork(networkId, true)
        wifiManager.reconnect()
        // Clears the name recorded by the caller so currentSsid does not report a network that was
        // never enabled.
        if (!enabled) boundSsid = null
        result.success(
            mapOf(
                "success" to enabled,
                "message" to if (enabled) "已连接" else "启用网络失败",
            ),
        )
    }

    /**
     * Tries, in order, the SSID of boundNetwork while it is still a Wi-Fi network, then the
     * remembered boundSsid, then the first readable SSID of any Wi-Fi network, and finally the
     * deprecated WifiManager connection info.
     */
    private fun currentSsid(): String? {
        val wifiNetworks = listWifiNetworks()
        val boundNetwork = this.boundNetwork
        if (boundNetwork != null && wifiNetworks.contains(boundNetwork)) {
            ssidOf(boundNetwork)?.let { return it }
            boundSsid?.let { return it }
        }
        wifiNetworks.forEach { network ->
            ssidOf(network)?.let { return it }
        }
        val wifiManager = appContext.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Last resort; cleanSsid turns the placeholder the system returns without permission into
        // null.
        @Suppress("DEPRECATION")
        return cleanSsid(wifiManager.connectionInfo?.ssid)
    }

    private fun ssidOf(network: Network): String? {
        // The Wi-Fi transport info on capabilities exists only from Android 10, so older versions
        // always get null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return null
        return cleanSsid((capabilities.transportInfo as? WifiInfo)?.ssid)
    }

    private fun listWifiNetworks(): List<Network> {
        return connectivityManager.allNetworks.filter { network ->
            connectivityManager.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /**
     * Strips spaces and surrounding quotes; a value of "\"Cam\"" becomes Cam, while a blank value
     * or the unknown-SSID placeholder becomes null.
     */
    private fun cleanSsid(value: String?): String? {
        val cleaned = value?.trim()?.trim('"')
        if (cleaned.isNullOrEmpty() || cleaned.equals("<unknown ssid>", ignoreCase = true)) {
            return null
        }
        return cleaned
    }

    /**
     * An empty array counts as granted, because all on nothing is true.
     */
    private fun hasPermissions(permissions: Array<String>): Boolean {
        return permissions.all { permission ->
            activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Removing first collapses bursts of calls within 250 ms into one refresh.
     */
    private fun postDelayedRefresh() {
        mainHandler.removeCallbacks(scheduledRefresh)
        mainHandler.postDelayed(scheduledRefresh, 250)
    }

    /**
     * The field is cleared even when unregistering throws.
     */
    private fun unregisterRequestCallback() {
        requestCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
                // Best-effort cleanup.
            }
        }
        requestCallback = null
    }

    /**
     * Closing errors are swallowed, and the field is reset either way.
     */
    fun closeDeviceTunnel() {
        try { deviceTunnel?.close() } catch (_: Exception) {}
        deviceTunnel = null
    }

    /**
     * Iterates over a copy, then clears the set, so entries removed during close do not disturb
     * the loop.
     */
    private fun closeInternetTunnels() {
        internetTunnels.toList().forEach { tunnel ->
            try { tunnel.close() } catch (_: Exception) {}
        }
        internetTunnels.clear()
    }

    /**
     * Order of choice: boundNetwork if it still has Wi-Fi transport, then the first Wi-Fi network
     * lacking the internet capability, then any Wi-Fi network at all.
     */
    private fun findWifiNetwork(): Network? {
        val bound = boundNetwork
        if (bound != null) {
            val caps = connectivityManager.getNetworkCapabilities(bound)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) return bound
        }
        return listWifiNetworks()
            .firstOrNull { network ->
                val caps = connectivityManager.getNetworkCapabilities(network)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true
            }
            ?: listWifiNetworks().firstOrNull()
    }

    /**
     * The field is cleared before unregistering, so an exception cannot leave a stale reference
     * behind.
     */
    private fun unregisterNetworkWatcher() {
        networkWatcher?.let {
            networkWatcher = null
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Falls back to the exception class name; a SocketTimeoutException with no message yields
     * "SocketTimeoutException".
     */
    private fun errorMessage(error: Exception): String {
        return error.message?.takeIf { it.isNotBlank() } ?: error::class.java.simpleName
    }

    companion object {
        private const val TAG = "WifiChannel"
        /**
         * Links requestPermissions in ensureWifiAccess to the matching check in
         * onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CODE = 7102
        private const val LEGACY_MESSAGE = "需要定位权限才能连接记录仪热点；App 不会读取或保存你的位置"
        private const val MODERN_MESSAGE =
            "需要“附近的设备”和位置权限才能读取记录仪热点名称"

        /**
         * Static entry point that lets code outside this class trigger the debounced refresh.
         */
        @JvmStatic fun postDelayedRefresh(channel: WifiChannel) = channel.postDelayedRefresh()

        /**
         * Android 13 and later also need NEARBY_WIFI_DEVICES; both location permissions are
         * requested on every version.
         */
        fun requiredPermissions(): Array<String> {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            } else {
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            }
        }
    }
}
