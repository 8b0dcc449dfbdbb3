/*
 * Makes a native printer interop DLL callable from Java through JNA. The static block runs when
 * this class initializes: it sets jna.library.path to the current directory plus a folder named
 * after os.arch, then copies the DLL from the classpath folder of that same name into the current
 * directory. The nested interface binds each native function by name, and its INSTANCE field loads
 * the library when the interface is initialized. Most bound functions write into a caller-supplied
 * byte array and take a one-element int array for the buffer size. If the DLL is not found or
 * cannot be copied, a message is printed and the process exits with status 1.
 */
package common_java;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;

public class XPS_Java_SDK {

	/**
	 * Size of the chunk extractDll reads and writes at a time while copying the DLL.
	 */
	public static final int BUFFSIZE = 10240;
	/**
	 * One name serves three roles: the resource name inside the os.arch classpath folder, the
	 * output file name in the current directory, and the library name passed to JNA.
	 */
	public static final String INTEROPDLL         = "dxp01sdk_IBidiSpl_interop.dll";
	
	public static interface XpsDriverInteropLib extends Library {
		
		/**
		 * Native.loadLibrary searches for the name in the directories of jna.library.path, among
		 * other places.
		 */
		XpsDriverInteropLib INSTANCE = Native.loadLibrary(INTEROPDLL, XpsDriverInteropLib.class);

		//-------- バージョン情報の取得 ----------
		int GetSDKVersion (String PrinterName, byte[] sdkVersion, int[] bufferSize);  

		//-------- プリンター詳細の取得---------
		int GetPrinterOptions2 (String PrinterName, byte[] printerDetails, int[] bufferSize);  

		//-------- プリンター状態の取得---------
		int GetPrinterCounterStatus2 (String PrinterName, byte[] printerStatus, int[] bufferSize);  

		//-------- 消耗品状態の取得---------
		int GetPrinterSuppliesStatus (String PrinterName, byte[] printerSupplies, int[] bufferSize);

		//-------- プリンターに対しｽﾚｰﾄﾞ開始を要求する ---------------
		int StartJob (String PrinterName, byte[] outStartBufferJobId, int[] bufferSize);

		//-------- プリンターにｽﾚｰﾄﾞ開始を要求する(ジョブ名、ユーザー名指定) ---------------
		int StartJob2 (String PrinterName, String JobTitle, String UserName, byte[] outStartBufferJobId, int[] bufferSize);

		//-------- 磁気ストライプ info follows ------------
		int MagstripeRead (String PrinterName, byte[] outStartBufferMagstripeInfo, int[] bufferSize);  
		//-------- 磁気ストライプ Encode follows ------------ 
		int MagstripeEncode (String PrinterName, String track1, int track1Len, String track2, int track2Len, String track3, int track3Len, byte[] outStartBufferMagEncRsp, int[] bufferSize);  

		//-------- プリンターからの要求にレスポンスを返す--------
		boolean SendResponseToPrinter (String PrinterName, int responseID, int buttonID, int retCode);

		//-------- スマートカードのパーク動作を行う --------
		int SmartCardPark (String PrinterName, byte[] outStartBufferResponse, int[] size,  boolean bPark);
		//-------- スマートカードのConnect実行 --------
		int SCardConnect (String PrinterName, int pdwInfo, int[] connectResponseId);
		//-------- スマートカードのDisConnect実行 --------
		int SCardDisConnect (String PrinterName, int disConnectResponseId);
		//-------- スマートカードのStatus実行 --------
		int SCardStatus (String PrinterName, int[] pdwState, int[] pdwProtocol, int[] readerName, byte[] readerState, int[] bufferSize);
		//-------- スマートカードのGetAttrib実行 --------
		int SCardGetAttrib (String PrinterName, int id, byte[] attr, int[] pdwAttrLen);
		//-------- スマートカードのTransmit実行 --------
		int SCardTransmit (String PrinterName, byte[] pbSendBuffer, int pdwSendLen, byte[] pbRecvBuffer, int[] pdwRecvLen);

		//-------- 指定ジョブの中断を解除する --------
		int ResumeJob (String PrinterName, int jobId, int state, byte[] outStartBufferResumeJob, int[] bufferSize);  

	    //-------- 指定ジョブをキャンセルする --------
		int CancelJob (String PrinterName, int jobId, int level, byte[] outStartBufferCancelJob, int[] bufferSize);  

	    //-------- ジョブをクローズする --------
		int EndJob (String PrinterName);

		//-------- ジョブステータスを取得する --------
		int GetJobStatusXML (String PrinterName, int jobId, byte[] pJobStatus, int[] bufferSize);

