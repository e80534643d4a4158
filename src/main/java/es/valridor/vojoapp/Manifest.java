package es.valridor.vojoapp;

/** Manifest class of the app */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="es.valridor.vojoapp.permission.C2D_MESSAGE";
	}
}
