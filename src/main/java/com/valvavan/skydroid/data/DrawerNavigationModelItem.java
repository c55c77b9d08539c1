/*
 * Model for one navigation drawer entry: an editable title and accessibility description, plus a
 * fixed type that also maps to an analytics category group.
 */
package com.valvavan.skydroid.data;

public class DrawerNavigationModelItem {

	public enum Type {
		Recents, Gallery, Music, Documents, Collections, Settings, Mosaic, Login
	}

	private String title;
	private String contentDescription;
	private final Type type;

	public DrawerNavigationModelItem(String title, String contentDescription, Type type) {
		this.title = title;
		this.contentDescription = contentDescription;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContentDescription(String contentDescription) {
		this.contentDescription = contentDescription;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Settings and Mosaic, and Login through the default branch, have no category group and yield
	 * null.
	 */
	public static CategoryGroup getAnalyticsSectionType(Type type) {
		switch (type) {
			case Gallery:
				return CategoryGroup.PHOTOS_AND_VIDEOS;
			case Music:
				return CategoryGroup.MUSIC;
			case Documents:
				return CategoryGroup.DOCUMENTS;
			case Recents:
				return CategoryGroup.ACTIVITY;
			case Collections:
				return CategoryGroup.COLLECTION;
			case Settings:
				return null;
			case Mosaic:
				return null;
			default:
				return null;
		}
	}
}
