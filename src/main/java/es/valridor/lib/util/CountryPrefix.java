package es.valridor.lib.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import es.valridor.lib.util.exceptions.CountryUnrecognizedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Se encarga de obtener el prefijo internacional del país
 */
public class CountryPrefix {
	
	/**
	 * Obtiene el prefijo internacional del país.
	 * Para conseguirlo utiliza el país de la red del TelephonyManager y lo busca en el fichero countries.csv de los assets
	 * @return El prefijo internacional del país
	 * @throws CountryUnrecognizedException Si el país no se encuentra o no se puede leer el fichero
	 */
	public static String get(Context ctx) throws CountryUnrecognizedException{
		InputStream is = null;
		BufferedReader br = null;
		String country = null;
		String prefix = null;
		try{
			TelephonyManager tm = (TelephonyManager)ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			country = tm.getNetworkCountryIso();
			
			String[] list = ctx.getApplicationContext().getAssets().list("");
			for (String element : list) {
				TLog.v("TI.UTIL", element);
			}
			is = ctx.getApplicationContext().getAssets().open("countries.csv");
			br = new BufferedReader(new InputStreamReader(is));
			
			String line;
			while ( (line = br.readLine()) != null) {
				// Each line is split on ';': column 0 must equal the network ISO code exactly,
				// case included, and column 2 is the prefix. Lines with fewer than three fields
				// are skipped, and the first match wins.
				String[] tokens = line.split(";");
				if (tokens.length > 2){
					if (tokens[0].equals(country)){
						prefix = tokens[2];
						break;
					}
				}
			}
			if (prefix==null){ //no se encontró el nombre del país
				throw new CountryUnrecognizedException(country);
			}
			
		}catch (Exception e){
			// The not-found exception thrown above also ends up here and is wrapped again, so
			// callers only ever get CountryUnrecognizedException.
			throw new CountryUnrecognizedException(country,e);
		}finally{
			if (is!=null)try{is.close();}catch(Exception e){e.printStackTrace();}//no hay posibilidad de tratar este error
			if (br!=null)try{br.close();}catch(IOException e){e.printStackTrace();}//no hay posibilidad de tratar este error
		}
		
		
		return prefix;
	}
}
