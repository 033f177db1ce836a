/*
 * Declares static native methods whose bodies live in the vpnhelper library, which the static
 * initializer loads when the class first initializes; if loading fails, System.loadLibrary throws
 * UnsatisfiedLinkError and the class cannot be used.
 */
package com.velledex.cacheengine.vpn;

import java.nio.ByteBuffer;

public abstract class VPNHelper {
	
	public static native long onesSum(long sum, ByteBuffer data, int bytes, int length);
	public static native int writeDirectV(int fd, ByteBuffer buf1, int len1, ByteBuffer buf2, int len2, int flags);
	public static native int writeDirect(int fd, ByteBuffer buf, int len);
	public static native int writeHeap(int fd, byte [] buf, int len);
	public static native int writeHeapV(int fd, byte [] buf1, int len1, byte [] buf2, int len2, int flags);
	public static native int init();
	public static native int interrupt();
	public static native int isReadable(int _fd);
	
	static {
		System.loadLibrary("vpnhelper");
	}

}
