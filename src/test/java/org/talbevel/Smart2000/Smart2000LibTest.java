/*
 * Tests the Smart2000Lib singleton against a key found by app ID "standin" with passwords 1, 2, 3,
 * 4. find returns the single handle and open also opens and verifies it. Each test checks that
 * valid calls return 0 and that bad input returns a nonzero code.
 */
package org.talbevel.Smart2000;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class Smart2000LibTest {

	private final Smart2000Lib dog = Smart2000Lib.getInstance();

	/**
	 * Asserts that Find succeeds and reports exactly one key.
	 */
	private int find() {
		int[] handles = new int[1], number = new int[1];
		assertEquals(0, dog.Find("standin", handles, number));
		assertEquals(1, number[0]);
		return handles[0];
	}

	/**
	 * Open hands back a request value through the array, and that value must then be passed to
	 * Verify before memory access succeeds.
	 */
	private int open() {
		int h = find();
		int[] request = new int[1];
		assertEquals(0, dog.Open(h, 1, 2, 3, 4, request));
		assertEquals(0, dog.Verify(h, request[0]));
		return h;
	}

	@Test
	public void loadsOneInstance() {
		assertSame(dog, Smart2000Lib.getInstance());
		assertEquals(0, dog.CheckExist(find()));
	}

	@Test
	public void findsTheKeyByAppId() {
		find();
		// number starts at 7, so the later assertion shows that a failed Find writes 0 to it.
		int[] handles = new int[1], number = { 7 };
		int code = dog.Find("other", handles, number);
		assertNotEquals(0, code);
		assertEquals(code, dog.GetLastError());
		assertEquals(0, number[0]);
	}

	@Test
	public void uidAndCheckExist() {
		int h = find();
		byte[] uid = new byte[16];
		assertEquals(0, dog.GetUid(h, uid));
		assertFalse(Arrays.equals(new byte[16], uid));
		assertEquals(0, dog.CheckExist(h));
		// h + 1 is not a handle returned by Find, so it must be rejected.
		assertNotEquals(0, dog.CheckExist(h + 1));
	}

	@Test
	public void opensVerifiesAndCloses() {
		int h = find();
		int[] request = new int[1];
		assertNotEquals(0, dog.Open(h, 1, 2, 3, 5, request));
		assertNotEquals(0, dog.Verify(h, request[0]));
		assertEquals(0, dog.Open(h, 1, 2, 3, 4, request));
		// A wrong request fails and leaves the handle unverified, so the read fails, but the
		// correct request is still accepted afterwards.
		assertNotEquals(0, dog.Verify(h, request[0] + 1));
		assertNotEquals(0, dog.ReadMemory(h, 0, 1, new byte[1]));
		assertEquals(0, dog.Verify(h, request[0]));
		assertEquals(0, dog.ReadMemory(h, 0, 1, new byte[1]));
		assertEquals(0, dog.Close(h));
		// After Close the handle no longer permits reads.
		assertNotEquals(0, dog.ReadMemory(h, 0, 1, new byte[1]));
	}

	@Test
	public void memory() {
		int h = open();
		byte[] data = { 1, 2, 3 }, read = new byte[3];
		assertEquals(0, dog.WriteMemory(h, 100, 3, data));
		assertEquals(0, dog.ReadMemory(h, 100, 3, read));
		assertArrayEquals(data, read);
		// Offset 1022 plus 3 bytes ends at 1025 and is rejected, while offset 100 is accepted.
		assertNotEquals(0, dog.ReadMemory(h, 1022, 3, read));
	}

	@Test
	public void fileStorage() {
		int h = open();
		byte[] data = { 4, 5, 6 }, read = new byte[3];
		// Offset 4093 plus 3 bytes ends exactly at 4096 and is accepted.
		assertEquals(0, dog.WriteFileStorage(h, 4093, 3, data));
		assertEquals(0, dog.ReadFileStorage(h, 4093, 3, read));
		assertArrayEquals(data, read);
	}

	@Test
	public void pages() {
		int h = open();
		byte[] data = { 7, 8 }, read = new byte[2];
		// Page 15 at offset 254 with 2 bytes ends at 256. Execute accepts page 15 and rejects page
		// 16.
		assertEquals(0, dog.WritePage(h, 15, 254, 2, data));
		assertEquals(0, dog.ReadPage(h, 15, 254, 2, read));
		assertArrayEquals(data, read);
		assertEquals(0, dog.Execute(h, 15));
		assertNotEquals(0, dog.Execute(h, 16));
	}

	@Test
	public void tripleDes() {
		int h = open();
		byte[] iv = new byte[8], plain = "sixteen bytes!!!".getBytes(), data = plain.clone();
		assertEquals(0, dog.TriDesEncrypt(h, iv, 16, data));
		assertFalse(Arrays.equals(plain, data));
		assertEquals(0, dog.TriDesDecrypt(h, iv, 16, data));
		assertArrayEquals(plain, data);
		// 12 is not a multiple of the 8-byte block and is rejected.
		assertNotEquals(0, dog.TriDesEncrypt(h, iv, 12, data));
	}

	@Test
	public void variables() {
		int h = open();
		int[] one = new int[1], three = new int[3];
		byte[] bytes = new byte[2];
		assertEquals(0, dog.SetVar(h, 5, 42));
		assertEquals(0, dog.GetVar(h, 5, one));
		assertEquals(42, one[0]);
		assertEquals(0, dog.SetVar(h, 6, new int[] { 1, 2, 3 }, 3));
		assertEquals(0, dog.GetVar(h, 6, three));
		assertArrayEquals(new int[] { 1, 2, 3 }, three);
		assertEquals(0, dog.SetVar(h, 7, new byte[] { 9, 10 }, 2));
		assertEquals(0, dog.GetVar(h, 7, bytes));
		assertArrayEquals(new byte[] { 9, 10 }, bytes);
		// After ClearVar, variable 5 reads back as 0.
		assertEquals(0, dog.ClearVar(h));
		assertEquals(0, dog.GetVar(h, 5, one));
		assertEquals(0, one[0]);
	}

	@Test
	public void registration() {
		int h = open();
		// registered starts at 1, so the assertion after GetStatus shows that it writes 0.
		int[] registered = { 1 }, bind = new int[1], timer = new int[1], end = new int[1];
		byte[] request = new byte[144], regInfo = new byte[128], modules = new byte[16];
		assertEquals(0, dog.RegisterRequest(h, "abc", request));
		assertEquals(0, dog.GetStatus(h, registered, bind, timer, end, regInfo, modules));
		assertArrayEquals(Arrays.copyOf("abc".getBytes(), 128), regInfo);
		assertEquals(0, registered[0]);
		char[] longInfo = new char[130];
		Arrays.fill(longInfo, 'x');
		// The 130-character info is reported as only its first 128 bytes, while shorter info is
		// zero-padded to 128.
		assertEquals(0, dog.RegisterRequest(h, new String(longInfo), request));
		assertEquals(0, dog.GetStatus(h, registered, bind, timer, end, regInfo, modules));
		assertArrayEquals(Arrays.copyOf(new String(longInfo).getBytes(), 128), regInfo);
		assertNotEquals(0, dog.Register(h, "response"));
		assertNotEquals(0, dog.ModuleVerify(h, 1, new byte[16]));
	}
}
