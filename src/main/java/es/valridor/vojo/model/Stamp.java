/*
 * Pairs a stamp name with an integer image value, both passed to the constructor.
 */
package es.valridor.vojo.model;

public class Stamp {
	
	public String name;
	public int resoureImage;
	
	
	public Stamp(String name, int image) {
		super();
		this.name = name;
		this.resoureImage = image;
	}


}
