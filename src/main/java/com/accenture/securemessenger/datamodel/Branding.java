/*
 * Plain holder for one branding set: an auth id, a colour string and three image strings, plus
 * three fixed image file names.
 */
package com.accenture.securemessenger.datamodel;

public class Branding {
	
	/**
	 * These constants are fixed file names that belong to the class itself and are separate from
	 * the per-instance strings below.
	 */
	public static final String LOGO = "logo.png";
	public static final String TITLE_BAR ="title.png";
	public static final String BACKGROUND = "background.png";
	private String logoImage;
	private String titleImage;
	private String backgroudImage;

	private String authId;
	private String colour;
	
	/**
	 * The accessor names say URL while the fields say Image; both refer to the same three strings.
	 */
	public String getLogoImageURL() {
		return logoImage;
	}
	public void setLogoImageURL(String logoImage) {
		this.logoImage = logoImage;
	}
	public String getTitleImageURL() {
		return titleImage;
	}
	public void setTitleImageURL(String titleImage2) {
		this.titleImage = titleImage2;
	}
	public String getBackgroudImageURL() {
		return backgroudImage;
	}
	public void setBackgroudImageURL(String backgroudImage) {
		this.backgroudImage = backgroudImage;
	}
	public String getAuthId() {
		return authId;
	}
	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public String getColour() {
		return colour;
	}
	public void setColour(String colour) {
		this.colour = colour;
	}

}
