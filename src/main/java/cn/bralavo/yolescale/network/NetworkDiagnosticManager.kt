/*
 * Runs three on-demand network diagnostics and returns each result as a JSON string for a caller
 * to parse. checkNetworkStatus reads the current transport and validation state from
 * NetworkCheckerUtil and, only when validated, makes one HTTPS request to confirm internet access.
 * checkDNSService resolves three host names concurrently and summarises success count and lookup
 * times. checkNetworkStability sends five concurrent HTTP/HTTPS requests to one host, repeats the
 * round once if all fail, and grades the final round by packet loss and latency. The methods share
 * no state, so they can be called in any order or at the same time.
 */
package cn.bralavo.yolescale.network

import android.net.NetworkCapabilities
import android.util.Log
import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields; every call builds its own JSONObject and OkHttpClient instances, so concurrent
 * calls on the shared instance do not interfere with each other.
 */
class NetworkDiagnosticManager {
    
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the first thread to read instance creates the
         * object and every later read gets that same object; the constructor is still public, so
         * other instances can also exist.
         */
        val instance: NetworkDiagnosticManager by lazy { NetworkDiagnosticManager() }
    }
    
    /**
     * Returns a JSON object with connectionType, isConnected, timestamp, internetReachable, status
     * and message; an unexpected exception instead yields only status "error" and a message with
     * the exception text.
     */
    suspend fun checkNetworkStatus(): String = withContext(Dispatchers.IO) {
        Log.d("NetworkDiagnosticManager", "Starting network status check")
        val result = JSONObject()
        
        return@withContext try {
            // The Wi-Fi check runs first, so a network that reports both Wi-Fi and cellular is
            // labelled "Wi-Fi"; a null current falls through to "None" because the safe call
            // yields null and null == true is false.
            val connectionType = when {
                NetworkCheckerUtil.isWifiConnected() -> "Wi-Fi"
                NetworkCheckerUtil.current?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Cellular"
                else -> "None"
            }
            
            // NET_CAPABILITY_VALIDATED means Android has confirmed internet access on that
            // network, so a network can be Wi-Fi yet still report isConnected false, for example
            // behind a captive portal.
            val isConnected = NetworkCheckerUtil.current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            
            result.put("connectionType", connectionType)
            result.put("isConnected", isConnected)
            // Epoch time in seconds with a fractional part, for example 12345 ms becomes 12.345.
            result.put("timestamp", System.currentTimeMillis() / 1000.0)
            
            // When the network is not validated, no HTTP request is made and the result is
            // returned at once with internetReachable false.
            if (!isConnected) {
                result.put("internetReachable", false)
                result.put("status", "failed")
                result.put("message", "设备未连接到网络")
                Log.d("NetworkDiagnosticManager", "Network status result: $result")
                result.toString()
            } else {
                // 使用OkHttp检测网络可达性
                val isReachable = withContext(Dispatchers.IO) {
                    try {
                        Log.d("NetworkDiagnosticManager", "Starting network reachability test")
                        // A new client is built on every call, and 15-second connect, read and
                        // write timeouts bound how long a stalled request can hold this coroutine
                        // before an exception turns it into false.
                        val client = OkHttpClient.Builder()
                            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                            .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                            .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build()
                            
                        val request = Request.Builder()
                            .url("https://www.baidu.com")
                            .addHeader("User-Agent", "Mozilla/5.0 (Android) NetworkDiagnostic")
                            .addHeader("Accept", "*/*")
                            .build()
                            
                        Log.d("NetworkDiagnosticManager", "Making network reachability request to https://www.baidu.com")
                        
                        // execute() blocks this IO thread until headers arrive; redirects are
                        // followed, so the final status is the one after all redirects.
                        val response = client.newCall(request).execute()
                        val statusMessage = response.message
                        val statusCode = response.code
                        val isSuccessful = response.isSuccessful
                        
                        Log.d("NetworkDiagnosticManager", "Network reachability response: $statusCode $statusMessage, successful: $isSuccessful")
                        
                        if (!isSuccessful) {
                            Log.w("NetworkDiagnosticManager", "Network reachability test failed: $statusCode $statusMessage")
                        }
                        
                        // The body is never read, so closing here releases the connection without
                        // downloading the page.
                        response.close()
                        // True only for a 2xx final status; any other status, or any exception
                        // above, reports the internet as unreachable.
                        isSuccessful
                    } catch (exception: Exception) {
                        Log.e("NetworkDiagnosticManager", "Network reachability test failed", exception)
                        false
                    }
                }
                
                result.put("internetReachable", isReachable)
                result.put("status", if (isReachable) "success" else "failed")
                result.put("message", if (isReachable) "网络连接正常" else "无法访问互联网")
                
                Log.d("NetworkDiagnosticManager", "Network status result: $result")
                result.toString()
            }
        } catch (exception: Exception) {
            Log.e("NetworkDiagnosticManager", "Network status check failed", exception)
            val errorResult = JSONObject()
            errorResult.put("status", "error")
            errorResult.put("message", "网络状态检测失败: ${exception.message}")
            errorResult.toString()
        }
    }

    /**
     * Returns dnsResults (one entry per domain, in list order), successCount, totalTests,
     * averageResponseTime, status, message and timestamp, or a two-field error object if anything
     * escapes the per-domain handling.
     */
    suspend fun checkDNSService(): String = withContext(Dispatchers.IO) {
        Log.d("NetworkDiagnosticManager", "Starting DNS service check")
        val result = JSONObject()
        
        return@withContext try {
            
            // The list size sets totalTests, and at least one successful lookup among these three
            // names is enough for status "success".
            val testDomains = listOf("diag.vendor.example", "www.baidu.com", "dns.google")
            val resultsArray = JSONArray()
            
            // Each async is a child of the withContext scope, so all lookups run in parallel; only
            // UnknownHostException is caught per domain, so any other exception from a lookup
            // propagates through awaitAll to the outer catch and the whole check reports "error".
            val results = testDomains.map { domain ->
                async {
                    withContext(Dispatchers.IO) {
                        val startTime = System.currentTimeMillis()
                        val testResult = JSONObject()
                        
                        try {
                            // getByName returns one address even if the name has several, and a
                            // lookup answered from a cache can report a responseTime near zero.
                            val address = InetAddress.getByName(domain)
                            val responseTime = System.currentTimeMillis() - startTime
                            testResult.put("domain", domain)
                            testResult.put("success", true)
                            testResult.put("responseTime", responseTime.toDouble())
                            testResult.put("resolvedAddress", address.hostAddress)
                            testResult.put("timestamp", System.currentTimeMillis() / 1000.0)
                        } catch (exception: UnknownHostException) {
                            // Failed lookups still record their elapsed time, and that time counts
                            // toward averageResponseTime below.
                            val responseTime = System.currentTimeMillis() - startTime
                            testResult.put("domain", domain)
                            testResult.put("success", false)
                            testResult.put("responseTime", responseTime.toDouble())
                            testResult.put("error", exception.message)
                            testResult.put("timestamp", System.currentTimeMillis() / 1000.0)
                            Log.w("NetworkDiagnosticManager", "DNS resolution failed for $domain", exception)
                        }
                        
                        return@withContext testResult
                    }
                }
            }
            
            // 收集所有结果
            results.awaitAll().forEach { resultsArray.put(it) }
            
            // Counts entries whose success flag is true; for example two resolved names and one
            // UnknownHostException give successCount 2.
            val successCount = (0 until resultsArray.length()).count {
                resultsArray.getJSONObject(it).getBoolean("success")
            }
            // Averages over every lookup, failures included: times of 20, 40 and 3000 ms give
            // 1020.0; the else branch only guards an empty array.
            val averageResponseTime = if (resultsArray.length() > 0) {
                (0 until resultsArray.length()).map {
                    resultsArray.getJSONObject(it).getDouble("responseTime")
                }.average()
            } else {
                0.0
            }
            
            result.put("dnsResults", resultsArray)
            result.put("successCount", successCount)
            result.put("totalTests", testDomains.size)
            result.put("averageResponseTime", averageResponseTime)
            // Any single successful lookup marks DNS as working, so 1 of 3 still yields "success";
            // only 0 of 3 yields "failed".
            result.put("status", if (successCount > 0) "success" else "failed")
            result.put("message", if (successCount > 0) "DNS服务正常" else "DNS服务异常")
            result.put("timestamp", System.currentTimeMillis() / 1000.0)
            
            Log.d("NetworkDiagnosticManager", "DNS service result: $result")
            result.toString()
        } catch (exception: Exception) {
            Log.e("NetworkDiagnosticManager", "DNS service check failed", exception)
            val errorResult = JSONObject()
            errorResult.put("status", "error")
            errorResult.put("message", "DNS服务检测失败: ${exception.message}")
            errorResult.toString()
        }
    }
    
    
    /**
     * Returns pingResults for the round that is kept, averageLatency, minLatency and maxLatency
     * over successful requests only, packetLoss as a percentage, successfulPings, totalPings,
     * timestamp, and a quality grade in status and message.
     */
    suspend fun checkNetworkStability(): String = withContext(Dispatchers.IO) {
        Log.d("NetworkDiagnosticManager", "Starting network stability check")
        val result = JSONObject()
        
        return@withContext try {
            // testCount sets both the number of parallel requests and the packetLoss denominator,
            // so changing it rescales the loss percentages used by the grading thresholds.
            val testCount = 5
            val host = "diag.vendor.example"
            
            val resultsArray = JSONArray()
            // All five requests start together as children of the withContext scope; each one
            // catches its own exceptions, so a single failure does not cancel the others.
            var results = (0 until testCount).map { index ->
                async {
                    withContext(Dispatchers.IO) {
                        val startTime = System.currentTimeMillis()
                        val pingResult = JSONObject()
                        
                        try {
                            Log.d("NetworkDiagnosticManager", "Starting ping test for $host (sequence: $index)")
                            Log.d("NetworkDiagnosticManager", "Proxy detected: ${NetworkCheckerUtil.isWifiProxy()}")
                            
                            // Each request builds its own client, so the five requests share no
                            // connection pool, and client construction time is included in the
                            // measured latency.
                            val client = OkHttpClient.Builder()
                                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                                .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                                .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                                .followRedirects(true)
                                .followSslRedirects(true)
                                .build()
                            
                            // 首先尝试HTTP
                            var url = "http://$host"
                            Log.d("NetworkDiagnosticManager", "Making request to: $url")
                            
                            var request = Request.Builder()
                                .url(url)
                                .addHeader("User-Agent", "Mozilla/5.0 (Android) NetworkDiagnostic")
                                .addHeader("Accept", "*/*")
                                .build()
                            
                            // Plain HTTP is tried first; any non-2xx final status, 404 included,
                            // closes that response and repeats the request over HTTPS, whose
                            // response is the one recorded.
                            var response = client.newCall(request).execute()
                            
                            if (!response.isSuccessful) {
                                // 如果HTTP失败，尝试HTTPS
                                response.close()
                                url = "https://$host"
                                Log.d("NetworkDiagnosticManager", "HTTP failed, trying HTTPS: $url")
                                
                                request = Request.Builder()
                                    .url(url)
                                    .addHeader("User-Agent", "Mozilla/5.0 (Android) NetworkDiagnostic")
                                    .addHeader("Accept", "*/*")
                                    .build()
                                response = client.newCall(request).execute()
                            }
                            
                            // Latency runs from before the client was built to the final response,
                            // so when the HTTPS retry happens it includes both requests and any
                            // redirects.
                            val responseTime = System.currentTimeMillis() - startTime
                            val statusMessage = response.message
                            val statusCode = response.code
                            
                            Log.d("NetworkDiagnosticManager", "Response received for $host (sequence: $index): $statusCode $statusMessage, latency: ${responseTime}ms")
                            
                            // 即使返回404也算成功，因为说明DNS解析和网络连接都正常
                            val isSuccessful = response.isSuccessful || statusCode == 404
                            
                            pingResult.put("sequence", index)
                            pingResult.put("success", isSuccessful)
                            pingResult.put("latency", responseTime.toDouble())
                            pingResult.put("timestamp", System.currentTimeMillis() / 1000.0)
                            
                            // statusCode and statusMessage are stored for every non-2xx response,
                            // so a successful entry can still carry them when the code was 404.
                            if (!response.isSuccessful) {
                                pingResult.put("statusCode", statusCode)
                                pingResult.put("statusMessage", statusMessage)
                                if (statusCode == 404) {
                                    Log.d("NetworkDiagnosticManager", "Got 404 for $host (sequence: $index), but network is reachable")
                                } else {
                                    Log.w("NetworkDiagnosticManager", "HTTP request failed for $host (sequence: $index): $statusCode $statusMessage")
                                }
                            }
                            
                            response.close()
                        } catch (exception: Exception) {
                            val responseTime = System.currentTimeMillis() - startTime
                            pingResult.put("sequence", index)
                            pingResult.put("success", false)
                            pingResult.put("latency", responseTime.toDouble())
                            pingResult.put("error", exception.message)
                            pingResult.put("errorType", exception.javaClass.simpleName)
                            pingResult.put("timestamp", System.currentTimeMillis() / 1000.0)
                            
                            // Maps the exception type to a Chinese label in errorDetail; types not
                            // listed fall to the generic label and also log the stack trace.
                            when (exception) {
                                is UnknownHostException -> {
                                    pingResult.put("errorDetail", "DNS解析失败")
                                    Log.e("NetworkDiagnosticManager", "DNS resolution failed for $host (sequence: $index): ${exception.message}")
                                }
                                is ConnectException -> {
                                    pingResult.put("errorDetail", "连接失败")
                                    Log.e("NetworkDiagnosticManager", "Connection failed for $host (sequence: $index): ${exception.message}")
                                }
                                is SSLException -> {
                                    pingResult.put("errorDetail", "SSL证书问题")
                                    Log.e("NetworkDiagnosticManager", "SSL error for $host (sequence: $index): ${exception.message}")
                                }
                                is SocketTimeoutException -> {
                                    pingResult.put("errorDetail", "连接超时")
                                    Log.e("NetworkDiagnosticManager", "Timeout for $host (sequence: $index): ${exception.message}")
                                }
                                else -> {
                                    pingResult.put("errorDetail", "网络请求异常")
                                    Log.e("NetworkDiagnosticManager", "Network error for $host (sequence: $index): ${exception.message}", exception)
                                }
                            }
                        }
                        
                        pingResult
                    }
                }
            }.awaitAll()
            
            // 如果所有测试都失败，重新进行一轮测试并以其结果为准
            val allTestsFailed = results.none { it.getBoolean("success") }
            // Only when none of the five requests succeeded is a second full round run; its
            // results replace the first round entirely, so one attempt can take up to two rounds
            // of request timeouts.
            if (allTestsFailed) {
                Log.w("NetworkDiagnosticManager", "All ping tests failed for $host, trying backup host")
                
                // Same requests against the same host as the first round, again five in parallel
                // with the same success and error rules.
                val backupResults = (0 until testCount).map { index ->
                    async {
                        withContext(Dispatchers.IO) {
                            val startTime = System.currentTimeMillis()
                            val pingResult = JSONObject()
                            
                            try {
                                Log.d("NetworkDiagnosticManager", "Starting ping test for $host (sequence: $index)")
                                Log.d("NetworkDiagnosticManager", "Proxy detected: ${NetworkCheckerUtil.isWifiProxy()}")
                                
                                val client = OkHttpClient.Builder()
                                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                                    .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                                    .followRedirects(true)
                                    .followSslRedirects(true)
                                    .build()
                                
                                // 首先尝试HTTP
                                var url = "http://$host"
                                Log.d("NetworkDiagnosticManager", "Making request to: $url")
                                
                                var request = Request.Builder()
                                    .url(url)
                                    .addHeader("User-Agent", "Mozilla/5.0 (Android) NetworkDiagnostic")
                                    .addHeader("Accept", "*/*")
                                    .build()
                                
                                var response = client.newCall(request).execute()
                                
                                if (!response.isSuccessful) {
                                    // 如果HTTP失败，尝试HTTPS
                                    response.close()
                                    url = "https://$host"
                                    Log.d("NetworkDiagnosticManager", "HTTP failed, trying HTTPS: $url")
                                    
                                    request = Request.Builder()
                                        .url(url)
                                        .addHeader("User-Agent", "Mozilla/5.0 (Android) NetworkDiagnostic")
                                        .addHeader("Accept", "*/*")
                                        .build()
                                    response = client.newCall(request).execute()
                                }
                                
                                val responseTime = System.currentTimeMillis() - startTime
                                val statusMessage = response.message
                                val statusCode = response.code
                                
                                Log.d("NetworkDiagnosticManager", "Response received for $host (sequence: $index): $statusCode $statusMessage, latency: ${responseTime}ms")
                                
                                // 即使返回404也算成功，因为说明DNS解析和网络连接都正常
                                val isSuccessful = response.isSuccessful || statusCode == 404
                                
                                pingResult.put("sequence", index)
                                pingResult.put("success", isSuccessful)
                                pingResult.put("latency", responseTime.toDouble())
                                pingResult.put("timestamp", System.currentTimeMillis() / 1000.0)
                                
                                if (!response.isSuccessful) {
                                    pingResult.put("statusCode", statusCode)
                                    pingResult.put("statusMessage", statusMessage)
                                    if (statusCode == 404) {
                                        Log.d("NetworkDiagnosticManager", "Got 404 for $host (sequence: $index), but network is reachable")
                                    } else {
                                        Log.w("NetworkDiagnosticManager", "HTTP request failed for $host (sequence: $index): $statusCode $statusMessage")
                                    }
                                }
                                
                                response.close()
                            } catch (exception: Exception) {
                                val responseTime = System.currentTimeMillis() - startTime
                                pingResult.put("sequence", index)
                                pingResult.put("success", false)
                                pingResult.put("latency", responseTime.toDouble())
                                pingResult.put("error", exception.message)
                                pingResult.put("errorType", exception.javaClass.simpleName)
                                pingResult.put("timestamp", System.currentTimeMillis() / 1000.0)
                                
                                when (exception) {
                                    is UnknownHostException -> {
                                        pingResult.put("errorDetail", "DNS解析失败")
                                        Log.e("NetworkDiagnosticManager", "DNS resolution failed for $host (sequence: $index): ${exception.message}")
                                    }
                                    is ConnectException -> {
                                        pingResult.put("errorDetail", "连接失败")
                                        Log.e("NetworkDiagnosticManager", "Connection failed for $host (sequence: $index): ${exception.message}")
                                    }
                                    is SSLException -> {
                                        pingResult.put("errorDetail", "SSL证书问题")
                                        Log.e("NetworkDiagnosticManager", "SSL error for $host (sequence: $index): ${exception.message}")
                                    }
                                    is SocketTimeoutException -> {
                                        pingResult.put("errorDetail", "连接超时")
                                        Log.e("NetworkDiagnosticManager", "Timeout for $host (sequence: $index): ${exception.message}")
                                    }
                                    else -> {
                                        pingResult.put("errorDetail", "网络请求异常")
                                        Log.e("NetworkDiagnosticManager", "Network error for $host (sequence: $index): ${exception.message}", exception)
                                    }
                                }
                            }
                            
                            pingResult
                        }
                    }
                }.awaitAll()
                
                // The first round is discarded here, so pingResults and every statistic below
                // describe only the second round.
                results = backupResults
            }
            
            // resultsArray is filled only after the round to keep is decided, so it never mixes
            // entries from both rounds.
            results.forEach { resultsArray.put(it) }
            
            // Only successful entries, 404s included, contribute latencies; failed requests affect
            // packet loss alone.
            val successfulPings = results.filter { it.getBoolean("success") }
            
            val latencies = successfulPings.map { it.getDouble("latency") }
            // With no successful pings all three latency figures become 0.0; inside the isNotEmpty
            // check minOrNull and maxOrNull cannot return null, so the elvis fallback is never
            // used.
            val averageLatency = if (latencies.isNotEmpty()) latencies.average() else 0.0
            val minLatency = if (latencies.isNotEmpty()) latencies.minOrNull() ?: 0.0 else 0.0
            val maxLatency = if (latencies.isNotEmpty()) latencies.maxOrNull() ?: 0.0 else 0.0
            // Percentage of the testCount requests that failed; for example 4 of 5 successful
            // gives 100 * (1 / 5) = 20.0.
            val packetLoss = 100 * ((testCount - successfulPings.size).toDouble() / testCount)
            
            result.put("pingResults", resultsArray)
            result.put("averageLatency", averageLatency)
            result.put("minLatency", minLatency)
            result.put("maxLatency", maxLatency)
            result.put("packetLoss", packetLoss)
            result.put("successfulPings", successfulPings.size)
            result.put("totalPings", testCount)
            result.put("timestamp", System.currentTimeMillis() / 1000.0)
            
            // 根据结果判断网络质量
            val (status, message) = when {
                packetLoss == 0.0 && averageLatency < 200.0 -> "excellent" to "网络非常稳定"
                packetLoss <= 10.0 && averageLatency < 400.0 -> "good" to "网络较为稳定"
                packetLoss <= 30.0 && averageLatency < 800.0 -> "fair" to "网络不够稳定"
                else -> "poor" to "网络不稳定"
            }
            
            result.put("status", status)
            result.put("message", message)
            
            Log.d("NetworkDiagnosticManager", "Network stability result: $result")
            result.toString()
        } catch (exception: Exception) {
            Log.e("NetworkDiagnosticManager", "Network stability check failed", exception)
            val errorResult = JSONObject()
            errorResult.put("status", "error")
            errorResult.put("message", "网络稳定性检测失败: ${exception.message}")
            errorResult.toString()
        }
    }

}
