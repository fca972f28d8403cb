/*
 * Loads a database module description from a configuration file and exposes its parts: driver
 * class, default parameters, compiled type-mapping patterns, persistence type mappings, the set of
 * non-parametric types and StringTemplate objects for DDL and query scripts. The constructor reads
 * the file into a DbModuleBean, validates the required templates, then builds every field once;
 * afterwards the object only hands these out. It also creates TemplateHelper and ConnectionHelper
 * instances bound to itself.
 */
package com.garnolor.core.sql.database;

import com.garnolor.core.sql.common.ConfigException;
import com.garnolor.core.sql.common.IConfigEnvironment;
import com.garnolor.core.sql.database.DbModuleBean.Params;
import com.garnolor.core.sql.database.DbModuleBean.PersistenceTypeMapping;
import com.garnolor.core.sql.database.TypeMappingPatternCompiler.TypeMappingPattern;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.stringtemplate.v4.ST;
import org.xml.sax.SAXException;

public class DatabaseModule {

	private final String name;

	private final String driverClass;

	private final DbModuleBean.Params defaultParams;

	private final ST createTemplate;

	private final ST alterTemplate;

	private final ST sequenceCreateTemplate;

	private final ST sequenceNextvalTemplate;

	private final ST sequenceDropTemplate;

	private final ST createIndexTemplate;

	private final ST dropIndexTemplate;

	private final ST pagedSelectScript;

	/**
	 * Keys are the upper-cased type names from the file, so lookups through getPersistenceMapping
	 * ignore case.
	 */
	private final Map<String, DbModuleBean.PersistenceTypeMapping> persistenceMappings;

	private TypeMappingPattern[] genericTypeMappingPatterns;

	private TypeMappingPattern[] dqcMappingPatterns;

	/**
	 * Shared result for absent mapping lists, so the pattern getters do not return null.
	 */
	private static final TypeMappingPattern[] EMPTY_PATTERNS = new TypeMappingPattern[0];

	private final Set<String> nonParametricTypes;

	public DatabaseModule(IConfigEnvironment environment, String fileName)
			throws ConfigException {
		try {
			DbModuleBean dbModuleBean = loadModuleInfo(environment
					.getInputStream(fileName));
			// Validation runs before any template is read, so the getTemplates() calls below can
			// rely on a non-null templates section.
			validateBean(dbModuleBean);
			name = dbModuleBean.getName();
			defaultParams = dbModuleBean.getParams();
			driverClass = dbModuleBean.getDriver();
			// The alter template is assembled from the three column templates, which validateBean
			// has required.
			alterTemplate = createAlterTemplate(dbModuleBean);
			String delimiter = dbModuleBean.getTemplates()
					.getTemplateDelimiter();

			DbModuleBean.TemplateDef templates = dbModuleBean.getTemplates();

			genericTypeMappingPatterns = compileMappingPatterns(dbModuleBean
					.getGenericMappings());
			dqcMappingPatterns = compileMappingPatterns(dbModuleBean
					.getDqcMappings());
			persistenceMappings = createPersistenceMappingMap(dbModuleBean
					.getPersistenceMappings());

			createTemplate = createStringTemplate(templates.getCreateScript(),
					delimiter);
			sequenceCreateTemplate = createStringTemplate(
					templates.getSequenceCreate(), delimiter);
			sequenceNextvalTemplate = createStringTemplate(
					templates.getSequenceNext(), delimiter);
			sequenceDropTemplate = createStringTemplate(
					templates.getSequenceDrop(), delimiter);
			createIndexTemplate = createStringTemplate(
					templates.getCreateIndex(), delimiter);
			dropIndexTemplate = createStringTemplate(templates.getDropIndex(),
					delimiter);
			// The paged-select script is not required by validateBean, so this field may be null.
			pagedSelectScript = createStringTemplate(
					templates.getPagedSelectScript(), delimiter);

			nonParametricTypes = makeNonParametricTypesSet(dbModuleBean
					.getNonParametricDbTypes());

		} catch (Exception e) {
			// Any failure, including a ConfigException from validateBean and stream or parsing
			// errors, is wrapped in a new ConfigException with this message, keeping the cause.
			throw new ConfigException("Cannot load database module info file.",
					e);

		}

	}

