/*
 * Replacement for ksoap2's SoapEnvelope (no registry here serves ksoap2): an envelope that writes
 * itself as a SOAP 1.1 request and reads the reply.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The request document. */
	public abstract String write();

	/** Reads the reply; a reply that is not well-formed XML throws XmlPullParserException. */
	public abstract void parse(InputStream in) throws IOException, XmlPullParserException;
}
