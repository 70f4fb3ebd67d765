/*
 * Scans for BLE advertisements, turns each new device's combined service data into a
 * BleServiceData record, and when a record's authCode matches identifier, opens an insecure L2CAP
 * channel to its PSM and passes the connected socket to connectBleP2p. startBleScan registers
 * scanCallback. A match stops the scan and launches a retrying connection coroutine on
 * Dispatchers.IO, kept in connectionJob. The object shares bluetoothSocket, bluetoothDevice,
 * isScanning and connectionSessionId across the scan callback, that coroutine, its connect threads
 * and closeBluetoothResources. identifier and connectBleP2p must be set before a matching
 * advertisement arrives, because the match test and the success hand-off read them at that moment.
 */
package cn.bralavo.yolescale.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import cn.bralavo.yolescale.YoLeApp
import com.elvishew.xlog.XLog
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.helpers.Util

@SuppressLint("MissingPermission")
object L2CapBlueToothManager {
    /**
     * Socket of the current or most recent attempt. Each attempt closes and clears it first, and a
     * successful attempt leaves the connected socket here. Failed attempts, the timeout handler
     * and closeBluetoothResources close it and set it to null.
     */
    private var bluetoothSocket: BluetoothSocket? = null

    @SuppressLint("StaticFieldLeak")
    private val yoLeApp = YoLeApp.instance

    // 连接会话管理，用于取消之前的连接尝试
    var connectionJob: Job? = null
    /**
     * A connection job copies this value when it starts and compares it through isActiveSession
     * before the loop, on each pass and around the blocking connect. If the value differs, the job
     * stops retrying and closes its socket. It is volatile so that the coroutine and connect
     * threads read the latest value.
     */
    @Volatile
    var connectionSessionId = 0L
    val sessionLock = Any()

    // 通用BLE扫描相关变量
    private val _scanResults = CopyOnWriteArrayList<ScanResult>()

    /**
     * Set to the scanned device on every attempt and used to create the L2CAP channel;
     * closeBluetoothResources clears it.
     */
    var bluetoothDevice: BluetoothDevice? = null
    /**
     * Receives the connected socket (typed Any) and the matched device's parsed data. If it is
     * null when a connect completes, the attempt counts as failed and its socket is closed.
     */
    var connectBleP2p: ((Any, BleServiceData) -> Unit)? = null

    /**
     * Fetched once from the application context when the object is initialised, and kept so the
     * adapter can be fetched again after a registration failure.
     */
    private val bluetoothManager =
        Util.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * A var so that onScanFailed can replace it with a freshly fetched adapter.
     */
    var bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
    /**
     * A connection starts only when this equals the literal text "identifier=" followed by a
     * parsed authCode.
     */
    var identifier: String = ""
    /**
     * Holds one entry per address whose service data parsed. onScanResult uses it to skip later
     * advertisements from an address it has already handled.
     */
    private val _bleServiceData = CopyOnWriteArrayList<BleServiceData>()
    /**
     * Guards startBleScan against double starts and stopBleScan against needless stops. It is set
     * just before startScan and cleared on stop or on any failure.
     */
    private var isScanning = false

