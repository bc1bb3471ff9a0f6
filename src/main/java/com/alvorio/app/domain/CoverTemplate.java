/*
 * ORMLite entity for the "templates" table, one row per cover template: the social network it
 * targets, its overlay and demo image URIs, optional cover and profile image URIs, a rating and
 * its tags. The public constructors chain from fewest to most arguments; the shorter ones pass
 * null for both images and false for the mixed flag. The protected no-argument constructor lets
 * ORMLite build objects for the rows it reads.
 */
package com.alvorio.app.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "templates")
public class CoverTemplate {
	/**
	 * Generated by the database on insert, so it is null until the object has been created through
	 * a DAO.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private Integer id;
	
	/**
	 * Stored by constant name as text (ENUM_STRING), so renaming a constant no longer matches rows
	 * already saved, while reordering the constants does not affect them.
	 */
	public enum SOCIAL_NTWRK { FB, GP };
	
	@DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
	private SOCIAL_NTWRK target;
	
	@DatabaseField(canBeNull = false, index = true)
	private String name; //human readable name
	
	/**
	 * Filled from the Tag rows that refer to this template; eager means they are read together
	 * with the template itself.
	 */
	@ForeignCollectionField(eager = true)
	private Collection<Tag> tags;
	
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String overlayUri;
	
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String demoImageUri;
	
	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	private String coverImageUri;
	
	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	private String profileImageUri;
	
	@DatabaseField(canBeNull = true, index = true)
	private float rating;
	
	@DatabaseField(canBeNull = true)
	private boolean coverBakcgroundMixed = false;
	
	/**
	 * No constructor sets this; it stays null until setPhotoTip is called.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	private String photoTip;
	
	protected CoverTemplate() {
		
	}
	
	/**
	 * Template without its own cover or profile image: both URIs stay null and the mixed flag is
	 * false.
	 */
	public CoverTemplate(String name, SOCIAL_NTWRK target, String overlayUri,
			String demoImageUri, float rating) {
		this(name, target, overlayUri, demoImageUri, null, null, rating);
	}
	
	public CoverTemplate(String name, SOCIAL_NTWRK target, String overlayUri,
			String demoImageUri, String coverImageUri, String profileImageUri,
			float rating) {
		this(name, target, overlayUri, demoImageUri, coverImageUri,	profileImageUri, rating, false);
	}
	

	public CoverTemplate(String name, SOCIAL_NTWRK target, String overlayUri,
			String demoImageUri, String coverImageUri, String profileImageUri,
			float rating, boolean coverBakcgroundMixed) {
		super();
		
		this.name = name;
		this.target = target;
		this.overlayUri = overlayUri;
		this.demoImageUri = demoImageUri;
		this.coverImageUri = coverImageUri;
		this.profileImageUri = profileImageUri;
		this.rating = rating;
		this.coverBakcgroundMixed = coverBakcgroundMixed;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SOCIAL_NTWRK getTarget() {
		return target;
	}

	public void setTarget(SOCIAL_NTWRK target) {
		this.target = target;
	}

	public Collection<Tag> getTags() {
		return tags;
	}

	public void setTags(Collection<Tag> tags) {
		this.tags = tags;
	}

	public String getOverlayUri() {
		return overlayUri;
	}

	public void setOverlayUri(String overlayUri) {
		this.overlayUri = overlayUri;
	}
	
	public String getDemoImageUri() {
		return demoImageUri;
	}

	public void setDemoImageUri(String demoImageUri) {
		this.demoImageUri = demoImageUri;
	}
	
	

	public String getCoverImageUri() {
		return coverImageUri;
	}

	public void setCoverImageUri(String coverImageUri) {
		this.coverImageUri = coverImageUri;
	}

	public String getProfileImageUri() {
		return profileImageUri;
	}

	public void setProfileImageUri(String profileImageUri) {
		this.profileImageUri = profileImageUri;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}	

	public boolean isCoverBakcgroundMixed() {
		return coverBakcgroundMixed;
	}

	public void setCoverBakcgroundMixed(boolean coverBakcgroundMixed) {
		this.coverBakcgroundMixed = coverBakcgroundMixed;
	}
	

	public String getPhotoTip() {
		return photoTip;
	}

	public void setPhotoTip(String photoTip) {
		this.photoTip = photoTip;
	}

	/**
	 * Only name and rating are printed, so two templates with the same name and rating look alike
	 * in logs.
	 */
	@Override
	public String toString() {
		return "CoverTemplate [name=" + name + " " + "rating=" + rating + "]";
	}	
}
