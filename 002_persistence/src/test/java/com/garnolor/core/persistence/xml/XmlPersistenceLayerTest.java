/*
 * Tests XmlPersistenceLayer, which keeps each registered table in a <name>_data.xml file in a
 * temporary folder. open builds the layer, registers person and calls init, and tests call it
 * again to get a second layer on the same folder and check what survived. insert adds rows from
 * name, age, salary triples, and column reads one value per row in iteration order. The tests
 * cover isolation and commit, XML escaping, typed values read back, sorting and paging, grouping
 * and aggregation, in-lists, file errors, and the dictionary and ids across layers.
 */
package com.garnolor.core.persistence.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceInList;
import com.garnolor.core.persistence.IPersistenceInList.RowInListEntry;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationMethod;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.db.OrderingDefinition;
import com.garnolor.core.persistence.db.SortType;
import com.garnolor.core.sql.database.DbModuleBean;
import com.garnolor.core.sql.database.TableIndex;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file-backed XML layer.
 */
public class XmlPersistenceLayerTest {

	@TempDir
	File folder;

	private XmlPersistenceLayer layer;
	private IPersistedTable person;

	@BeforeEach
	public void open() throws Exception {
		// registerTable comes before init; calling open again replaces layer and person with new
		// objects on the same folder.
		layer = new XmlPersistenceLayer(folder);
		person = layer.registerTable("person", Arrays.asList(column("id", PersistenceColumnType.LONG_INTEGER),
				column("name", PersistenceColumnType.STRING), column("age", PersistenceColumnType.INTEGER),
				column("born", PersistenceColumnType.DATETIME), column("salary", PersistenceColumnType.FLOAT),
				column("active", PersistenceColumnType.BOOLEAN)),
				Arrays.asList(new TableIndex("person_PK", new String[] {"id"})), "id", PersistenceProcessingMode.ALTER_ALL, true);
		layer.init();
	}

	private static PersistenceColumnInfo column(String name, PersistenceColumnType type) {
		return new PersistenceColumnInfo(name, type, DbModuleBean.NO_VALUE, DbModuleBean.NO_VALUE, null);
	}

	private static Map<String, Object> where(String column, Object value) {
		return Collections.singletonMap(column, value);
	}

	/**
	 * Keeps iteration order, so list comparisons also check the order rows come back in.
	 */
	private static List<Object> column(Iterable<ITableRow> rows, String column) {
		List<Object> values = new ArrayList<Object>();
		for (ITableRow row : rows) {
			values.add(row.getValue(column));
		}
		return values;
	}

	/**
	 * Values come in name, age, salary triples and are written in one transaction per call; a
	 * length that is not a multiple of 3 makes the loop index past the array end.
	 */
	private void insert(Object... nameAgeSalary) throws Exception {
		IPersistenceTransaction tx = layer.createTransaction();
		for (int i = 0; i < nameAgeSalary.length; i += 3) {
			ITableRow row = tx.getTableAccessor(person).createNew(layer.nextId());
			row.setValue("name", nameAgeSalary[i]);
			row.setValue("age", nameAgeSalary[i + 1]);
			row.setValue("salary", nameAgeSalary[i + 2]);
		}
		tx.commit();
	}

