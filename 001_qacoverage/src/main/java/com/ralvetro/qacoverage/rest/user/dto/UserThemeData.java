/*
 * Carries a user's theme as three plain strings for REST requests and responses: an id, a name and
 * an identifier. Swagger annotations describe each field in the generated API model. An instance
 * is built either through the three-argument constructor or empty and then filled through the
 * setters. Nothing is validated, so any field may be null.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "UserThemeData", description = "User Theme Data Model")
public class UserThemeData {
	
	 @ApiModelProperty(position = 1, value = "themeId", example = "themeId")
	    String themeId;
	 @ApiModelProperty(position = 2, value = "themeName", example = "themeName")
	    String themeName;
	 
	 
	 @ApiModelProperty(position = 2, value = "themeIdentifiant", example = "themeIdentifiant")
	    String themeIdentifiant;
	 
	 public String getThemeIdentifiant() {
			return themeIdentifiant;
		}

		public void setThemeIdentifiant(String themeIdentifiant) {
			this.themeIdentifiant = themeIdentifiant;
		}

	 public UserThemeData(String themeId, String themeName, String themeIdentifiant) {
			super();
			this.themeId = themeId;
			this.themeName = themeName;
			this.themeIdentifiant = themeIdentifiant;
		}

		public String getThemeId() {
			return themeId;
		}

		public void setThemeId(String themeId) {
			this.themeId = themeId;
		}

		public String getThemeName() {
			return themeName;
		}

		public void setThemeName(String themeName) {
			this.themeName = themeName;
		}

	public UserThemeData() {
		
	}
}