    // BLE扫描回调
    private val scanCallback = object : ScanCallback() {
        // Handles each advertisement one at a time, because startBleScan requests a report delay
        // of 0. Work happens only for addresses not yet in _bleServiceData.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device = result.device
            val deviceName = device.name ?: "Unknown"
            val deviceAddress = device.address
            val rssi = result.rssi

            // 检查设备是否已存在
            val existingDevice = _bleServiceData.find { it.device.device.address == device.address }

            // A device whose data was too short, or whose data failed to parse, is never added, so
            // its later advertisements are examined again.
            if (existingDevice == null) {
                // Concatenates the value of the first service-data entry whose UUID text starts
                // with the first prefix, then the value for the second prefix, always in that
                // order. A missing entry adds an empty array, and a missing scan record gives an
                // empty result.
                val serviceData = result.scanRecord?.serviceData?.entries?.let { entries ->
                    // 获取UUID以30636c79开头的服务数据
                    val firstPart = entries.find {
                        it.key.uuid.toString().startsWith("30636c79", ignoreCase = true)
                    }?.value ?: byteArrayOf()

                    // 获取UUID以31636c79开头的服务数据
                    val secondPart = entries.find {
                        it.key.uuid.toString().startsWith("31636c79", ignoreCase = true)
                    }?.value ?: byteArrayOf()

                    // 合并两部分数据
                    firstPart + secondPart
                } ?: byteArrayOf()
                // The combined data must be at least 42 bytes before parsing. For example, 20 + 22
                // bytes passes, while a 20-byte first part with no second part is skipped and not
                // stored.
                if (serviceData.size >= 42) {
                    try {
                        // 记录BLE设备信息到日志系统
                        XLog.tag("old scan").d("发现BLE设备: 名称 - $deviceName, 地址 - $deviceAddress, 信号强度 - $rssi +++ ${serviceData.toList()} ")
                        // The record is stored even when it does not match identifier, so the same
                        // address is not parsed again during this scan.
                        val bleData = BleServiceData.parse(serviceData, result)
                        _bleServiceData.add(bleData)
                        if(identifier=="identifier=${bleData.authCode}"){
                            // A match stops the scan before the connection job starts.
                            this@L2CapBlueToothManager.stopBleScan()
                            // 记录当前会话ID，用于判断连接任务是否仍然有效
                            val currentSessionId = connectionSessionId
                            // Any earlier job is cancelled and replaced. Cancellation is
                            // cooperative, so an old job still blocked in a join keeps running
                            // until it reaches a suspension point.
                            connectionJob?.cancel()
                            connectionJob = CoroutineScope(Dispatchers.IO).launch {
                                var connected = false
                                var attemptCount = 0

                                // Budget: 30,000 ms for the whole job, at most 8,000 ms per
                                // attempt, and at most 5 attempts.
                                val connectionStartTime = System.currentTimeMillis()
                                val totalTimeoutMs = 30000L
                                val perAttemptTimeoutMs = 8000L

                                // 捕获PSM值
                                val targetPsm = bleData.psmChannel

                                // Checks the session before any socket work, so a job started for
                                // a session that has already ended does nothing.
                                if (!isActiveSession(currentSessionId)) {
                                    XLog.tag("L2cap").d("连接会话已失效，跳过旧连接任务")
                                    return@launch
                                }

                                try {
                                    // 设置总超时时间，避免无限等待
                                    withTimeout(totalTimeoutMs) { // 总共30秒超时
                                        // The loop ends on success, after 5 attempts, when the
                                        // session changes, when elapsed time reaches 25,000 ms, or
                                        // when less than 2,000 ms would remain for a retry.
                                        while (!connected && attemptCount < 5) {
                                            // 检查会话是否仍然有效
                                            if (!isActiveSession(currentSessionId)) {
                                                XLog.tag("L2cap").d("连接会话已失效，停止重试")
                                                break
                                            }

                                            val elapsedTime = System.currentTimeMillis() - connectionStartTime
                                            // With totalTimeoutMs at 30,000, an elapsed time of
                                            // 25,000 ms or more stops retrying before a new
                                            // attempt starts.
                                            if (elapsedTime >= totalTimeoutMs - 5000) {
                                                XLog.tag("L2cap").d("接近总超时时间，停止重试")
                                                break
                                            }

                                            attemptCount++
                                            // 每次尝试使用新的socket引用
                                            var currentSocket: BluetoothSocket? = null

                                            // Each attempt begins by closing whatever socket the
                                            // previous attempt left in bluetoothSocket.
                                            try {
                                                // 关闭之前的连接
                                                bluetoothSocket?.close()
                                                bluetoothSocket = null

                                                // 检查设备配对状态
                                                val bondState = result.device.bondState
                                                // The bond state is only logged, so an unbonded
                                                // device still gets its attempt.
                                                if (bondState == BluetoothDevice.BOND_NONE) {
                                                    XLog.tag("L2cap").d("设备未配对，尝试第 ${attemptCount} 次连接")
                                                }

                                                // 记录要连接的设备
                                                bluetoothDevice = result.device

                                                // 验证PSM值并设置动态超时
                                                val psm = targetPsm
                                                // A PSM outside 1..65535 throws into the catch below
                                                // and counts as one failed attempt. The PSM is the
                                                // same on every pass.
                                                if (psm in 1..65535) {
                                                    XLog.tag("L2cap")
                                                        .d("第 ${attemptCount} 次尝试连接 - 设备: ${result.device.address}, PSM: $psm, 已用时: ${elapsedTime}ms")
                                                } else {
                                                    throw Exception("无效的PSM通道: $psm")
                                                }

                                                // 使用剩余时间计算本次连接超时
                                                val remainingTime = totalTimeoutMs - elapsedTime
                                                // Example: elapsed 12,000 ms leaves 18,000, half is
                                                // 9,000, so the 8,000 cap applies. Elapsed 20,000 ms
                                                // leaves 10,000, giving 5,000 ms.
                                                val currentAttemptTimeout = minOf(perAttemptTimeoutMs, remainingTime / 2)

                                                // 使用withTimeoutOrNull确保连接尝试不会无限等待
                                                val connectionResult = withTimeoutOrNull(currentAttemptTimeout) {
                                                    // The channel is created unconnected and is stored
                                                    // in bluetoothSocket at once, so the total-timeout
                                                    // handler and closeBluetoothResources can close it.
                                                    currentSocket = bluetoothDevice?.createInsecureL2capChannel(psm)
                                                    bluetoothSocket = currentSocket

                                                    // 再次检查会话是否有效
                                                    if (!isActiveSession(currentSessionId)) {
                                                        currentSocket?.close()
                                                        throw Exception("连接会话已失效")
                                                    }

                                                    // 检查socket是否有效
                                                    if (currentSocket == null) {
                                                        throw Exception("创建L2CAP通道失败 - PSM: $psm")
                                                    }

                                                    // 记录连接开始日志
                                                    XLog.tag("L2cap")
                                                        .d("开始连接第 ${attemptCount} 次，PSM通道: $psm，超时: ${currentAttemptTimeout}ms")

                                                    // 本次连接是否成功
                                                    var connectSuccess = false

                                                    // 在独立线程中执行阻塞的connect操作
                                                    val connectThread = Thread {

                                                        try {
                                                            currentSocket?.connect()
                                                            connectSuccess = true
                                                        } catch (e: Exception) {
                                                            // Kept in this thread: connectSuccess stays false, so the attempt fails below.
                                                            XLog.tag("L2cap").d("connect出错: ${e.message}")
                                                        }
                                                    }

                                                    // BluetoothSocket.connect blocks and does not
                                                    // respond to coroutine cancellation, so it runs on
                                                    // its own thread and is waited on with Thread.join.
                                                    connectThread.start()

                                                    // 等待连接完成或超时
                                                    connectThread.join(currentAttemptTimeout - 1000) // 留1秒缓冲时间

                                                    // The join waits one second less than the attempt
                                                    // limit, for example 7,000 ms of an 8,000 ms
                                                    // attempt. Because join blocks the coroutine thread,
                                                    // withTimeoutOrNull cannot interrupt it. If the
                                                    // thread is still alive, closing the socket aborts
                                                    // the pending connect.
                                                    if (connectThread.isAlive) {
                                                        // 线程仍在运行，说明超时了
                                                        connectThread.interrupt()
                                                        currentSocket?.close()
                                                        throw Exception("连接线程超时")
                                                    }

                                                    // 再次检查会话是否仍然有效
                                                    if (!isActiveSession(currentSessionId)) {
                                                        currentSocket?.close()
                                                        throw Exception("连接会话已失效")
                                                    }

                                                    // connectSuccess remains false when connect threw
                                                    // inside the thread.
                                                    if (!connectSuccess) {
                                                        throw Exception("连接失败")
                                                    }

                                                    true // 连接成功
                                                }

                                                // A null result means the withTimeoutOrNull limit
                                                // elapsed. It is turned into an exception so the
                                                // shared catch below does the cleanup.
                                                if (connectionResult == null) {
                                                    // 超时
                                                    throw Exception("连接超时(${currentAttemptTimeout}ms) - 第 ${attemptCount} 次")
                                                }

                                                // Success requires a connected socket, a non-null
                                                // callback and a session that is still active;
                                                // otherwise the attempt fails. The callback runs on
                                                // this IO coroutine's thread, with bluetoothSocket
                                                // still holding the socket.
                                                val p2pCallback = connectBleP2p
                                                val socket = currentSocket
                                                if (socket != null && socket.isConnected && p2pCallback != null && isActiveSession(currentSessionId)) {
                                                    // 连接成功，更新全局socket
                                                    connected = true
                                                    bluetoothSocket = currentSocket
                                                    XLog.tag("L2cap")
                                                        .d("L2CAP连接成功！设备: ${result.device.address}, PSM: $psm, 尝试次数: ${attemptCount}, 总用时: ${System.currentTimeMillis() - connectionStartTime}ms")
                                                    p2pCallback.invoke(currentSocket!!, bleData)
                                                    break
                                                } else {
                                                    // 连接状态验证失败
                                                    throw Exception("连接状态验证失败 - isConnected: ${currentSocket?.isConnected}")
                                                }
                                            } catch (e: Exception) {
                                                // Every failed attempt ends here, including invalid
                                                // PSM, session changes, thread timeout and hand-off
                                                // failure. The attempt's own socket is closed and
                                                // the shared field is cleared.
                                                XLog.tag("L2cap")
                                                    .d("连接失败（第 ${attemptCount} 次）: ${e.message} - 设备: ${result.device.address}")

                                                // 确保关闭socket
                                                try {
                                                    currentSocket?.close()
                                                } catch (closeException: Exception) {
                                                    XLog.tag("L2cap").d("关闭socket时出错: ${closeException.message}")
                                                }
                                                bluetoothSocket = null
                                            }

                                            // 已达到最大尝试次数时不再等待
                                            if (connected || attemptCount >= 5) continue

                                            // 检查是否还有时间进行重试
                                            val remainingTime = totalTimeoutMs - (System.currentTimeMillis() - connectionStartTime)
                                            // The retry delay is min(1,000, remaining / 3). For
                                            // example, 2,400 ms remaining gives an 800 ms wait,
                                            // and 2,000 ms or less ends the loop.
                                            if (remainingTime > 2000) { // 至少留2秒进行下一次尝试
                                                // 动态调整重试间隔
                                                val retryDelayMs = minOf(1000L, remainingTime / 3)
                                                XLog.tag("L2cap")
                                                    .d("等待 ${retryDelayMs}ms 后进行第 ${attemptCount + 1} 次重试，剩余时间: ${remainingTime}ms")
                                                delay(retryDelayMs)
                                            } else {
                                                XLog.tag("L2cap").d("剩余时间不足，停止重试")
                                                break
                                            }
                                        }
                                    }
                                } catch (_: TimeoutCancellationException) {
                                    // When the 30,000 ms withTimeout elapses, the exception
                                    // surfaces at the next suspension point (the per-attempt
                                    // withTimeoutOrNull or the retry delay), and the shared socket
                                    // is closed.
                                    XLog.tag("L2cap").d("连接总超时(${totalTimeoutMs}ms)，强制取消所有连接尝试")
                                    bluetoothSocket?.close()
                                    bluetoothSocket = null
                                } catch (e: Exception) {
                                    // A CancellationException raised at a suspension point after
                                    // connectionJob.cancel() also lands here, because it is an
                                    // Exception, and the shared socket is closed.
                                    XLog.tag("L2cap").d("连接过程中发生未知错误: ${e.message}")
                                    bluetoothSocket?.close()
                                    bluetoothSocket = null
                                }

                                // A final failure is only logged. connectBleP2p is not called, and
                                // the scan is not restarted here.
                                if (!connected) {
                                    val totalElapsed = System.currentTimeMillis() - connectionStartTime
                                    XLog.tag("L2cap")
                                        .d("连接最终失败，已尝试 ${attemptCount} 次，总用时: ${totalElapsed}ms - 设备: ${result.device.address}, PSM: ${targetPsm}")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A parse failure happens before the record is added, so the address stays
                        // eligible on its next advertisement.
                        XLog.tag("old scan").d("解析服务数据或启动连接失败: ${e.message}")
                    }
                }
            }
        }

        // No batch handling: with a report delay of 0, results arrive through onScanResult.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // Cleared first so that the restarts below are not rejected by the isScanning guard in
            // startBleScan.
            isScanning = false
            val errorMessage = when (errorCode) {
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "扫描已在进行中 (SCAN_FAILED_ALREADY_STARTED)"
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "应用注册失败 (SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)"
                ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "内部错误 (SCAN_FAILED_INTERNAL_ERROR)"
                ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "功能不支持 (SCAN_FAILED_FEATURE_UNSUPPORTED)"
                ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "硬件资源不足 (SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES)"
                ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "扫描过于频繁 (SCAN_FAILED_SCANNING_TOO_FREQUENTLY)"
                else -> "未知错误码: $errorCode"
            }
            XLog.tag("ble scan").d("BLE扫描失败: $errorMessage")

            // 根据错误类型进行不同的处理
            when (errorCode) {
                // Because isScanning is already false, stopBleScan only logs here. startBleScan
                // itself calls stopScan on the scanner before starting again.
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> {
                    XLog.tag("ble scan").d("检测到重复扫描，尝试重置扫描状态")
                    // 稍微延迟后重置状态
                    CoroutineScope(Dispatchers.IO).launch {
                        delay(1000)
                        try {
                            stopBleScan()
                            delay(500)
                            startBleScan()
                        } catch (e: Exception) {
                            XLog.tag("ble scan").d("重新启动扫描失败: ${e.message}")
                        }
                    }
                }

                // After 2 seconds the adapter is fetched again from bluetoothManager, and scanning
                // restarts only if that adapter is enabled.
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                    XLog.tag("ble scan").d("应用注册失败，尝试重新初始化蓝牙适配器")
                    // 重新初始化蓝牙适配器
                    CoroutineScope(Dispatchers.IO).launch {
                        delay(2000)
                        try {
                            bluetoothAdapter = bluetoothManager.adapter
                            if (bluetoothAdapter.isEnabled) {
                                startBleScan()
                            }
                        } catch (e: Exception) {
                            XLog.tag("ble scan").d("重新初始化蓝牙适配器失败: ${e.message}")
                        }
                    }
                }

                // Retries once after 30 seconds. startBleScan's own checks decide whether the scan
                // actually starts.
                ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> {
                    XLog.tag("ble scan").d("扫描过于频繁，等待30秒后重试")
                    CoroutineScope(Dispatchers.IO).launch {
                        delay(30000) // 等待30秒
                        startBleScan()
                    }
                }

                else -> {
                    // 其他错误码，记录日志但不自动重试
                    XLog.tag("ble scan").d("扫描失败，不进行自动重试")
                }
            }
        }
    }


