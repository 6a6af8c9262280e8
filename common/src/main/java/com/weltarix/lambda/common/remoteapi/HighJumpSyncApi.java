package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.ctc.wstx.stax.WstxInputFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HighJumpSyncApi extends SyncApi {

    private static final Logger logger = LogManager.getLogger(HighJumpSyncApi.class);

    /**
     * Always a POST with no query or path parameters, and the header map is built here, so a
     * caller has no way to add headers.
     */
    public HighJumpSyncApi( String uriStr, Object xmlBody) throws InternalServiceException {
        super("POST", uriStr, null, null,null,null);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Content-Type", "application/xml");
        String bodyStr = buildXMLString(xmlBody);
        setBody(bodyStr);
        setHeaders(headers);
    }

    /**
     * A null map is replaced. Otherwise the caller's own map is written into, overwriting any
     * Accept or Content-Type it held under those exact keys.
     */
    public HighJumpSyncApi(String method, String uriStr, Map<String, String> headers , Object xmlBody) throws InternalServiceException {
        super(method, uriStr, headers, null,null,null);
        if(headers == null) {
            headers = new HashMap<>();
        }
        // These headers are always required
        headers.put("Accept", "*/*");
        headers.put("Content-Type", "application/xml");
        String bodyStr = buildXMLString(xmlBody);
        setBody(bodyStr);
        setHeaders(headers);
    }



    /**
     * Creates a new input factory and mapper on every call and wraps serialization failures in
     * InternalServiceException.
     */
    private  String buildXMLString(Object content) throws InternalServiceException {
        XMLInputFactory xmlInputFactory = new WstxInputFactory();
        xmlInputFactory.setProperty("com.ctc.wstx.returnNullForDefaultNamespace", true);

        logger.debug("Before KB: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024.0));
        XmlMapper mapper = new XmlMapper(xmlInputFactory) ;
        mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
        try {
            String xml = mapper.writeValueAsString(content);
            return xml;
        } catch (JsonProcessingException e) {
            throw new InternalServiceException(e);
        }
    }
}
