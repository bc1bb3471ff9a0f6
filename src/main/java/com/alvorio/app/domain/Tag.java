package com.alvorio.app.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tag of a cover template; loaded eagerly with its template.
 */
@DatabaseTable(tableName = "tags")
public class Tag {

	/**
	 * The database assigns the id when the row is created.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private Integer id;

	@DatabaseField(canBeNull = false)
	private String name;

	/**
	 * Stored as the template's id; canBeNull false means every tag row names a template.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	private CoverTemplate coverTemplate;

	/**
	 * Needed by ORMLite to build instances when reading rows.
	 */
	Tag() {
	}
}
