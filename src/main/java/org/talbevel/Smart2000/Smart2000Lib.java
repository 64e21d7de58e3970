/*
 * Exposes a native hardware-key library to Java through JNA, after copying the right native binary
 * for the running OS and data model out of the classpath into a temp file. getInstance builds the
 * one instance, whose constructor runs GetLib; GetLib records the extracted path in libAddress.
 * CLibrary.INSTANCE reads libAddress only when the interface is first initialized, which happens
 * on the first wrapper call, so extraction always comes first. Each wrapper passes its arguments
 * through and returns the native int result unchanged, and native output lands in arrays the
 * caller supplies.
 */
package org.talbevel.Smart2000;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Smart2000Lib {

	/**
	 * The single instance, assigned only in getInstance and left null if construction throws.
	 */
	private static Smart2000Lib dog = null;
	/**
	 * Absolute path of the extracted library file, set by GetLib before the bytes are copied and
	 * read once when CLibrary is initialized.
	 */
	private static String libAddress = null;

	private interface CLibrary extends Library {
		/**
		 * Initialized the first time any wrapper touches CLibrary, loading from whatever
		 * libAddress holds then; changing libAddress afterwards does not reload.
		 */
		CLibrary INSTANCE = Native.loadLibrary(Smart2000Lib.libAddress, CLibrary.class);

		int Smart2000GetLastError();

		/**
		 * JNA passes each Java array as a pointer to its contents and copies native writes back
		 * after the call, so keyHandles and keyNumber act as output parameters sized by the
		 * caller.
		 */
		int Smart2000Find(String appID, int[] keyHandles, int[] keyNumber);

		int Smart2000GetUid(int keyHandle, byte[] UID);

		int Smart2000Open(int keyHandle, int password1, int password2, int password3, int password4, int[] requestFromKey);

		int Smart2000Verify(int keyHandle, int response);

		int Smart2000ReadFileStorage(int keyHandle, int StartAddr, int Len, byte[] Data);

		int Smart2000WriteFileStorage(int keyHandle, int StartAddr, int Len, byte[] Data);

		int Smart2000ReadPage(int keyHandle, int pageNumber, int StartAddr, int Len, byte[] Data);

		int Smart2000WritePage(int keyHandle, int pageNumber, int StartAddr, int Len, byte[] Data);

		int Smart2000ReadMemory(int keyHandle, int StartAddr, int Len, byte[] Buffer);

		int Smart2000WriteMemory(int keyHandle, int StartAddr, int Len, byte[] Buffer);

		int Smart2000Close(int keyHandle);

		int Smart2000TriDesEncrypt(int keyHandle, byte[] iv, int dataLen, byte[] DataBuffer);

		int Smart2000TriDesDecrypt(int keyHandle, byte[] iv, int dataLen, byte[] DataBuffer);

		int Smart2000Execute(int keyHandle, long pageNumber);

		int Smart2000ClearVar(int keyHandle);

		int Smart2000SetVarLong(int keyHandle, int id, int[] pVar, int length);

		int Smart2000SetVarArrayLong(int keyHandle, int id, int[] pVar, int length);

		int Smart2000SetVarArrayByte(int keyHandle, int id, byte[] pVar, int length);

		int Smart2000GetVarLong(int keyHandle, int id, int[] pVar);

		int Smart2000GetVarArrayLong(int keyHandle, int id, int[] pVar);

		int Smart2000GetVarArrayByte(int keyHandle, int id, byte[] pVar);

		int Smart2000RegisterRequest(int keyHandle, byte[] regInfo, byte[] request);

		/**
		 * JNA converts the String to a NUL-terminated native string in the platform's default
		 * encoding.
		 */
		int Smart2000Register(int keyHandle, String response);

		int Smart2000ModuleVerify(int keyHandle, int licenseCode, byte[] data);

		int Smart2000GetStatus(int keyHandle, int[] registered, int[] bindMachine, int[] timerState, int[] endDateTime, byte[] regInfo,
				byte[] moduleStates);

		int Smart2000CheckExist(int keyHandle);
	}

	/**
	 * Every wrapper is synchronized on the single instance, so only one native call through this
	 * class runs at a time.
	 */
	public synchronized int GetLastError() {
		return CLibrary.INSTANCE.Smart2000GetLastError();
	}

	public synchronized int Find(String appID, int[] keyHandles, int[] keyNumber) {
		return CLibrary.INSTANCE.Smart2000Find(appID, keyHandles, keyNumber);
	}

	public synchronized int GetUid(int keyHandle, byte[] UID) {
		return CLibrary.INSTANCE.Smart2000GetUid(keyHandle, UID);
	}

	public synchronized int Open(int keyHandle, int password1, int password2, int password3, int password4, int[] requestFromKey) {
		return CLibrary.INSTANCE.Smart2000Open(keyHandle, password1, password2, password3, password4, requestFromKey);
	}

	public synchronized int Verify(int keyHandle, int response) {
		return CLibrary.INSTANCE.Smart2000Verify(keyHandle, response);
	}

	public synchronized int ReadFileStorage(int keyHandle, int StartAddr, int Len, byte[] Data) {
		return CLibrary.INSTANCE.Smart2000ReadFileStorage(keyHandle, StartAddr, Len, Data);
	}

	public synchronized int WriteFileStorage(int keyHandle, int StartAddr, int Len, byte[] Data) {
		return CLibrary.INSTANCE.Smart2000WriteFileStorage(keyHandle, StartAddr, Len, Data);
	}

	public synchronized int ReadPage(int keyHandle, int pageNumber, int StartAddr, int Len, byte[] Data) {
		return CLibrary.INSTANCE.Smart2000ReadPage(keyHandle, pageNumber, StartAddr, Len, Data);
	}

	public synchronized int WritePage(int keyHandle, int pageNumber, int StartAddr, int Len, byte[] Data) {
		return CLibrary.INSTANCE.Smart2000WritePage(keyHandle, pageNumber, StartAddr, Len, Data);
	}

	public synchronized int ReadMemory(int keyHandle, int StartAddr, int Len, byte[] Buffer) {
		return CLibrary.INSTANCE.Smart2000ReadMemory(keyHandle, StartAddr, Len, Buffer);
	}

	public synchronized int WriteMemory(int keyHandle, int StartAddr, int Len, byte[] Buffer) {
		return CLibrary.INSTANCE.Smart2000WriteMemory(keyHandle, StartAddr, Len, Buffer);
	}

	public synchronized int TriDesEncrypt(int keyHandle, byte[] iv, int dataLen, byte[] DataBuffer) {
		return CLibrary.INSTANCE.Smart2000TriDesEncrypt(keyHandle, iv, dataLen, DataBuffer);
	}

	public synchronized int TriDesDecrypt(int keyHandle, byte[] iv, int dataLen, byte[] DataBuffer) {
		return CLibrary.INSTANCE.Smart2000TriDesDecrypt(keyHandle, iv, dataLen, DataBuffer);
	}

	public synchronized int SetVar(int keyHandle, int id, int pVar) {
		// A single value is wrapped in a one-element array and sent with a count of 1.
		return CLibrary.INSTANCE.Smart2000SetVarLong(keyHandle, id, new int[] { pVar }, 1);
	}

	public synchronized int SetVar(int keyHandle, int id, int[] pVar, int length) {
		// length only picks the path: above 1 the array call receives pVar.length, not length;
		// otherwise only pVar[0] is sent with a count of 1. For example, length 3 with a 5-element
		// array sends 5 values, and length 0 sends one.
		if (length > 1) {
			return CLibrary.INSTANCE.Smart2000SetVarArrayLong(keyHandle, id, pVar, pVar.length);
		} else {
			return CLibrary.INSTANCE.Smart2000SetVarLong(keyHandle, id, pVar, 1);
		}
	}

	public synchronized int SetVar(int keyHandle, int id, byte[] pVar, int length) {
		return CLibrary.INSTANCE.Smart2000SetVarArrayByte(keyHandle, id, pVar, length);
	}

	public synchronized int GetVar(int keyHandle, int id, int[] pVar) {
		// The getter is picked by array size, so a one-element array uses the single-value call
		// and a larger one the array call; an empty array also takes the single-value path.
		if (pVar.length > 1) {
			return CLibrary.INSTANCE.Smart2000GetVarArrayLong(keyHandle, id, pVar);
		} else {
			return CLibrary.INSTANCE.Smart2000GetVarLong(keyHandle, id, pVar);
		}
	}

	public synchronized int GetVar(int keyHandle, int id, byte[] pVar) {
		// No length is passed, so the native side decides how many bytes it writes into pVar.
		return CLibrary.INSTANCE.Smart2000GetVarArrayByte(keyHandle, id, pVar);
	}

	public synchronized int Execute(int keyHandle, long pageNumber) {
		return CLibrary.INSTANCE.Smart2000Execute(keyHandle, pageNumber);
	}

	public synchronized int ClearVar(int keyHandle) {
		return CLibrary.INSTANCE.Smart2000ClearVar(keyHandle);
	}

	public synchronized int RegisterRequest(int keyHandle, String regInfo, byte[] request) {
		// Encoded with the platform default charset, so the byte count can differ from the
		// character count.
		byte[] tempInfo = regInfo.getBytes();
		// The native call gets a fixed 128-byte block: a 10-byte string leaves bytes 10 to 127 as
		// zero, and a 200-byte string is cut to its first 128 bytes with no terminating zero.
		byte[] _regInfo = new byte[128];
		int i = 0;
		if (tempInfo.length < _regInfo.length) {
			i = tempInfo.length;
		} else {
			i = _regInfo.length;
		}
		for (int j = 0; j < i; j++) {
			_regInfo[j] = tempInfo[j];
		}
		return CLibrary.INSTANCE.Smart2000RegisterRequest(keyHandle, _regInfo, request);
	}

	public synchronized int Register(int keyHandle, String response) {
		return CLibrary.INSTANCE.Smart2000Register(keyHandle, response);
	}

	public synchronized int ModuleVerify(int keyHandle, int licenseCode, byte[] data) {
		return CLibrary.INSTANCE.Smart2000ModuleVerify(keyHandle, licenseCode, data);
	}

	public synchronized int GetStatus(int keyHandle, int[] registered, int[] bindMachine, int[] timerState, int[] endDateTime, byte[] regInfo,
			byte[] moduleStates) {
		return CLibrary.INSTANCE.Smart2000GetStatus(keyHandle, registered, bindMachine, timerState, endDateTime, regInfo, moduleStates);
	}

	public synchronized int CheckExist(int keyHandle) {
		return CLibrary.INSTANCE.Smart2000CheckExist(keyHandle);
	}

	public synchronized int Close(int keyHandle) {
		return CLibrary.INSTANCE.Smart2000Close(keyHandle);
	}

	/**
	 * An IOException from extraction is thrown on as an UncheckedIOException, so no instance is
	 * created over a missing or partial library file.
	 */
	private Smart2000Lib() {
		try {
			GetLib();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Lazy singleton. Because the method is synchronized, the library is extracted at most once
	 * per class loader, or again on the next call after extraction failed.
	 */
	public synchronized static Smart2000Lib getInstance() {
		// 实例化对象
		if (dog == null) {
			dog = new Smart2000Lib();
		}

		return dog;
	}

	private synchronized static void GetLib() throws IOException {
		String systemType = System.getProperty("os.name");
		String cpu = System.getProperty("sun.arch.data.model");
		String nativeTempDir = System.getProperty("java.io.tmpdir");
		String libname = null;
		String libOS = null;

		// Any os.name containing "win" in any case counts as Windows; every other name falls to
		// the .so branch.
		if (systemType.toLowerCase().indexOf("win") != -1) {
			// Only a data model of exactly "32" selects the 32-bit binary; any other value,
			// including a missing property, selects the 64-bit one.
			if ("32".equals(cpu)) {
				libname = "Smart2000.win32.dll";
				libOS = "/org/longmai/Smart2000/lib/win32/";
			} else {
				libname = "Smart2000.x64.dll";
				libOS = "/org/longmai/Smart2000/lib/x64/";
			}
		} else {
			if ("32".equals(cpu)) {
				libname = "libSmart2000.x32.so";
				libOS = "/org/longmai/Smart2000/lib/linux32/";
			} else {
				libname = "libSmart2000.x64.so";
				libOS = "/org/longmai/Smart2000/lib/linux64/";
			}
		}

		// Splitting at the last dot keeps the extension on the temp file: "Smart2000.x64.dll"
		// gives prefix "Smart2000.x64-" and suffix ".dll", with a unique part inserted between
		// them.
		int dot = libname.lastIndexOf('.');
		File extractedLibFile = Files.createTempFile(Paths.get(nativeTempDir), libname.substring(0, dot) + "-", libname.substring(dot))
				.toFile();
		// The copy is removed when the JVM exits normally, so each run extracts a fresh file.
		extractedLibFile.deleteOnExit();
		libAddress = extractedLibFile.getAbsolutePath();

		InputStream in = null;
		BufferedInputStream reader = null;
		FileOutputStream writer = null;
		try {
			in = Smart2000Lib.class.getResourceAsStream(libOS + libname);
			if (in == null) {
				// Jar中无lib文件路径时，从本类所在包下读取
				in = Smart2000Lib.class.getResourceAsStream(libname);
			}
			// The exception names the primary path, not the fallback name.
			if (in == null)
				throw new FileNotFoundException(libOS + libname);

			reader = new BufferedInputStream(in);
			writer = new FileOutputStream(extractedLibFile);

			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it
			// never returns 0 before then.
			while ((len = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, len);
			}
		} finally {
			// Closing in also covers reader, which only wraps it; closing writer makes the file
			// complete before it is loaded.
			if (in != null)
				in.close();
			if (writer != null)
				writer.close();
		}
	}

}
