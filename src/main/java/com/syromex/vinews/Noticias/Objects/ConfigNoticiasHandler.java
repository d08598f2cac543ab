/*
 * A SAX handler that collects each element's text and, at the close of configVersion, newsVersion
 * or lastUpdate, writes that text into the matching static field of MainActivityNoticias. Element
 * names are matched by local name, ignoring case. Other elements are parsed but their text is
 * discarded.
 */
package com.syromex.vinews.Noticias.Objects;

import com.syromex.vinews.Noticias.MainActivityNoticias;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigNoticiasHandler extends DefaultHandler {	
   
	//===========================================================
	// Fields
	//===========================================================
	private StringBuffer stringVal;
	
   	//===========================================================
    // Methods
    //===========================================================
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
   		//Inicializa a String Buffer
   		stringVal = new StringBuffer();
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
    	throws SAXException {  
    	
    	if (localName.equalsIgnoreCase("configVersion")) {
    		// Adapter_Noticias compares this value with the bundled config_version string to
    		// decide whether to restyle regular image cells.
    		MainActivityNoticias.configVersion = stringVal.toString();
    	} else if (localName.equalsIgnoreCase("newsVersion")) {
    		MainActivityNoticias.newsVersion = stringVal.toString();
    	} else if (localName.equalsIgnoreCase("lastUpdate")) {
    		MainActivityNoticias.lastUpdate = stringVal.toString();
    	}
    	
    	stringVal = new StringBuffer();
    }

    @Override
    public void characters(char[] ch, int start, int length) 
    	throws SAXException {

    	// SAX may deliver one element's text in several chunks, so they are appended rather than
    	// assigned.
    	stringVal.append(ch, start, length);
    }

}
