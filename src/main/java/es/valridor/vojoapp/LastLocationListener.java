package es.valridor.vojoapp;

import android.location.Location;

/**
 * Define el interfaz para recibir la ultima posicion
 *
 */
public interface LastLocationListener {

	/**
	 * Devuelve la ultima posicion recibida
	 * @param loc la posicion
	 */
	public void lastLocation(Location loc);

}
