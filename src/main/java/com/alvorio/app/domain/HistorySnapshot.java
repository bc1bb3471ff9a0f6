/*
 * ORMLite entity for the "history_snapshot" table, one row per saved result: when the picture was
 * taken, the cover and profile image URIs, and a reference to the CoverTemplate used. HistoryList
 * reads these rows newest first and deletes any row whose profile image can no longer be opened.
 */
package com.alvorio.app.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "history_snapshot")
public class HistorySnapshot {
	
	@DatabaseField(columnName = "_id", generatedId = true)
	private Integer id;
	
	/**
	 * Stored as epoch milliseconds (DATE_LONG) and indexed; HistoryList sorts on this column.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG, index = true)
	private Date pictureTaken;
	
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String coverUri;
	
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String profileUri;
	
	/**
	 * The column holds only the template's id, so a snapshot read back has a CoverTemplate with
	 * just that id filled in.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	private CoverTemplate coverTemplateUsed;
	
	HistorySnapshot() {		
	}
	
	/**
	 * Leaves coverTemplateUsed null; the column is declared non-null, so it must be set before the
	 * row is created.
	 */
	public HistorySnapshot(Date timestamp, String coverUri, String profileUri) {
		this.pictureTaken = timestamp;
		this.coverUri = coverUri;
		this.profileUri = profileUri;
	}
	
	public HistorySnapshot(Date timestamp, String coverUri, String profileUri, CoverTemplate template) {
		this(timestamp, coverUri, profileUri);
		this.coverTemplateUsed = template;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Date getPictureTaken() {
		return pictureTaken;
	}

	public void setPictureTaken(Date pictureTaken) {
		this.pictureTaken = pictureTaken;
	}

	public String getCoverUri() {
		return coverUri;
	}

	public void setCoverUri(String coverUri) {
		this.coverUri = coverUri;
	}

	public String getProfileUri() {
		return profileUri;
	}

	public void setProfileUri(String profileUri) {
		this.profileUri = profileUri;
	}

	public CoverTemplate getCoverTemplateUsed() {
		return coverTemplateUsed;
	}

	public void setCoverTemplateUsed(CoverTemplate coverTemplateUsed) {
		this.coverTemplateUsed = coverTemplateUsed;
	}

	@Override
	public String toString() {
		return String.format("HistorySnapshot [id=%s, pictureTaken=%s]", id,
				pictureTaken);
	}	
}