	@Test
	public void commitsRowsThatANewLayerReadsBack() throws Exception {
		Date born = new Date(1700000000123L);
		IPersistenceTransaction tx = layer.createTransaction();
		// other is opened before anything is written, and the test expects it to see no rows
		// before or after tx commits.
		IPersistenceTransaction other = layer.createTransaction();
		ITableAccessor people = tx.getTableAccessor(person);
		ITableRow ann = people.createNew(layer.nextId());
		// The ampersand and angle brackets must survive the round trip through the XML file.
		ann.setValue("name", "Ann & <Bo>");
		ann.setValue("age", 41);
		ann.setValue("born", born);
		ann.setValue("salary", new BigDecimal("1234.50"));
		ann.setValue("active", Boolean.TRUE);
		ITableRow bo = people.createNew(layer.nextId());
		bo.setValue("name", "Bo");
		bo.setValue("age", null);
		// A row created and deleted in the same transaction never appears, while uncommitted rows
		// are visible through the writing transaction.
		people.createNew(layer.nextId()).setValue("name", "Gone");
		people.findFirst(where("name", "Gone")).delete();
		assertEquals(41, people.findFirst(where("name", "Ann & <Bo>")).getValue("age"));
		assertNull(other.getTableAccessor(person).findFirst(null));
		tx.commit();
		assertNull(other.getTableAccessor(person).findFirst(null));
		assertEquals(Arrays.asList("Ann & <Bo>", "Bo"), column(layer.createTransaction().getTableAccessor(person).find(null), "name"));
		assertTrue(new File(folder, "person_data.xml").isFile());

		// Reopening reads the file back: age as Integer, born to the millisecond, salary with
		// scale 2 kept (1234.50), active as Boolean, and an age set to null still null.
		open();
		ITableAccessor read = layer.createTransaction().getTableAccessor(person);
		assertEquals(Arrays.asList("Ann & <Bo>", "Bo"), column(read.find(null), "name"));
		ITableRow annRead = read.findFirst(where("id", ann.getValue("id")));
		assertEquals(Integer.valueOf(41), annRead.getValue("age"));
		assertEquals(born, annRead.getValue("born"));
		assertEquals(new BigDecimal("1234.50"), annRead.getValue("salary"));
		assertEquals(Boolean.TRUE, annRead.getValue("active"));
		assertNull(read.findFirst(where("name", "Bo")).getValue("age"));
	}

	@Test
	public void findsSortedAndPaged() throws Exception {
		// Ages are d30, b20, a30, c20, e40; age descending then name ascending gives e, a, d, b,
		// c. Skipping 2 and taking 2 gives d, b, and zeros return all five.
		insert("d", 30, null, "b", 20, null, "a", 30, null, "c", 20, null, "e", 40, null);
		ITableAccessor people = layer.createTransaction().getTableAccessor(person);
		List<OrderingDefinition> ageDescNameAsc = Arrays.asList(new OrderingDefinition("age", SortType.DESC),
				new OrderingDefinition("name", SortType.ASC));
		assertEquals(Arrays.asList("e", "a", "d", "b", "c"), column(people.findSorted(null, ageDescNameAsc, 0, 0), "name"));
		assertEquals(Arrays.asList("d", "b"), column(people.findSorted(null, ageDescNameAsc, 2, 2), "name"));
		assertEquals(Arrays.asList("b", "c"),
				column(people.findSorted(where("age", 20), Arrays.asList(new OrderingDefinition("name", SortType.ASC)), 0, 5), "name"));
	}

	@Test
	public void aggregatesAndListsEveryProblem() throws Exception {
		// Age 20 holds a(5) and c(3), and age 30 holds b(1), so group 20 gets MIN salary 3, MAX
		// name c and a count of 2 as Long.
		insert("a", 20, new BigDecimal("5"), "b", 30, new BigDecimal("1"), "c", 20, new BigDecimal("3"));
		ITableAccessor people = layer.createTransaction().getTableAccessor(person);
		List<AggregationDefinition> defs = Arrays.asList(
				new AggregationDefinition(AggregationMethod.MIN, "salary", "low", PersistenceColumnType.FLOAT),
				new AggregationDefinition(AggregationMethod.MAX, "name", "last", PersistenceColumnType.STRING),
				new AggregationDefinition(AggregationMethod.COUNT, "*", "n", PersistenceColumnType.LONG_INTEGER));
		Map<Object, Map<String, Object>> byAge = people.aggregate(defs, Arrays.asList("age"), null).stream()
				.collect(Collectors.toMap(row -> row.getColumnValue("age"), AggregationResultRow::getValueMap));
		assertEquals(2, byAge.size());
		assertEquals(new BigDecimal("3"), byAge.get(20).get("low"));
		assertEquals("c", byAge.get(20).get("last"));
		assertEquals(2L, byAge.get(20).get("n"));
		assertEquals(1L, byAge.get(30).get("n"));

		// Both unknown columns, nope and gone, must be named in one message.
		PersistenceLayerException e = assertThrows(PersistenceLayerException.class, () -> people.aggregate(Arrays.asList(
				new AggregationDefinition(AggregationMethod.MIN, "nope", "x", PersistenceColumnType.STRING),
				new AggregationDefinition(AggregationMethod.COUNT, "gone", "y", PersistenceColumnType.LONG_INTEGER)), null, null));
		assertTrue(e.getMessage().contains("'nope'") && e.getMessage().contains("'gone'"), e.getMessage());
	}

