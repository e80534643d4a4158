package es.valridor.lib.util.exceptions;

/**
 * The country of the network could not be matched to a prefix.
 */
public class CountryUnrecognizedException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public CountryUnrecognizedException(String country) {
		super(country);
	}
	
	public CountryUnrecognizedException(String country, Exception e) {
		super(country, e);
	}
}