		//-------- プリンター状態を取得する --------
		int GetPrinterStatus (String PrinterName, String jobId, byte[] pJobStatusXml, int[] bufferSize);

		//-------- プリンターを再起動する --------
		int RestartPrinter (String PrinterName);

		//-------- プリンター状態を変更する --------
		int ChangePrinterState (String PrinterName, int state);

		//-------- 受け取り済みカード枚数をクリアする --------
		int ResetCardCounts (String PrinterName);

		//-------- 発行色調整を設定する --------
		int SetColorAdjust (String PrinterName, String key, String cmyk, String rgb);

		//-------- 発行色調整を初期化する --------
		int DefaultColorAdjust (String PrinterName, boolean header, boolean backup, boolean previous);

		//-------- プリンタの有効化／無効化 --------
		int ActivateOrDisablePrinter (String PrinterName, boolean onoff, String pass);

		//-------- プリンタロック状態設定 --------
		int SetPrinterLockState (String PrinterName, int mechan, String pass);

		//-------- プリンタパスワード変更 --------
		int ChangeLockPassword (String PrinterName, int kind, String oldPass, String newPass);

		//-------- バーコード塔をパークする --------
		int DoBarcodePark (String PrinterName, byte[] rsp, int[] bufferSize, boolean park);

		//-------- 指定ホッパーの状態を取得する --------
		int GetHopperStatus (String PrinterName, String tray, byte[] pRetXML, int[] bufferSize);

		// XML形式で受け渡すH/W非依存の一般コマンドインターフェース
		int BidiXPSDriverInterface (String PrinterName,
		                            String cmd,
		                            byte[]  pLargeIn,
		                            int  bufferSizeIn,
		                            String pszAdditional,
		                            byte[]  pLargeOut,
		                            int[]  bufferSizeOut);
	};

	/**
	 * interopのDLL名とフルパスを表示します
	 *
	 */
	private static void DisplayInteropDllName(String interopDll) {

		// Diagnostic helper only, called when the classpath resource is missing.
		Path basePath, absolutePath;

		basePath = FileSystems.getDefault().getPath(interopDll);
		// toAbsolutePath resolves a relative path against the working directory, so
		// "amd64/dxp01sdk_IBidiSpl_interop.dll" is shown under the directory the JVM started in.
		absolutePath = basePath.toAbsolutePath();
		System.out.format(" basePath: %s\n absolutePath: %s",
				basePath.toString(), absolutePath.toString());

		System.out.println();
	}

	/**
	 * クラスパス上の「dllFolderName/interopDll」をカレントディレクトリへ書き出す
	 * 見つからない場合やエラー時はプロセスを終了する
	 */
	private static void extractDll(String dllFolderName, String interopDll)
	{
		String resPath = "";
		URL url;
		InputStream in;
		OutputStream out;

		int bytesRead;

		try
		{
			// Classpath resource names use "/" on every OS, so os.arch "amd64" gives
			// "amd64/dxp01sdk_IBidiSpl_interop.dll".
			resPath = dllFolderName+"/"+interopDll;
			// A null URL means no classpath entry holds the resource, so the code reports it and
			// stops rather than opening a missing stream.
			url = ClassLoader.getSystemResource(resPath);
			if (url == null) {
				System.out.println("unable to locate interop DLL.");
				DisplayInteropDllName(resPath);
				System.exit(1);
			}

			in = ClassLoader.getSystemResourceAsStream(resPath);

			// Writes to the current directory, replacing any file already there; that directory is
			// the "." entry of the JNA search path.
			out = new FileOutputStream(interopDll);

			byte[] buffer = new byte[BUFFSIZE];
			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// returns at least one byte before then.
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			out.close();

			in.close();

		} catch (Exception e) {
			// The message names the DLL file rather than the full resource path.
			System.out.format("extractDll() error: %s. Reason: %s",
					INTEROPDLL, e.getMessage());

			System.exit(1);
			}
	}

	static {
		/* JNAの検索パスにカレントディレクトリとos.arch名のフォルダを設定する */
		String interopDllPath;
		// Entries are joined with ";", the Windows path separator, and the current directory is
		// listed before the arch folder.
		interopDllPath  = ".;";
		interopDllPath += System.getProperty("os.arch");
		System.setProperty("jna.library.path", interopDllPath);

		// The same os.arch value names the classpath folder the DLL is copied from.
		String jarDirName = System.getProperty("os.arch");

		/* os.arch名のフォルダからinterop DLLを取り出す */
		extractDll(jarDirName, INTEROPDLL);
	}
}
