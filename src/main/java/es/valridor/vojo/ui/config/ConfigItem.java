/*
 * Holds the icon resource, label, optional category id and highlight flag for one configuration
 * row; the short constructor sets the category id to an empty string.
 */
package es.valridor.vojo.ui.config;

public class ConfigItem {
	public int drawable;
	public String name;
	public String categoryId;
	public boolean highlight;
	
	public ConfigItem(int drawable, String name, boolean highlight){
		this (drawable, name, highlight, "");
	}
	public ConfigItem(int drawable, String name, boolean highlight, String categoryId){
		this.drawable =  drawable;
		this.name = name;
		this.categoryId = categoryId;
		this.highlight = highlight;
	}
}
