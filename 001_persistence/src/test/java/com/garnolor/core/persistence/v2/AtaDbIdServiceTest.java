/*
 * Checks the v2 id services. The layer's default service is shared across layers on one database
 * and hands out ids from reserved blocks, while a named service reserves blocks whose size is its
 * multiplier.
 */
package com.garnolor.core.persistence.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.commons.sql.JdbcDataSource;

import org.junit.jupiter.api.Test;

/**
 * Id services drawing unique ids in blocks from a sequence.
 */
public class AtaDbIdServiceTest {

	private static final JdbcDataSource DS = new JdbcDataSource("jdbc:h2:mem:v2ids;DB_CLOSE_DELAY=-1");

	@Test
	public void defaultServiceSharesIdSeqAcrossLayers() throws Exception {
		AtaDbLayer layer = new AtaDbLayer(DS, "a", 1);
		long first = layer.getDbIdService().nextValue();
		// The expected 1000 here and 2000 for the second layer show blocks of 1000, with a new
		// layer starting the next block.
		assertEquals(1000, first);
		AtaDbTransaction tx = layer.createTransaction();
		assertEquals(first + 1, tx.nextId());
		tx.rollback();
		assertEquals(first + 2, layer.getDbIdService().nextValue());

		long other = new AtaDbLayer(DS, "b", 1).getDbIdService().nextValue();
		assertEquals(2000, other);
	}

	@Test
	public void namedServiceHandsOutBlocksOfItsMultiplier() throws Exception {
		AtaDbLayer layer = new AtaDbLayer(DS, "n", 1);
		AtaDbIdService ids = layer.createDbIdService("ids", 3);
		long a = ids.nextValue();
		assertEquals(0, a % 3);
		assertEquals(a + 1, ids.nextValue());
		assertEquals(a + 2, ids.nextValue());

		// A second instance on "ids" reserves the next block, so b is a + 3; ids then exhausts a,
		// a+1 and a+2 and continues after b's block, at b + 3.
		long b = layer.createDbIdService("ids", 3).nextValue();
		assertEquals(a + 3, b);
		long c = ids.nextValue();
		assertEquals(b + 3, c);
	}
}
