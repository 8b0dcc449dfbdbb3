/*
 * Runs the native interop library against the printer named P, with one area of behaviour per test
 * and each step checked by its return code or reply text. The static block forces XPS_Java_SDK's
 * initializer to run before INSTANCE is read. Every call shares buf and size, and ok() must run
 * after each reply so the next call again gets the whole buffer.
 */
package common_java;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import common_java.XPS_Java_SDK.XpsDriverInteropLib;

public class XpsDriverInteropLibTest {

	static final String P = "Card Printer";
	static final XpsDriverInteropLib LIB;
	static {
		new XPS_Java_SDK();
		LIB = XpsDriverInteropLib.INSTANCE;
	}

	byte[] buf = new byte[XPS_Java_SDK.BUFFSIZE];
	/**
	 * Holds the capacity going in and the reply length in bytes coming out.
	 */
	int[] size = {buf.length};

	/** the reply of a call that succeeded; the buffer is then ready for the next call */
	String ok(int hr) {
		assertEquals(0, hr);
		// Decodes only the reported reply bytes with the default charset, then restores full
		// capacity so the next call is not capped at this reply's length.
		String s = new String(buf, 0, size[0]);
		size[0] = buf.length;
		return s;
	}

	void has(int hr, String part) {
		String s = ok(hr);
		assertTrue(s.contains(part), s);
	}

	@Test
	void loadsTheDllAndAnswers() {
		assertTrue(new File(XPS_Java_SDK.INTEROPDLL).isFile());
		has(LIB.GetSDKVersion(P, buf, size), P);
	}

	@Test
	void missingDllEndsTheProcess() throws Exception {
		// a JVM of an arch that the class path holds no DLL for
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dos.arch=none",
				"-cp", System.getProperty("java.class.path"), "common_java.Example", P).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Expects exit status 1 and a message whose path contains none/ plus the DLL name, showing
		// the lookup used the os.arch value.
		assertEquals(1, p.waitFor());
		assertTrue(out.startsWith("unable to locate interop DLL.") && out.contains("none/" + XPS_Java_SDK.INTEROPDLL), out);
	}

	@Test
	void cardJob() {
		// The job id is built from every digit in the reply, so a reply holding id="12" yields 12.
		int id = Integer.parseInt(ok(LIB.StartJob2(P, "badge", "alice", buf, size)).replaceAll("\\D", ""));
		assertTrue(LIB.SendResponseToPrinter(P, id, 3, 0));
		has(LIB.ResumeJob(P, id, 7, buf, size), "running\" resume=\"7\" title=\"badge\" user=\"alice\" button=\"3\"");
		ok(LIB.CancelJob(P, id, 1, buf, size));
		has(LIB.GetJobStatusXML(P, id, buf, size), "cancelled");
		// An id that no started job has must give a negative result.
		assertTrue(LIB.GetJobStatusXML(P, 999, buf, size) < 0);
	}

	@Test
	void countsAndSupplies() {
		assertEquals(0, LIB.ResetCardCounts(P));
		String supplies = ok(LIB.GetPrinterSuppliesStatus(P, buf, size));
		ok(LIB.StartJob(P, buf, size));
		assertEquals(0, LIB.EndJob(P));
		// After one started and ended job, the counter reply must hold a count of 1 between tags.
		has(LIB.GetPrinterCounterStatus2(P, buf, size), ">1<");
		assertNotEquals(supplies, ok(LIB.GetPrinterSuppliesStatus(P, buf, size)));
	}

	@Test
	void magstripe() {
		ok(LIB.MagstripeEncode(P, "ABCDEF", 3, "12345", 5, "", 0, buf, size));
		// Each track keeps only its given length, so "ABCDEF" with 3 reads back as ABC and the
		// empty third track stays empty.
		has(LIB.MagstripeRead(P, buf, size), "<T1>ABC</T1><T2>12345</T2><T3></T3>");
	}

	@Test
	void smartCard() {
		int[] id = {0}, state = {0}, protocol = {0}, nameLen = {0};
		ok(LIB.SmartCardPark(P, buf, size, true));
		assertEquals(0, LIB.SCardConnect(P, 2, id));
		String name = ok(LIB.SCardStatus(P, state, protocol, nameLen, buf, size));
		// Expects state 1, the protocol 2 passed to connect, and a name length that matches the
		// returned name.
		assertArrayEquals(new int[] {1, 2, name.length()}, new int[] {state[0], protocol[0], nameLen[0]});
		has(LIB.SCardGetAttrib(P, 42, buf, size), "42");
		assertEquals(0, LIB.SCardTransmit(P, new byte[] {1, 2}, 2, buf, size));
		// The reply echoes the two sent bytes, followed by 0x90 and 0.
		assertArrayEquals(new byte[] {1, 2, (byte) 0x90, 0}, Arrays.copyOf(buf, size[0]));
		assertEquals(0, LIB.SCardDisConnect(P, id[0]));
		assertTrue(LIB.SCardTransmit(P, new byte[] {1}, 1, buf, size) < 0);
	}

	@Test
	void printerControl() {
		assertEquals(0, LIB.ChangePrinterState(P, 5));
		has(LIB.GetHopperStatus(P, "tray2", buf, size), "tray=\"tray2\" state=\"5\"");
		ok(LIB.StartJob(P, buf, size));
		assertEquals(0, LIB.RestartPrinter(P));
		has(LIB.GetPrinterStatus(P, "1", buf, size), "state=\"0\" job=\"1\">");
		// After the restart the open job is gone, so ending it fails.
		assertTrue(LIB.EndJob(P) < 0);
	}

	@Test
	void colorAdjust() {
		assertEquals(0, LIB.SetColorAdjust(P, "front", "1,2,3,4", "5,6,7"));
		has(LIB.GetPrinterOptions2(P, buf, size), "key=\"front\" cmyk=\"1,2,3,4\" rgb=\"5,6,7\"");
		assertEquals(0, LIB.DefaultColorAdjust(P, true, false, false));
		// Resetting the front side removes the stored front entry.
		assertFalse(ok(LIB.GetPrinterOptions2(P, buf, size)).contains("front"));
	}

	@Test
	void security() {
		assertEquals(0, LIB.ChangeLockPassword(P, 0, "", "pw"));
		assertTrue(LIB.ActivateOrDisablePrinter(P, false, "wrong") < 0);
		assertEquals(0, LIB.ActivateOrDisablePrinter(P, false, "pw"));
		assertEquals(0, LIB.SetPrinterLockState(P, 1, "pw"));
		has(LIB.GetPrinterOptions2(P, buf, size), "active=\"0\" lock=\"1\"");
		// No job starts while the printer is disabled and locked. The next steps re-enable it,
		// unlock it and clear the password for the other tests.
		assertTrue(LIB.StartJob(P, buf, size) < 0);
		assertEquals(0, LIB.ActivateOrDisablePrinter(P, true, "pw"));
		assertEquals(0, LIB.SetPrinterLockState(P, 0, "pw"));
		assertEquals(0, LIB.ChangeLockPassword(P, 0, "pw", ""));
	}

	@Test
	void barcodeAndGenericCommand() {
		has(LIB.DoBarcodePark(P, buf, size, true), P + "\">at reader<");
		// Only the first 4 payload bytes are sent, so abcdef comes back as abcd.
		has(LIB.BidiXPSDriverInterface(P, "Cmd", "abcdef".getBytes(), 4, "more", buf, size), "cmd=\"Cmd\" additional=\"more\">abcd<");
	}
}
