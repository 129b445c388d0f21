/*
 * Renders the XML built by the servlet to the response stream through the stylesheet file named by
 * the caller. The stylesheet is read from disk and compiled again on every call.
 */
package edu.jallanex.ooc.ui;

import java.io.StringReader;
import java.net.URL;

import javax.servlet.ServletOutputStream;

public class XSLTransformer extends UIServlet {
	/**
	 * Any parsing, file or transform error is printed and rethrown as RuntimeException. The
	 * stylesheet stream is closed in the finally block even when that happens.
	 */
	protected static void transform(String xmlData, String xslFileName, ServletOutputStream out ) {
		java.io.InputStream inStream = null;
		try {
			StringReader xmlStream = new StringReader(xmlData);
			javax.xml.transform.Source xmlSource = new javax.xml.transform.stream.StreamSource(xmlStream);
			URL url = new URL("file:" + xslFileName);
			inStream = url.openStream();
			javax.xml.transform.Source xslSource = new javax.xml.transform.stream.StreamSource(inStream);
		
			javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
			javax.xml.transform.Transformer transformer =
					tf.newTransformer(xslSource);
			transformer.transform(xmlSource,
					new javax.xml.transform.stream.StreamResult(out));	
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (inStream != null)
					inStream.close();
			}
			catch (java.io.IOException e) {}
		}
	}

}