	@Test
	public void groupsByEachValueApart() throws Exception {
		// Grouping by age and salary keeps 1/12 apart from 11/2 although both would read 112 if
		// concatenated, and the two null salaries at age 1 form one group. Grouping by name keeps
		// a real null apart from the string "null", which gives 3 groups.
		insert("x", 1, new BigDecimal("12"), "x", 11, new BigDecimal("2"), "x", 11, new BigDecimal("2"), null, 1, null, "null", 1, null);
		ITableAccessor people = layer.createTransaction().getTableAccessor(person);
		List<AggregationDefinition> count = Arrays.asList(
				new AggregationDefinition(AggregationMethod.COUNT, "*", "n", PersistenceColumnType.LONG_INTEGER));
		Map<Object, Object> byAgeAndSalary = people.aggregate(count, Arrays.asList("age", "salary"), null).stream()
				.collect(Collectors.toMap(row -> row.getColumnValue("age") + "/" + row.getColumnValue("salary"), row -> row.getColumnValue("n")));
		assertEquals(Map.of("1/12", 1L, "11/2", 2L, "1/null", 2L), byAgeAndSalary);
		assertEquals(3, people.aggregate(count, Arrays.asList("name"), null).size());
	}

	@Test
	public void matchesInListsInRequestOrder() throws Exception {
		insert("a", 20, null, "b", 30, null, "c", 20, null, "d", 20, null);
		ITableAccessor people = layer.createTransaction().getTableAccessor(person);
		// The filter limits the list to age 20 (a, c, d). Requests c, x, b, a get indexes 0 to 3,
		// and matches are reported in request order with their index, so c at 0 and a at 3. x
		// matches no row and b fails the filter. d passes the filter but is never requested, so it
		// is unmatched.
		IPersistenceInList inList = people.createInList("name", where("age", 20));
		for (String name : new String[] {"c", "x", "b", "a"}) {
			inList.addRequest(name);
		}
		List<String> matched = new ArrayList<String>();
		for (RowInListEntry entry : inList.getMatched()) {
			matched.add(entry.getIndex() + ":" + entry.getRow().getValue("name"));
		}
		assertEquals(Arrays.asList("0:c", "3:a"), matched);
		assertEquals(Arrays.asList("d"), column(inList.getUnmatched(), "name"));
		inList.dispose();
	}

	@Test
	public void reportsFilesItCannotWriteOrRead() throws Exception {
		layer.registerTable("pet", Arrays.asList(column("id", PersistenceColumnType.LONG_INTEGER)), null, "id",
				PersistenceProcessingMode.ALTER_ALL, true);
		// Tables load before the directory takes pet's file name, so only the write on commit runs
		// into it.
		layer.ensureTablesLoaded();
		new File(folder, "pet_data.xml").mkdir();
		IPersistenceTransaction tx = layer.createTransaction();
		tx.getTableAccessor(person).createNew(layer.nextId()).setValue("name", "Ann");
		// The commit fails, yet person_data.xml is still expected to be a regular file afterwards.
		assertThrows(PersistenceLayerException.class, () -> tx.commit());
		assertTrue(new File(folder, "person_data.xml").isFile());

		// A truncated XML file makes the next open fail in init with IllegalStateException.
		Files.write(new File(folder, "person_data.xml").toPath(), "<instances><instance".getBytes("UTF-8"));
		assertThrows(IllegalStateException.class, () -> open());
	}

	@Test
	public void dictionaryAndIdsContinueInANewLayer() throws Exception {
		// The dictionary keeps the first spelling, Red, while matching case-insensitively, and a
		// name containing = survives a reopen.
		long red = layer.getDictionary().getValueFor("Red");
		assertEquals(red, layer.getDictionary().getValueFor("RED"));
		long blue = layer.getDictionary().getValueFor("blue");
		long sized = layer.getDictionary().getValueFor("size=large");
		long id = layer.nextId();

		open();
		assertEquals("size=large", layer.getDictionary().getNameFor(sized));
		assertEquals(red, layer.getDictionary().getValueFor("red"));
		assertEquals("Red", layer.getDictionary().getNameFor(red));
		assertEquals("blue", layer.getDictionary().getNameFor(blue));
		// After reopening, the next id must exceed both the last id and the dictionary values, so
		// new ids do not collide with values handed out before.
		long next = layer.nextId();
		assertTrue(next > id && next > red && next > blue, next + " after " + id);
	}
}
