package cloud.freevpn.core;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the VPN engine's JNI helper (the engine is not rebuilt; see stubs/native). There is
 * no descriptor passing here: sendFd succeeds when the engine's socket file exists at path.
 */
public class JniHelper {
    public static int sendFd(int fd, String path) {
        return new File(path).exists() ? 0 : -1;
    }

    /** A raw descriptor number can't be closed from Java; nothing is received here to close. */
    public static void close(int fd) {
    }

    public static void sigtermCompat(Process process) {
        process.destroy();
    }

    public static void waitForCompat(Process process, long millis) throws InterruptedException {
        process.waitFor(millis, TimeUnit.MILLISECONDS);
    }
}