    /**
     * 检查指定的会话是否仍然有效
     */
    private fun isActiveSession(sessionId: Long): Boolean {
        // Plain equality with the id the job captured.
        return connectionSessionId == sessionId
    }

    /**
     * 关闭蓝牙相关资源
     * @param closeAll 是否关闭所有资源，包括连接回调等
     */
    fun closeBluetoothResources(closeAll: Boolean = false) {
        // Stops the scan and cancels the connection job, then closes the socket, which also aborts
        // a connect blocked on that socket. With closeAll, clearing connectBleP2p makes any
        // attempt that reaches the success check count as failed. Clearing the lists means the
        // next scan parses every device again.
        try {
            // 停止扫描，并取消仍在重试的连接任务
            stopBleScan()
            connectionJob?.cancel()

            // 关闭socket连接
            bluetoothSocket?.close()
            bluetoothSocket = null
            bluetoothDevice = null

            // 如果需要关闭所有资源
            if (closeAll) {
                connectBleP2p = null
            }

            // 清空扫描结果
            _scanResults.clear()
            _bleServiceData.clear()

            XLog.tag("ble scan").d("已断开BLE连接并清理资源")
        } catch (e: Exception) {
            XLog.tag("ble scan").d("断开连接时发生错误: ${e.message}")
        }
    }


