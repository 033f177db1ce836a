package com.velledex.utilities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * What the shared code runs on, and in which process: the operating system, whether it is the SDK
 * build or the app, whether this process runs the VPN, the app version, and the "created" latch
 * that code waiting for the platform to be set up blocks on.
 */
public final class Platform {

    /** The operating systems the shared code knows. */
    public enum OperatingSystem {
        ANDROID("Android"),
        CHROMEOS("ChromeOS"),
        WINDOWS("Windows"),
        /** Any iOS process: stands for both iOS entries below when asked with {@link Platform#isOS}. */
        IOS_ANY("iOS"),
        /** The iOS app (its UI process). */
        IOS_UI("iOS"),
        /** The iOS packet tunnel extension. */
        IOS_PACKET_TUNNEL("iOS");

        private final String osName;

        OperatingSystem(String osName) {
            this.osName = osName;
        }

        public String getOsName() {
            return osName;
        }

        public boolean isAndroid() {
            return this == ANDROID || this == CHROMEOS;
        }

        public boolean isIos() {
            return this == IOS_ANY || this == IOS_UI || this == IOS_PACKET_TUNNEL;
        }
    }

    /** Ends the process; given the reason. */
    public interface ExitHandler {
        void exit(Throwable reason);
    }

    /** System property that marks a unit-test run (see {@link #isUnitTest()}). */
    public static final String UNIT_TEST_PROPERTY = "velledex.unitTest";

    private static volatile OperatingSystem os = OperatingSystem.ANDROID;
    private static volatile boolean sdk;
    private static volatile boolean vpnProcess;
    private static volatile String currentVersion;
    private static volatile String processName;
    private static volatile int pid = -1;
    private static volatile int targetSdkVersion;
    private static volatile ExitHandler exitHandler;
    private static final CountDownLatch created = new CountDownLatch(1);

    private Platform() {
    }

    // ------------------------------------------------------------------ operating system

    public static void setOs(OperatingSystem value) {
        if (value == null) throw new NullPointerException("os");
        os = value;
    }

    public static String getOSName() {
        return os.getOsName();
    }

    /** True when this is {@code which}; IOS_ANY matches every iOS process. */
    public static boolean isOS(OperatingSystem which) {
        if (which == OperatingSystem.IOS_ANY) return os.isIos();
        return os == which;
    }

    /** Any iOS process. */
    public static boolean isApple() {
        return os.isIos();
    }

    /** The iOS app process (not its packet tunnel). */
    public static boolean isAppleUI() {
        return os == OperatingSystem.IOS_UI || os == OperatingSystem.IOS_ANY;
    }

    /** The iOS packet tunnel extension. */
    public static boolean isPacketTunnel() {
        return os == OperatingSystem.IOS_PACKET_TUNNEL;
    }

    /** Android or ChromeOS. */
    public static boolean isGoogle() {
        return os.isAndroid();
    }

    /** Java translated to Objective-C (the iOS builds); never so on a JVM. */
    public static boolean isJ2Objc() {
        return System.getProperty("java.vendor", "").contains("J2ObjC");
    }

    public static void setTargetSdkVersion(int version) {
        targetSdkVersion = version;
    }

    // ------------------------------------------------------------------ build and process

    /** The SDK build (embedded in a partner app) rather than the app. */
    public static boolean isSdk() {
        return sdk;
    }

    public static void setSdk(boolean value) {
        sdk = value;
    }

    /** The process that runs the VPN service. */
    public static boolean isVpnProcess() {
        return vpnProcess;
    }

    public static void setVpnProcess() {
        vpnProcess = true;
    }

    /** A unit-test run: the system property {@value #UNIT_TEST_PROPERTY} is "true". */
    public static boolean isUnitTest() {
        return Boolean.getBoolean(UNIT_TEST_PROPERTY);
    }

    public static void setProcessName(String name) {
        processName = name;
    }

    public static void setPid(int value) {
        pid = value;
    }

    /** The pid set by the app at start, else -1. */
    public static int getPid() {
        return pid;
    }

    public static void setCurrentVersion(String version) {
        currentVersion = version;
    }

    /** The app version set at start (null before). */
    public static String getCurrentVersion() {
        return currentVersion;
    }

    // ------------------------------------------------------------------ created latch

    /** Marks the platform set up; releases everyone in {@link #waitCreated(long)}. */
    public static void setCreated() {
        created.countDown();
    }

    public static boolean isCreated() {
        return created.getCount() == 0;
    }

    /** Waits up to {@code timeout} ms for {@link #setCreated()}. */
    public static void waitCreated(long timeout) throws InterruptedException, TimeoutException {
        if (!created.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Platform not created after " + timeout + " ms");
        }
    }

    // ------------------------------------------------------------------ exit

    public static void setExitHandler(ExitHandler handler) {
        exitHandler = handler;
    }

    /** Ends the process with {@code code}, through the exit handler when one is set. */
    public static void exit(int code) {
        ExitHandler handler = exitHandler;
        if (handler != null) {
            handler.exit(new IllegalStateException("Exit with code " + code));
        } else {
            System.exit(code);
        }
    }
}
