package com.garnolor.core.persistence.v2;

/**
 * Represents dqd order by clause
 */
public class AtaDbOrderBy {
	
	/** The column name. */
	private final String columnName;
	
	/** The sort type. */
	private final AtaDbSortType sortType;
	
	/**
	 * The Enum AtaDbSortType.
	 */
	public static enum AtaDbSortType {
		
		/** The asc. */
		ASC("ASC"),
		
		/** The desc. */
		DESC("DESC");
		
		/** The type text. */
		private final String typeText;
		
		/**
		 * Instantiates a new ata db sort type.
		 *
		 * @param typeText the type text
		 */
		private AtaDbSortType(String typeText) {
			this.typeText=typeText;
		}
		
		/**
		 * Gets the type text.
		 *
		 * @return the type text
		 */
		public String getTypeText(){
			// SQL keyword text for the ORDER BY direction.
			return typeText;
		}
		
	}

	/**
	 * Instantiates a new ata db order by.
	 *
	 * @param columnName the column name
	 */
	public AtaDbOrderBy(String columnName) {
		// The single-argument form always sorts ascending.
		super();
		this.columnName = columnName;
		this.sortType = AtaDbSortType.ASC;
	}
	
	/**
	 * Instantiates a new ata db order by.
	 *
	 * @param columnName the column name
	 * @param sortType the sort type
	 */
	public AtaDbOrderBy(String columnName, AtaDbSortType sortType) {
		super();
		this.columnName = columnName;
		// Whatever is passed is kept as given, so the caller chooses the direction.
		this.sortType = sortType;
	}
	
	/**
	 * Gets the column name.
	 *
	 * @return the column name
	 */
	public String getColumnName(){
		return columnName;
	}
	
	/**
	 * Gets the sort type.
	 *
	 * @return the sort type
	 */
	public AtaDbSortType getSortType(){
		return sortType;
	}
}
