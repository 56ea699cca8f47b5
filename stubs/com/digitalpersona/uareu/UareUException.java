/*
 * Stand-in for com.digitalpersona.uareu.UareUException of DigitalPersona's U.are.U SDK (not
 * available to this build): the checked error of the Engine and Importer stand-ins.
 */
package com.digitalpersona.uareu;

public class UareUException extends Exception {
	private static final long serialVersionUID = 1L;

	public UareUException(String message, Throwable cause) {
		super(message, cause);
	}
}
