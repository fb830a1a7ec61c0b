/*
 * Checks CryptedStorage made from a file path and a UTF-8 key. Values set by index are saved to a
 * file that does not show the text in readable form, and they load back equal under the same key.
 * A different key, or a saved file with one changed byte, makes load return false, and values
 * already set stay as they were.
 */
package com.obnomex.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The encrypted storage that the models extend: round trip, and a file of another key. */
public class CryptedStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CryptedStorage storage(File f, String key) {
		CryptedStorage s = new CryptedStorage(f.getPath(), key.getBytes(StandardCharsets.UTF_8));
		// Each storage in these tests is made with hardware encryption switched off.
		s.setHardwareEnc(false);
		return s;
	}

	@Test
	public void savedContentLoadsBackAndIsNotPlain() throws Exception {
		File f = new File(tmp.getRoot(), "abo.dat");
		CryptedStorage s = storage(f, "key-1");
		s.setString(1, "Abo Tagblatt ä");
		s.setBin(2, new byte[] { 0, 7, -1 });
		assertTrue(s.save());
		// ISO-8859-1 turns every byte into one char, so an unencrypted UTF-8 copy of the ASCII
		// part "Abo Tagblatt" would show up as this substring.
		assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("Abo Tagblatt"));

		CryptedStorage back = storage(f, "key-1");
		assertTrue(back.load());
		assertEquals("Abo Tagblatt ä", back.getString(1));
		assertArrayEquals(new byte[] { 0, 7, -1 }, back.getBin(2));
	}

	@Test
	public void fileOfAnotherKeyOrDamagedDoesNotLoadAndKeepsContent() throws Exception {
		File f = new File(tmp.getRoot(), "abo.dat");
		CryptedStorage s = storage(f, "key-1");
		s.setString(1, "secret");
		assertTrue(s.save());

		CryptedStorage other = storage(f, "key-2");
		other.setString(1, "own");
		assertFalse(other.load());
		// The failed load must not overwrite "own", which was set before it.
		assertEquals("own", other.getString(1));

		byte[] raw = Files.readAllBytes(f.toPath());
		// XOR with 1 flips the lowest bit of the last byte, so the file stays the same length but
		// its content no longer matches.
		raw[raw.length - 1] ^= 1;
		Files.write(f.toPath(), raw);
		assertFalse(storage(f, "key-1").load());
	}
}
