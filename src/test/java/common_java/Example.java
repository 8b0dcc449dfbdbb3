/*
 * Prints the SDK version and then the status of the printer named by the first argument, each with
 * its hex return code and the reply text written into a byte buffer.
 */
package common_java;

import com.sun.jna.Native;

/**
 * 引数のプリンターのSDKバージョンと状態を表示します
 */
public class Example {

	public static void main(String[] args) {
		// the outer class's static block must run before INSTANCE is used
		new XPS_Java_SDK();
		byte[] buffer = new byte[XPS_Java_SDK.BUFFSIZE];
		int[] size = {buffer.length};
		int hr = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.GetSDKVersion(args[0], buffer, size);
		System.out.format("GetSDKVersion: 0x%08X %s\n", hr, Native.toString(buffer));

		buffer = new byte[XPS_Java_SDK.BUFFSIZE];
		// size is in-out and comes back holding the reply length, so it is reset to full capacity
		// before the next call.
		size[0] = buffer.length;
		hr = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.GetPrinterStatus(args[0], "0", buffer, size);
		System.out.format("GetPrinterStatus: 0x%08X %s\n", hr, Native.toString(buffer));
	}
}
