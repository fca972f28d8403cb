/*
 * Holds one database module's settings as a plain bean: driver and URL template strings, jar
 * entries, naming limits, SQL template texts and several type-mapping tables, each read and
 * written through a getter/setter pair with no checks except that the jar array is kept non-null.
 * The nested classes group these settings, and only PersistenceTypeMapping does any work, filling
 * size and precision into its dbType text. NO_VALUE (-1) marks an unset size, precision or limit
 * in PersistenceTypeMapping and Case, and TypeMappingPatternCompiler reads Case limits with the
 * same meaning. Getters return the stored arrays and objects themselves, so changes made through
 * them reach this bean.
 */
package com.garnolor.core.sql.database;

import com.garnolor.dqc.commons.util.StringUtil;

public class DbModuleBean {
	/**
	 * Marks an absent number. Because it is an ordinary int, a caller cannot pass -1 to process as
	 * a real size or precision: that value is read as "use the default".
	 */
	public static final int NO_VALUE = -1;
	
	private String name;
	private String driver;
	private String urlTemplate;
	/**
	 * Starting with an empty array lets callers loop over getJars() without a null check even
	 * before any setter runs, and setJars keeps that guarantee.
	 */
	private JarFileDef[] jars = new JarFileDef[0]; // initialize with empty array
	private Params params;
	private TemplateDef templates;
	private PersistenceTypeMapping[] persistenceMappings;
	/**
	 * These mapping arrays start as null, not empty, unlike jars, so readers have to check for
	 * null before looping.
	 */
	private TypeMapping[] dqcMappings;
	private TypeMapping[] genericMappings;
	/**
	 * Kept as one unparsed string; nothing in this bean splits or checks it.
	 */
	private String nonParametricDbTypes;

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}


	public JarFileDef[] getJars() {
		return jars;
	}

	public void setJars(JarFileDef[] jars) {
		// Null is replaced by an empty array, so jars is never null after any call.
		if (jars == null) jars = new JarFileDef[0];
		this.jars = jars;
	}
	
	public Params getParams() {
		return params;
	}


	public void setParams(Params params) {
		this.params = params;
	}

	public TemplateDef getTemplates() {
		return templates;
	}


	public void setTemplates(TemplateDef templates) {
		this.templates = templates;
	}
	
	
	
	public TypeMapping[] getGenericMappings() {
		return genericMappings;
	}

	public TypeMapping[] getDqcMappings() {
		return dqcMappings;
	}

	public void setDqcMappings(TypeMapping[] dqcMappings) {
		this.dqcMappings = dqcMappings;
	}

	public String getUrlTemplate() {
		return urlTemplate;
	}

	public void setUrlTemplate(String urlTemplate) {
		this.urlTemplate = urlTemplate;
	}

	public void setGenericMappings(TypeMapping[] mappings) {
		this.genericMappings = mappings;
	}
	
	
	
	public PersistenceTypeMapping[] getPersistenceMappings() {
		return persistenceMappings;
	}

	public void setPersistenceMappings(PersistenceTypeMapping[] persistenceMappings) {
		this.persistenceMappings = persistenceMappings;
	}

	public String getNonParametricDbTypes() {
		return nonParametricDbTypes;
	}

	public void setNonParametricDbTypes(String nonParametricDbTypes) {
		this.nonParametricDbTypes = nonParametricDbTypes;
	}

	/**
	 * One jar entry, whose file string is stored exactly as set.
	 */
	public static class JarFileDef {

		private String file;

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

	}

	/**
	 * Unlike the NO_VALUE fields elsewhere, the two length limits default to 0, Java's default for
	 * int, when they are never set.
	 */
	public static class Params {

		private String idQuoteString;
		private int maxColumnNameLength;
		private int maxTableNameLength;

		public String getIdQuoteString() {
			return idQuoteString;
		}

		public void setIdQuoteString(String idQuoteString) {
			this.idQuoteString = idQuoteString;
		}

		public int getMaxColumnNameLength() {
			return maxColumnNameLength;
		}

		public void setMaxColumnNameLength(int maxColumnNameLength) {
			this.maxColumnNameLength = maxColumnNameLength;
		}

		public int getMaxTableNameLength() {
			return maxTableNameLength;
		}

		public void setMaxTableNameLength(int maxTableNameLength) {
			this.maxTableNameLength = maxTableNameLength;
		}	
	}

	/**
	 * Holds template source texts, one per operation, stored as given. Nothing here parses them or
	 * checks that the two delimiter fields are set.
	 */
	public static class TemplateDef {
		
		
		private String templateDelimiter;
		private String sqlCommandDelimiter;
		private String createScript;
		private String createColumn;
		private String updateColumn;
		private String deleteColumn;
		private String pagedSelectScript;
		private String sequenceCreate;
		private String sequenceNext;
		private String sequenceDrop;
		private String sequenceSet;
		private String createIndex;
		private String dropIndex;
		
		// generic row methods
		private String rowSelect;
		private String rowInsert;
		private String rowDelete;
		private String rowUpdate;
		
		public String getSqlCommandDelimiter() {
			return sqlCommandDelimiter;
		}
		public void setSqlCommandDelimiter(String sqlDelimiter) {
			this.sqlCommandDelimiter = sqlDelimiter;
		}
		public String getTemplateDelimiter() {
			return templateDelimiter;
		}
		public void setTemplateDelimiter(String delimiter) {
			this.templateDelimiter = delimiter;
		}
		public String getCreateScript() {
			return createScript;
		}
		public void setCreateScript(String createScript) {
			this.createScript = createScript;
		}
		public String getCreateColumn() {
			return createColumn;
		}
		public void setCreateColumn(String createColumn) {
			this.createColumn = createColumn;
		}
		public String getUpdateColumn() {
			return updateColumn;
		}
		public void setUpdateColumn(String updateColumn) {
			this.updateColumn = updateColumn;
		}
		public String getDeleteColumn() {
			return deleteColumn;
		}
		public void setDeleteColumn(String deleteColumn) {
			this.deleteColumn = deleteColumn;
		}
		public String getSequenceCreate() {
			return sequenceCreate;
		}
		public void setSequenceCreate(String sequenceCreate) {
			this.sequenceCreate = sequenceCreate;
		}
		public String getSequenceNext() {
			return sequenceNext;
		}
		public void setSequenceNext(String sequenceNext) {
			this.sequenceNext = sequenceNext;
		}
		public String getSequenceDrop() {
			return sequenceDrop;
		}
		public void setSequenceDrop(String sequenceDrop) {
			this.sequenceDrop = sequenceDrop;
		}
		public String getSequenceSet() {
			return sequenceSet;
		}
		public void setSequenceSet(String sequenceSet) {
			this.sequenceSet = sequenceSet;
		}
		
		public void setCreateIndex(String createIndex) {
			this.createIndex = createIndex;
		}
		
		public String getCreateIndex() {
			return this.createIndex;
		}
		
		public void setDropIndex(String dropIndex) {
			this.dropIndex = dropIndex;
		}
		
		public String getDropIndex() {
			return this.dropIndex;
		}
		
		public String getRowSelect() {
			return rowSelect;
		}
		public void setRowSelect(String rowSelect) {
			this.rowSelect = rowSelect;
		}
		public String getRowInsert() {
			return rowInsert;
		}
		public void setRowInsert(String rowInsert) {
			this.rowInsert = rowInsert;
		}
		public String getRowDelete() {
			return rowDelete;
		}
		public void setRowDelete(String rowDelete) {
			this.rowDelete = rowDelete;
		}
		public String getRowUpdate() {
			return rowUpdate;
		}
		public void setRowUpdate(String rowUpdate) {
			this.rowUpdate = rowUpdate;
		}
		public String getPagedSelectScript() {
			return pagedSelectScript;
		}
		public void setPagedSelectScript(String pagedSelectScript) {
			this.pagedSelectScript = pagedSelectScript;
		}
		
	}
	
	/**
	 * Maps a type name to a database type text that may contain the $size and $precision
	 * placeholders, each filled by process.
	 */
	public static class PersistenceTypeMapping {
		private static final String V_SIZE = "$size";
		private static final String V_PRECISION = "$precision";
		private String type;
		private String dbType;
		/**
		 * Both defaults start at NO_VALUE. If neither the caller nor a setter supplies a number,
		 * process writes the text -1 in place of the placeholder.
		 */
		private int defaultSize = NO_VALUE;
		private int defaultPrecision = NO_VALUE;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public int getDefaultSize() {
			return defaultSize;
		}

		public void setDefaultSize(int defaultSize) {
			this.defaultSize = defaultSize;
		}

		public int getDefaultPrecision() {
			return defaultPrecision;
		}

		public void setDefaultPrecision(int defaultPrecision) {
			this.defaultPrecision = defaultPrecision;
		}
		
		/**
		 * Fills both placeholders from the stored defaults.
		 */
		public String process() {
			return process(NO_VALUE, NO_VALUE);
		}

		/**
		 * A NO_VALUE argument falls back to the matching default, and any other value, including
		 * 0, is used as given. For example, with dbType NUMERIC($size,$precision) and defaults 10
		 * and 2, process(18, NO_VALUE) puts 18 for $size and 2 for $precision.
		 */
		public String process(int size, int precision) {
			int valSize = (size != NO_VALUE) ? size : this.defaultSize;
			int valPrecision = (precision != NO_VALUE) ? precision : this.defaultPrecision;
			
			// Size is filled first and precision second, working on the result of the first step.
			// Neither placeholder text contains the other, so the order does not change the
			// output.
			String s = StringUtil.strReplace(this.dbType, V_SIZE, String.valueOf(valSize));
			s = StringUtil.strReplace(s, V_PRECISION, String.valueOf(valPrecision));
			
			return s;
		}
	}

	/**
	 * Source type, target type and cases match the three arguments of
	 * TypeMappingPatternCompiler.compilePattern. Cases may be null, which findOutputCase there
	 * treats as having no cases.
	 */
	public static class TypeMapping {
		private String sourceType;
		private String targetType;
		private Case[] cases;

		public String getSourceType() {
			return sourceType;
		}

		public void setSourceType(String sourceType) {
			this.sourceType = sourceType;
		}

		public String getTargetType() {
			return targetType;
		}

		public void setTargetType(String targetType) {
			this.targetType = targetType;
		}

		public Case[] getCases() {
			return cases;
		}

		public void setCases(Case[] cases) {
			this.cases = cases;
		}
	}

	/**
	 * One conditional target. TypeMappingPattern.isApplicable accepts it when the captured size
	 * and precision do not exceed maxSize and maxPrecision, and it skips the check for any limit
	 * left at NO_VALUE.
	 */
	public static class Case {

		private int maxSize = NO_VALUE;
		private int maxPrecision = NO_VALUE;
		private String targetType;

		public int getMaxSize() {
			return maxSize;
		}

		public void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}

		public int getMaxPrecision() {
			return maxPrecision;
		}

		public void setMaxPrecision(int maxPrecision) {
			this.maxPrecision = maxPrecision;
		}

		public String getTargetType() {
			return targetType;
		}

		public void setTargetType(String targetType) {
			this.targetType = targetType;
		}

	}

}
