/*
 * Checked exception carrying only a message, thrown when bus-message input fails validation.
 */
package it.uniroma2.isssr.integrazione;

public class BusException extends Exception {
	static final long serialVersionUID = 1l;
	public BusException(String message) {
        super(message);
	}
}
