/*
 * Loads the H2 dialect module from the shared config folder and checks the settings parsed from
 * it. It then writes broken copies of h2.xml into a temporary folder. Those copies check that a
 * missing file, or a module lacking a required section, makes the DatabaseModule constructor throw
 * ConfigException.
 */
package com.garnolor.core.sql.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.core.sql.common.ConfigException;
import com.garnolor.core.sql.common.FileBasedConfigEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading a dialect module.
 */
public class DatabaseModuleTest {

	/**
	 * The path is relative to the working directory, so these tests and ConnectionHelperTest
	 * expect config to be a sibling of the folder they run in.
	 */
	static final File CONFIG = new File("../config");

	@TempDir
	Path dir;

	@Test
	public void loadsTheH2Module() throws Exception {
		DatabaseModule module = new DatabaseModule(new FileBasedConfigEnvironment(CONFIG), "h2.xml");

		assertEquals("h2", module.getName());
		assertEquals("org.h2.Driver", module.getDriverClass());
		assertEquals("\"", module.getDefaultParams().getIdQuoteString());
		assertNotNull(module.getPagedSelectScript());
		assertEquals("VARCHAR(255)", module.getPersistenceMapping("string").process());
		// A mapping is a template filled with arguments: FLOAT with 12 and 2 gives NUMERIC(12,2),
		// while string takes none and gives VARCHAR(255).
		assertEquals("NUMERIC(12,2)", module.getPersistenceMapping("FLOAT").process(12, 2));
		assertNull(module.getPersistenceMapping("UNKNOWN"));
		assertTrue(module.isNonParametricDbType("CHARACTER LARGE OBJECT"));
		assertEquals(4, module.getGenericMappingPatterns().length);
	}

	@Test
	public void refusesMissingOrIncompleteModules() throws Exception {
		String h2 = new String(Files.readAllBytes(new File(CONFIG, "h2.xml").toPath()), "UTF-8");
		// Without (?s), '.' stops at line ends, so this only removes a dropIndex element written
		// on one line. The mappings pattern below adds (?s) so its match can span lines.
		Files.write(dir.resolve("noDropIndex.xml"), h2.replaceAll("<dropIndex>.*</dropIndex>", "").getBytes("UTF-8"));
		Files.write(dir.resolve("noMappings.xml"), h2.replaceAll("(?s)<persistenceMappings>.*</persistenceMappings>", "").getBytes("UTF-8"));
		FileBasedConfigEnvironment env = new FileBasedConfigEnvironment(dir.toFile());

		assertThrows(ConfigException.class, () -> new DatabaseModule(env, "missing.xml"));
		ConfigException e = assertThrows(ConfigException.class, () -> new DatabaseModule(env, "noDropIndex.xml"));
		// The constructor wraps the underlying problem, so the text naming the missing part is on
		// the cause, not on the ConfigException itself.
		assertEquals("Module must define dropIndex template", e.getCause().getMessage());
		e = assertThrows(ConfigException.class, () -> new DatabaseModule(env, "noMappings.xml"));
		assertEquals("Module must define 'persistenceMappings'", e.getCause().getMessage());
	}
}
