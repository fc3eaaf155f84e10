/*
 * Exercises Cache end to end: an unsaved name gives null, a saved file reads back with its three
 * bytes, and cleanup keeps a fresh entry. An entry older than MAX_AGE_MILLIS is no longer returned
 * and is deleted by the next cleanup. A second test checks that Util.newMap pairs alternating keys
 * and values into a map that still accepts puts.
 */
package com.brareno.core.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brareno.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	@Test
	public void aSavedFileIsFoundUntilItIsStaleAndCleanedUp() throws Exception {
		TestSupport.initCore(null);
		File src = File.createTempFile("src", ".png", Cache.getTmpDir());
		try (FileOutputStream out = new FileOutputStream(src)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		String name = Cache.getCacheFileName("http://host/a.png");
		assertNull(Cache.checkAndGetFileStream(name));
		Cache.saveFile(name, src);
		try (InputStream in = Cache.checkAndGetFileStream(name)) {
			assertEquals(3, in.available());
		}

		Cache.cleanup();
		InputStream fresh = Cache.checkAndGetFileStream(name);
		assertNotNull(fresh);
		fresh.close();

		File cached = new File(src.getParentFile().getParentFile(), "pp_cache/" + name);
		// Backdating the cached copy by MAX_AGE_MILLIS plus one second makes it stale without
		// waiting.
		cached.setLastModified(System.currentTimeMillis() - Cache.MAX_AGE_MILLIS - 1000);
		assertNull(Cache.checkAndGetFileStream(name));
		Cache.cleanup();
		assertEquals(false, cached.exists());
	}

	@Test
	public void newMapPairsKeysWithValues() {
		Map<String, Object> map = Util.newMap("a", 1, "b", "x");
		map.put("c", 2L);
		assertEquals(3, map.size());
		assertEquals(1, map.get("a"));
		assertEquals("x", map.get("b"));
	}
}
