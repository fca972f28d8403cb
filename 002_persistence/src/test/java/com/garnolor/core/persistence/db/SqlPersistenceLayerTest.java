/*
 * Tests the layer's own database objects, its persistent dictionary and its id allocation, each
 * test on its own in-memory H2 database without the descriptor. Building a second layer on the
 * same database name stands in for a restart, because the data outlives the first layer.
 */
package com.garnolor.core.persistence.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.IPersistentDictionary;
import com.garnolor.dqc.commons.sql.IConnection;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creating a layer, the dictionary and ids.
 */
public class SqlPersistenceLayerTest {

	@TempDir
	Path config;

	@Test
	public void createsItsObjectsOnceAndReusesThem() throws Exception {
		// Creating the layer twice must not fail, so setting up the sequence and helper tables has
		// to tolerate objects that already exist.
		Layers.create("layer", config, false);
		Layers.create("layer", config, false);
		IConnection c = Layers.dataSource("layer").getNonTransactionalConnection();
		try {
			assertTrue(c.getDriverMetadata().objectExists("t_id_seq", "SEQUENCE"));
			assertTrue(c.getDriverMetadata().tableExists("t_dictionary"));
			assertTrue(c.getDriverMetadata().tableExists("t_ATCM_INLST_DATA_"));
			assertTrue(c.getDriverMetadata().tableExists("t_ATCM_INLST_TT_"));
		} finally {
			c.close();
		}
	}

	@Test
	public void dictionaryGivesOneIdPerName() throws Exception {
		IPersistentDictionary dict = Layers.create("dict", config, false).getDictionary();
		// Names match case-insensitively and are stored upper-cased: Red and RED share one id, and
		// getNameFor returns RED.
		long red = dict.getValueFor("Red");
		assertEquals(red, dict.getValueFor("RED"));
		assertTrue(red != dict.getValueFor("blue"));
		assertEquals("RED", dict.getNameFor(red));

		IPersistentDictionary reread = Layers.create("dict", config, false).getDictionary();
		assertEquals("RED", reread.getNameFor(red));
		assertEquals(red, reread.getValueFor("red"));
		// An unknown id gives null. A 101-character name must fail, and fail again on the second
		// call, so the first failure must leave nothing behind that lets a retry succeed.
		assertNull(reread.getNameFor(-1L));
		String tooLong = "n".repeat(101);
		assertThrows(RuntimeException.class, () -> reread.getValueFor(tooLong));
		assertThrows(RuntimeException.class, () -> reread.getValueFor(tooLong));
	}

	@Test
	public void idsNeverRepeatAndComeInBlocks() throws Exception {
		SqlPersistenceLayer layer = Layers.create("ids", config, false);
		Set<Long> ids = new HashSet<Long>();
		// Ids come in blocks of 100: the first is a multiple of 100, and the next 99 follow it one
		// by one whether drawn from the layer or a transaction, so both use one counter. Past 100
		// only uniqueness is checked.
		long first = layer.nextId();
		assertEquals(0, first % 100);
		ids.add(first);
		IPersistenceTransaction tx = layer.createTransaction();
		for (int i = 1; i < 150; i++) {
			long id = i % 2 == 0 ? layer.nextId() : tx.nextId();
			if (i < 100) {
				assertEquals(first + i, id);
			}
			ids.add(id);
		}
		tx.commit();
		assertEquals(150, ids.size());
		// 150 ids used two blocks of the first layer, so a new layer on the same database starts a
		// fresh block at first+200 or later.
		long other = Layers.create("ids", config, false).nextId();
		assertTrue(other >= first + 200 && other % 100 == 0);

		// Four threads draw 20000 ids each from one layer; 80000 distinct values show nextId gives
		// no duplicates under contention.
		Set<Long> drawn = ConcurrentHashMap.newKeySet();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					drawn.add(layer.nextId());
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(80000, drawn.size());
	}
}
