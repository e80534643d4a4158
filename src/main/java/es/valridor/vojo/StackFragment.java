/*
 * Empty class with no members or behavior.
 */
package es.valridor.vojo;

public class StackFragment {
}