	private TypeMappingPattern[] compileMappingPatterns(
			DbModuleBean.TypeMapping[] mappings) {
		if (mappings == null || mappings.length == 0) {
			return EMPTY_PATTERNS;
		}
		TypeMappingPattern[] patterns = new TypeMappingPattern[mappings.length];
		for (int i = 0; i < mappings.length; i++) {
			// Patterns keep the order of the file's mappings, each compiled from its source type,
			// target type and cases.
			patterns[i] = TypeMappingPatternCompiler.INSTANCE.compilePattern(
					mappings[i].getSourceType(), mappings[i].getTargetType(),
					mappings[i].getCases());
		}
		return patterns;
	}

	private Set<String> makeNonParametricTypesSet(String defs) {
		Set<String> set = new HashSet<String>();
		if (defs != null) {
			String[] types = StringUtil.split(defs, ',');
			for (int i = 0; i < types.length; i++) {
				// Each comma-separated entry passes through StringUtil's trim and upper-case
				// helpers before storage.
				set.add(StringUtil.toUpperCaseSafe(StringUtil
						.trimToNull(types[i])));
			}
		}
		return set;
	}

	public boolean isNonParametricDbType(String type) {
		// The lookup applies no case conversion of its own, so the type must match the stored form
		// exactly.
		return nonParametricTypes.contains(type);
	}

	public String[] getNonParametricTypes() {
		// Returns a new array on each call, in the set's unspecified order.
		return nonParametricTypes.toArray(new String[nonParametricTypes.size()]);
	}

	private Map<String, PersistenceTypeMapping> createPersistenceMappingMap(
			PersistenceTypeMapping[] mappings) {
		Map<String, PersistenceTypeMapping> map = new HashMap<String, DbModuleBean.PersistenceTypeMapping>();
		if (mappings == null || mappings.length == 0) {
			return map;
		}

		for (int i = 0; i < mappings.length; i++) {
			// A later mapping whose type differs only in case, or not at all, replaces an earlier
			// one.
			map.put(mappings[i].getType().toUpperCase(), mappings[i]);
		}
		return map;
	}

	public TypeMappingPattern[] getGenericMappingPatterns() {
		return genericTypeMappingPatterns;
	}

	public TypeMappingPattern[] getDqcMappingPatterns() {
		return dqcMappingPatterns;
	}

	public ST getAlterTemplate() {
		return alterTemplate;
	}

	public ST getCreateTemplate() {
		return createTemplate;
	}

	public String getName() {
		return name;
	}

