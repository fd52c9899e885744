/*
 * Replaces VpnService.Builder's String overloads, app exclusion and interface creation so that VPN
 * setup can run under Robolectric.
 */
package stubs;

import android.net.VpnService;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow standing in for the device's VPN interface: VpnService.Builder's String
 * overloads go to the InetAddress ones, a disallowed app must be installed, and establish() opens a
 * temporary file as the TUN device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder of the last established interface. */
    public static volatile VpnService.Builder lastEstablished;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        Object config = ReflectionHelpers.getField(builder, "mConfig");
        List<String> disallowed = ReflectionHelpers.getField(config, "disallowedApplications");
        if (disallowed == null) {
            disallowed = new ArrayList<>();
            ReflectionHelpers.setField(config, "disallowedApplications", disallowed);
        }
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android returns null when the app is not prepared and creates a real TUN interface, but
        // this stub always succeeds and returns a temporary file.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        lastEstablished = builder;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
