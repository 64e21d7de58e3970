/*
 * Looks up the key by the app ID in the first argument, prints its UID, opens and verifies it with
 * the next four arguments as passwords, then writes the sixth argument's bytes to memory offset 0
 * and reads them back. It then encrypts and decrypts a zero-padded copy in place with an all-zero
 * IV. Every call goes through ok, and main returns at the first nonzero code.
 */
package org.talbevel.Smart2000;

import java.util.Arrays;

/**
 * Example: finds the key by app ID, opens and verifies it, writes and reads back a text, encrypts
 * and decrypts it. Arguments: app ID, the four passwords and a text, e.g. standin 1 2 3 4 hello.
 */
public class Example {

	private static final Smart2000Lib dog = Smart2000Lib.getInstance();

	/**
	 * Prints the library's last error for a nonzero code and returns true only when the code is 0.
	 */
	private static boolean ok(String call, int code) {
		if (code != 0) {
			System.out.println(call + " failed: " + dog.GetLastError());
		}
		return code == 0;
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		int[] handles = new int[1], number = new int[1], request = new int[1];
		byte[] uid = new byte[16], iv = new byte[8];
		byte[] text = args[5].getBytes();
		byte[] read = new byte[text.length];
		// Rounds the length up to a multiple of 8 for 3DES, e.g. "hello" has 5 bytes, (5+7)/8*8 =
		// 8, so three zero bytes are appended.
		byte[] data = Arrays.copyOf(text, (text.length + 7) / 8 * 8);
		if (!ok("Find", dog.Find(args[0], handles, number)) || !ok("GetUid", dog.GetUid(handles[0], uid))) {
			return;
		}
		int h = handles[0];
		System.out.println("UID: " + hex(uid));
		if (!ok("Open", dog.Open(h, Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
				Integer.parseInt(args[4]), request)) || !ok("Verify", dog.Verify(h, request[0]))
				|| !ok("WriteMemory", dog.WriteMemory(h, 0, text.length, text)) || !ok("ReadMemory", dog.ReadMemory(h, 0, read.length, read))) {
			return;
		}
		System.out.println("Read back: " + new String(read));
		if (!ok("TriDesEncrypt", dog.TriDesEncrypt(h, iv, data.length, data))) {
			return;
		}
		System.out.println("Encrypted: " + hex(data));
		if (!ok("TriDesDecrypt", dog.TriDesDecrypt(h, iv, data.length, data))) {
			return;
		}
		// trim strips the zero padding, because zero is below the space character.
		System.out.println("Decrypted: " + new String(data).trim());
		ok("Close", dog.Close(h));
	}
}
