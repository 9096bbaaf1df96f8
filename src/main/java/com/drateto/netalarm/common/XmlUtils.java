/*
 * Wraps the JDK's DOM parser and transformer factories so that callers can parse a stream into a
 * Document, create an empty Document, or write one out to a file. Each call creates a fresh
 * factory, so the methods share no state and can be called in any order.
 */
package com.drateto.netalarm.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtils {
	
	//--- читаем DOM дерево из потока
	
	public static Document parseXmlDocument (InputStream is)
		throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance ().newDocumentBuilder ().parse (is);
	}
	
	//--- новый пустой документ
	
	public static Document newXmlDocument () {
		try {
			return DocumentBuilderFactory.newInstance ().newDocumentBuilder ().newDocument ();
		} catch (ParserConfigurationException e) {
			// Rethrows the checked configuration error as an unchecked one, so callers of this
			// method need no throws clause.
			throw new RuntimeException (e);
		}
	}
	
	//--- пишем DOM дерево в файл
	
	public static void sendXml (Document doc, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream (file);
		try {
			// A transformer created with no stylesheet copies the tree as it is, so the DOM is
			// written out as plain XML.
			TransformerFactory.newInstance ().newTransformer ()
				.transform (new DOMSource (doc), new StreamResult (fos));
		} catch (TransformerException e) {
			// Transformer failures are turned into IOException, so this method declares only one
			// kind of failure.
			throw new IOException (e);
		} finally {
			// The stream is closed on every path. Because the FileOutputStream constructor has
			// already truncated the file, a failed transform leaves it empty or holding partial
			// output.
			fos.close ();
		}
	}
}
