/*
 * A checked exception type adding nothing beyond the standard Exception behaviour.
 */
package nl.garnerio.lib.videolib;

public class HandledException extends Exception {
	private static final long serialVersionUID = 5535300122106053331L;

}
