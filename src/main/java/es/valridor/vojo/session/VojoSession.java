/*
 * Declares an empty public session class that has no fields, constructors or methods.
 */
package es.valridor.vojo.session;

public class VojoSession {
}
