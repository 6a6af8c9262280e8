/*
 * Serializes any object to XML text or UTF-8 bytes through Jackson's XmlMapper, writing an XML
 * declaration first. Both methods build the same Woodstox-backed mapper and wrap a
 * JsonProcessingException in InternalServiceException. They differ only in output form, so a
 * setting changed in one should be matched in the other.
 */
package com.weltarix.lambda.common.util;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.ctc.wstx.stax.WstxInputFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import javax.xml.stream.XMLInputFactory;

public class XMLUtil {
	public static String buildXMLString(Object content)  throws InternalServiceException
	{

		// A fresh factory and mapper are made on every call, so nothing is shared between calls or
		// threads.
		XMLInputFactory xmlInputFactory = new WstxInputFactory();
		xmlInputFactory.setProperty("com.ctc.wstx.returnNullForDefaultNamespace", true);

		XmlMapper mapper = new XmlMapper(xmlInputFactory);
		mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
		String xml;
		try {
			xml = mapper.writeValueAsString(content);
		} catch (JsonProcessingException e) {
			throw new InternalServiceException(e);
		}

		return xml;
	}
	
	public static byte[] buildXMLBytes(Object content)  throws InternalServiceException
	{

		XMLInputFactory xmlInputFactory = new WstxInputFactory();
		xmlInputFactory.setProperty("com.ctc.wstx.returnNullForDefaultNamespace", true);

		XmlMapper mapper = new XmlMapper(xmlInputFactory);
		mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
		byte[] xml;
		try {
			xml = mapper.writeValueAsBytes(content);
		} catch (JsonProcessingException e) {
			throw new InternalServiceException(e);
		}

		return xml;
	}

}
