/*
 * A single Function1 whose behaviour is picked by classId, each case reading obj and captured as
 * different types. The cases hex-format one byte of a captured array, complete a deferred on the
 * first JmDNS service event, turn a resolved JmDNS service into a device map sent to Flutter, pass
 * a string to a MethodChannel result, forward a Result to a captured callback, or run a captured
 * task. Case 2 shares state with JmDnsScanService through its device set, so each service name is
 * reported at most once.
 */
package cn.bralavo.yolescale.ble;

import cn.bralavo.yolescale.p2pnetwork.JmDnsScanService;
import cn.bralavo.yolescale.p2pnetwork.JmDnsScanServiceResolveKt;
import com.elvishew.xlog.XLog;
import io.flutter.plugin.common.MethodChannel;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.jmdns.impl.ServiceInfoImpl;
import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Each case reads obj and captured as its own types, so classId and the object stored in captured
 * must match, or the cast throws ClassCastException.
 */
public final class L2CAPConnFactoryFunction implements Function1<Object, Object> {
    /**
     * Fixed at construction; invoke switches on it.
     */
    public final int classId;
    public final Object captured;

    public L2CAPConnFactoryFunction(int classId, Object captured) {
        this.classId = classId;
        this.captured = captured;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.classId) {
            case 0:
                // obj is an index into the captured byte array; an index out of range throws.
                int intValue = ((Integer) obj).intValue();
                byte[] bytes = (byte[]) this.captured;
                // Masking with 0xff makes the byte unsigned before formatting, so byte -1 becomes
                // 255 and prints "FF", and byte 10 prints "0A".
                return String.format("%02X", bytes[intValue] & 0xff);
            case 1:
                ServiceInfoImpl event = (ServiceInfoImpl) obj;
                CompletableDeferred completableDeferred = (CompletableDeferred) this.captured;
                // Only the first event logs and completes the deferred with "true"; later events
                // do nothing.
                if (!completableDeferred.isCompleted()) {
                    XLog.tag("JmDNS-dlna").d("Service added: " + event.getName());
                    completableDeferred.complete("true");
                }
                return Unit.INSTANCE;
            case 2:
                ServiceInfoImpl serviceInfo = (ServiceInfoImpl) obj;
                JmDnsScanService scanService = (JmDnsScanService) this.captured;
                try {
                    String name = serviceInfo.getName();
                    String propertyString;
                    try {
                        propertyString = serviceInfo.getNiceTextString();
                    } catch (Exception ignored) {
                        // If the text cannot be read, it becomes empty and the service is dropped
                        // below.
                        propertyString = "";
                    }
                    // Services with no name or no text return without being recorded, so a later
                    // event for the same service can still report it.
                    if (name.length() == 0) {
                        return Unit.INSTANCE;
                    }
                    if (propertyString.length() == 0) {
                        return Unit.INSTANCE;
                    }
                    // Names of services that were already reported
                    Set<String> knownNames = scanService.getDeviceSet();
                    if (!knownNames.contains(name)) {
                        List<String> propertyValues = new ArrayList<>();
                        // The LinkedHashSet keeps the property names in order and removes
                        // duplicates.
                        Set<String> keys = new LinkedHashSet<>(Collections.list(serviceInfo.getPropertyNames()));
                        if (keys == null) {
                            keys = Collections.emptySet();
                        }
                        Enumeration<String> elements = new Vector<String>(keys).elements();
                        for (String key : Collections.list(elements)) {
                            String value;
                            try {
                                byte[] valueBytes;
                                // Reads the bytes while holding the serviceInfo monitor, so they
                                // do not overlap other code that locks the same object.
                                synchronized (serviceInfo) {
                                    valueBytes = serviceInfo.getPropertyBytes(key);
                                }
                                value = new String(valueBytes, StandardCharsets.UTF_8);
                            } catch (Exception ignored) {
                                // A failed read or decode gives an empty value, which is then
                                // skipped.
                                value = "";
                            }
                            if (value.length() > 0) {
                                propertyValues.add(value);
                            }
                        }
                        List<String> hostAddresses = new ArrayList<>();
                        Inet4Address[] inet4Addresses = serviceInfo.getInet4Addresses();
                        // Only IPv4 addresses are collected, and null or empty host strings are
                        // skipped.
                        for (Inet4Address inetAddress : inet4Addresses) {
                            String hostAddress = inetAddress.getHostAddress();
                            if (hostAddress != null && hostAddress.length() > 0) {
                                hostAddresses.add(hostAddress);
                            }
                        }
                        // A service is reported only if it has at least one property value or IPv4
                        // address; otherwise its name is not recorded and a later event can try
                        // again.
                        if (propertyString.length() > 0 && name.length() > 0 && (!propertyValues.isEmpty() || !hostAddresses.isEmpty())) {
                            // The name is recorded before the send is launched, so any later event
                            // for this name is skipped.
                            knownNames.add(name);
                            List<String> allAddresses = new ArrayList<>();
                            allAddresses.addAll(hostAddresses);
                            allAddresses.addAll(propertyValues);
                            // Host addresses come first, then property values, and distinct keeps
                            // the first occurrence: hosts [A] and values [A, B] give [A, B].
                            List distinct = CollectionsKt.distinct(allAddresses);
                            Pair[] pairs = {new Pair("hostname", propertyString), new Pair("addrs", distinct), new Pair("id", name)};
                            Map mapOf = MapsKt.mapOf(pairs);
                            XLog.tag("JmDNS-scan").d("Device found: hostname=" + propertyString + ", id=" + name + ", addrs=" + distinct.size() + ", ip=" + hostAddresses);
                            // The send is launched on the main dispatcher in a new scope, so this
                            // callback returns without waiting for it.
                            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) JmDnsScanServiceResolveKt.sendDeviceToFlutter(mapOf));
                        }
                    }
                } catch (Exception e) {
                    // Any error is logged and swallowed, and the case still returns Unit.
                    XLog.tag("JmDNS-scan").e("Error processing service: " + e.getMessage());
                }
                return Unit.INSTANCE;
            case 3:
                // Case 3 passes obj to the captured MethodChannel.Result as a success reply.
                String message = (String) obj;
                ((MethodChannel.Result) this.captured).success(message);
                return Unit.INSTANCE;
            case 4:
                // Case 4 forwards the Result, success or failure, to the captured callback and
                // drops the callback's return value.
                Result result = (Result) obj;
                ((Function1) this.captured).invoke(result);
                return Unit.INSTANCE;
            // Any id above 4 runs the task held in captured and returns its result.
            default:
                Function0 task = (Function0) this.captured;
                return task.invoke();
        }
    }
}
