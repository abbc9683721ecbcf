/*
 * Replacement for ksoap2's SoapSerializationEnvelope (no registry here serves ksoap2): writes the
 * output SoapObject as a SOAP 1.1 document/literal call and gives the text of the reply's result
 * element, the first child of the method's response element in the body.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** True: the properties are in the method's namespace, as .NET services expect. */
	public boolean dotNet;
	private SoapObject bodyOut;
	private String response;

	/** Only SOAP 1.1 (VER11) is written. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** The result's text, or null when the reply has no result element. */
	public Object getResponse() {
		return response;
	}

	@Override
	public String write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
				.append('<').append(bodyOut.name).append(" xmlns=\"")
				.append(escape(bodyOut.namespace)).append("\">");
		for (String[] property : bodyOut.properties) {
			xml.append('<').append(property[0]).append(dotNet ? ">" : " xmlns=\"\">")
					.append(escape(property[1])).append("</").append(property[0]).append('>');
		}
		return xml.append("</").append(bodyOut.name).append("></soap:Body></soap:Envelope>")
				.toString();
	}

	@Override
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, "UTF-8");
		response = null;
		int bodyDepth = -1;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (bodyDepth < 0 && ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
				bodyDepth = parser.getDepth();
			} else if (bodyDepth >= 0 && parser.getDepth() == bodyDepth + 2) {
				response = parser.nextText();
				return;
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
