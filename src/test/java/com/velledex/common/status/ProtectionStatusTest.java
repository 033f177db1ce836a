package com.velledex.common.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.common.VpnStatusApi;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A protection status is a snapshot of the VPN's status: taking one reads the VPN and changes nothing in it. */
public class ProtectionStatusTest {

    @Test
    public void aRunningVpnIsProtectedAndTheSnapshotLeavesItsUserSwitchAlone() {
        List<String> calls = new ArrayList<>();
        VpnStatusApi vpn = (VpnStatusApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VpnStatusApi.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("isVpnRunning")) {
                        return true;
                    }
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                });

        ProtectionStatus status = new ProtectionStatus(vpn, null);

        assertTrue(status.isProtected());
        assertEquals(0, calls.stream().filter(name -> name.startsWith("set")).count());
    }
}