	public ST getCreateSequenceTemplate() {
		return sequenceCreateTemplate;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public ST getSequenceNexvalTemplate() {
		return sequenceNextvalTemplate;
	}

	public ST getSequenceDropTemplate() {
		return sequenceDropTemplate;
	}

	public ST getCreateIndexTemplate() {
		return createIndexTemplate;
	}

	public ST getDropIndexTemplate() {
		return dropIndexTemplate;
	}

	public Params getDefaultParams() {
		return defaultParams;
	}

	public ST getPagedSelectScript() {
		return pagedSelectScript;
	}

	private DbModuleBean loadModuleInfo(InputStream is)
			throws ReflectionException, SAXException, IOException,
			FileNotFoundException {
		DbModuleBean dbModuleBean = new DbModuleBean();
		// Properties are populated by BeanUtil from the stream; the stream is not closed here.
		BeanUtil.setUpBean(dbModuleBean, is);
		return dbModuleBean;
	}

	private void validateBean(DbModuleBean bean) throws ConfigException {
		DbModuleBean.TemplateDef tf = bean.getTemplates();
		// Checks run in a fixed order and the first missing item is the one reported.
		if (tf == null) {
			throw new ConfigException("Module must define 'templates' section");
		}
		if (tf.getCreateScript() == null) {
			throw new ConfigException(makeExcMessage("createScript"));
		}
		if (tf.getCreateColumn() == null) {
			throw new ConfigException(makeExcMessage("createColumn"));
		}
		if (tf.getUpdateColumn() == null) {
			throw new ConfigException(makeExcMessage("updateColumn"));
		}
		if (tf.getDeleteColumn() == null) {
			throw new ConfigException(makeExcMessage("deleteColumn"));
		}
		if (tf.getSequenceCreate() == null) {
			throw new ConfigException(makeExcMessage("sequenceCreate"));
		}
		if (tf.getSequenceNext() == null) {
			throw new ConfigException(makeExcMessage("sequenceNext"));
		}
		if (tf.getSequenceDrop() == null) {
			throw new ConfigException(makeExcMessage("sequenceDrop"));
		}
		if (tf.getCreateIndex() == null) {
			throw new ConfigException(makeExcMessage("createIndex"));
		}
		if (tf.getDropIndex() == null) {
			throw new ConfigException(makeExcMessage("dropIndex"));
		}
		// Only null is rejected; an empty persistenceMappings list passes and gives an empty map.
		if (bean.getPersistenceMappings() == null) {
			throw new ConfigException(
					"Module must define 'persistenceMappings'");
		}
	}

	private String makeExcMessage(String value) {
		return MessageFormat.format("Module must define {0} template", value);
	}

	private ST createStringTemplate(String scriptDefinition, String delimiter) {
		// A missing definition gives a null template rather than an error.
		if (scriptDefinition == null) {
			return null;
		}
		// With fewer than two delimiter characters StringTemplate's default '<' and '>' delimiters
		// apply; otherwise the first two characters open and close expressions, e.g. "$$" gives
		// '$' on both sides.
		if (delimiter.length() < 2) {
			return new ST(scriptDefinition);
		}
		return new ST(scriptDefinition, delimiter.charAt(0),
				delimiter.charAt(1));
	}

	// builds one template of the delete, update and create column templates
	private ST createAlterTemplate(DbModuleBean dbModuleBean) {
		String delimiter = dbModuleBean.getTemplates().getTemplateDelimiter();
		// Only "<>" is honoured here; any other configured delimiter is replaced by "$$", so the
		// assembled template always uses one of these two pairs.
		if (!"<>".equals(delimiter)) {
			delimiter = "$$";
		}
		// Each line maps an attribute (delete, update, create) through the matching column
		// template and joins the items with a newline, e.g. with "<>" the first line is
		// <delete:{...}; separator="\n">.
		StringBuffer sb = new StringBuffer();
		sb.append(delimiter.charAt(0)).append("delete:{");
		sb.append(dbModuleBean.getTemplates().getDeleteColumn());
		sb.append("}; separator=\"\n\"").append(delimiter.charAt(1))
				.append("\n");
		sb.append(delimiter.charAt(0)).append("update:{");
		sb.append(dbModuleBean.getTemplates().getUpdateColumn());
		sb.append("}; separator=\"\n\"").append(delimiter.charAt(1))
				.append("\n");
		sb.append(delimiter.charAt(0)).append("create:{");
		sb.append(dbModuleBean.getTemplates().getCreateColumn());
		sb.append("}; separator=\"\n\"").append(delimiter.charAt(1))
				.append("\n");
		return createStringTemplate(sb.toString(), delimiter);
	}

	public TemplateHelper createTemplateHelper(IDriverMetadata driverMeta)
			throws SQLException {
		// Each call builds a new helper bound to this module and the given driver metadata.
		return new TemplateHelper(this, driverMeta);

	}

	public ConnectionHelper createConnectionHelper(IConnection connection)
			throws SQLException {
		return new ConnectionHelper(this, connection);
	}

	public PersistenceTypeMapping getPersistenceMapping(String persistenceType) {
		// Lookup ignores case, since keys were upper-cased; an unknown type returns null and a
		// null type throws NullPointerException.
		return persistenceMappings.get(persistenceType.toUpperCase());
	}

}
