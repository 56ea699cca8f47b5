/*
 * Stand-in for com.digitalpersona.uareu.Importer of DigitalPersona's U.are.U SDK (not available
 * to this build): reads stored template bytes back into an Fmd (see UareUGlobal).
 */
package com.digitalpersona.uareu;

public interface Importer {
	Fmd ImportFmd(byte[] data, Fmd.Format inFormat, Fmd.Format outFormat) throws UareUException;
}
