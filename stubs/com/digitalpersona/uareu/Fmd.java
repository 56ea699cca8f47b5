/*
 * Stand-in for com.digitalpersona.uareu.Fmd of DigitalPersona's U.are.U SDK (not available to
 * this build): a fingerprint template. Its bytes are an ANSI-378 (or ISO 19794-2) template
 * written by SourceAFIS; the SourceAFIS template read back from those bytes is kept for matching,
 * so an Fmd behaves the same whether it was just extracted or imported from stored bytes.
 */
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Fmd {
	public enum Format {
		ANSI_378_2004, ISO_19794_2_2005
	}

	private final byte[] data;
	private final Format format;
	final FingerprintTemplate template;
	private FingerprintMatcher matcher;

	Fmd(byte[] data, Format format, FingerprintTemplate template) {
		this.data = data;
		this.format = format;
		this.template = template;
	}

	public byte[] getData() {
		return data.clone();
	}

	public Format getFormat() {
		return format;
	}

	/** The matcher of this template, built once: one probe is compared with many candidates. */
	synchronized FingerprintMatcher matcher() {
		if (matcher == null) {
			matcher = new FingerprintMatcher(template);
		}
		return matcher;
	}
}