    /**
     * 开始通用BLE扫描
     */
    @SuppressLint("MissingPermission")
    fun startBleScan() {
        try {
            // Returns early while a scan is marked as running, while the adapter is disabled, or
            // when no LE scanner is available.
            if (isScanning) {
                XLog.tag("ble scan").d("扫描已在进行中，跳过重复启动")
                return
            }

            // 检查蓝牙适配器状态
            if (!bluetoothAdapter.isEnabled) {
                XLog.tag("ble scan").d("蓝牙未开启")
                XLog.e("Bluetooth", "Bluetooth not enabled")
                return
            }

            // 获取扫描器
            val scanner = bluetoothAdapter.bluetoothLeScanner
            if (scanner == null) {
                XLog.tag("ble scan").d("BluetoothLeScanner为null，可能蓝牙适配器有问题")
                XLog.e("Bluetooth", "BluetoothLeScanner is null")
                return
            }

            // 先停止可能存在的扫描
            try {
                // Stopping with the same callback first clears any registration that isScanning no
                // longer tracks, for example after onScanFailed has cleared the flag.
                scanner.stopScan(scanCallback)
                XLog.tag("ble scan").d("已停止之前的扫描")
            } catch (e: Exception) {
                XLog.tag("ble scan").d("停止之前扫描时出错: ${e.message}")
            }

            // 清空之前的扫描结果
            _scanResults.clear()
            // Clearing this list lets every device be parsed again, and lets it trigger a new
            // connection during this scan.
            _bleServiceData.clear()

            // 配置扫描设置
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setReportDelay(0)
                .build()

            // 设置扫描过滤器（扫描所有设备）
            val scanFilters = emptyList<ScanFilter>()

            // 开始扫描
            XLog.tag("ble scan").d("准备开始BLE扫描 - 蓝牙状态: ${bluetoothAdapter.state}, 扫描器可用")
            // Set before startScan because failures after this call arrive through onScanFailed,
            // which clears the flag. Exceptions thrown here clear it in the catches below.
            isScanning = true
            // An empty filter list with low-latency, all-matches settings and no report delay
            // sends every advertisement from every device straight to onScanResult.
            scanner.startScan(scanFilters, scanSettings, scanCallback)

            XLog.tag("ble scan").d("BLE扫描已启动，期望identifier: $identifier")
        } catch (e: SecurityException) {
            isScanning = false
            XLog.tag("ble scan").d("权限不足，无法启动扫描: ${e.message}")
            XLog.e("ble scan", "Security exception: ${e.message}")
        } catch (e: IllegalStateException) {
            isScanning = false
            XLog.tag("ble scan").d("蓝牙状态异常，无法启动扫描: ${e.message}")
            XLog.e("ble scan", "Illegal state: ${e.message}")
        } catch (e: Exception) {
            isScanning = false
            XLog.tag("ble scan").d("启动扫描时发生未知错误: ${e.message}")
            XLog.e("ble scan", "Unknown error: $e")
        }
    }

    /**
     * 停止BLE扫描
     */
    @SuppressLint("MissingPermission")
    private fun stopBleScan() {
        try {
            // Acts only when a scan is marked as running. Every path, including errors, leaves
            // isScanning false so that a later startBleScan is not blocked.
            if (isScanning) {
                val scanner = bluetoothAdapter.bluetoothLeScanner
                if (scanner != null) {
                    scanner.stopScan(scanCallback)
                    XLog.tag("ble scan").d("BLE扫描已停止")
                } else {
                    XLog.tag("ble scan").d("BluetoothLeScanner为null，无法停止扫描")
                }
                isScanning = false
            } else {
                XLog.tag("ble scan").d("扫描未在进行中，无需停止")
            }
        } catch (e: SecurityException) {
            XLog.tag("ble scan").d("停止扫描时权限不足: ${e.message}")
            isScanning = false // 即使出错也要重置状态
        } catch (e: Exception) {
            XLog.tag("ble scan").d("停止扫描时发生错误: ${e.message}")
            isScanning = false // 即使出错也要重置状态
        }
    }
}
