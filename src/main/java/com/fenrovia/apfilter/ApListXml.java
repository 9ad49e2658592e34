/*
 * Writes and reads two small XML formats through Android's pull parser and serializer. buildMapXml
 * produces a sails document naming one map, whose id is the map name's javaHash, and optionally
 * points at an AP list file; buildListXml produces a WiFiAPList document of ap elements. parseXml
 * reads that list format back, storing its location on the filter given to the constructor and
 * adding an include rule for each usable ap, so ids written by buildListXml as decimal MAC values
 * come back through Long.parseLong unchanged.
 */
package com.fenrovia.apfilter;

import android.util.Xml;

import com.fenrovia.engine.AccessPoint;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ApListXml {
	/**
	 * Receives the location and include rules that parseXml reads, and parseXml dereferences it,
	 * so it must be non-null before parsing.
	 */
	WifiScanFilter filter = null;

	public ApListXml(WifiScanFilter filter) {
		this.filter = filter;
	}

	//emulate java.lang.String.hashCode. 
	public static int javaHash(String string) {
		// Multiplies the running hash by 31 and adds each character, wrapping on overflow; for
		// example "ab" gives 97*31+98 = 3105, the same as "ab".hashCode().
		int hash = 0;
		for(int i=0; i<string.length(); i++) {
			char c = string.charAt(i);
			
			hash = hash*31+c; //int arithmetic, may overflow to negative
		}
		return hash;
	}
	
	public static String buildMapXml(String name, String listFileName) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
	    
		// Indentation and CRLF line breaks in the output come only from the explicit text calls.
		serializer.setOutput(stringWriter);
	    serializer.startDocument("UTF-8", true);
	    serializer.text("\r\n");
	    serializer.startTag("", "sails");
	    serializer.text("\r\n");
	    serializer.text("\t");
	    serializer.startTag("", "map");
	    serializer.attribute("", "name", name);
	    
	    //a map's id is the same as its Java string's hashCode()
	    serializer.attribute("", "id", Integer.toString(ApListXml.javaHash(name)) );
	    serializer.text("\r\n");
	    serializer.text("\t\t"); 
	    // With a null listFileName the map element has no read child, and its closing tag follows
	    // the two tabs already written.
	    if(listFileName!=null) {
		    serializer.startTag("", "read");
		    	serializer.attribute("", "filepath", listFileName);
		    	serializer.attribute("", "type", "wifiaplist");
		    serializer.endTag("", "read");
		    serializer.text("\r\n");
		    serializer.text("\t");
	    }
	    serializer.endTag("", "map");
	    serializer.text("\r\n");
	    serializer.endTag("", "sails");
	    serializer.text("\r\n");
	    
	    serializer.endDocument();
	    return stringWriter.toString();
	}
	
	public static String buildListXml(List<AccessPoint> source, String mapName)
			throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();

		serializer.setOutput(stringWriter);
		serializer.startDocument("UTF-8", true);
		serializer.text("\r\n");
		serializer.startTag("", "WiFiAPList");
		serializer.attribute("", "location", mapName);

		serializer.text("\r\n");
		for (AccessPoint ap : source) {
			serializer.text("\t");
			serializer.startTag("", "ap");
			// The MAC is written as a decimal long, the form parseXml reads back with
			// Long.parseLong.
			serializer.attribute("", "id", Long.toString(ap.mac));
			serializer.attribute("", "ssid", ap.ssid);
			serializer.endTag("", "ap");
			serializer.text("\r\n");
		}
		serializer.endTag("", "WiFiAPList");
		serializer.text("\r\n");

		serializer.endDocument();
		return stringWriter.toString();
	}

	private void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// Must be called while positioned on a start tag; depth then tracks nesting until the
		// matching end tag, so <x><y/></x> goes 1, 2, 1, 0 and returns on </x>.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	//parses an AP list and adds its APs as include rules to the filter
	public void parseXml(InputStreamReader reader) throws IOException,
	XmlPullParserException {
		XmlPullParser parser=Xml.newPullParser();
		parser.setInput(reader);

		//advance to the root start tag
		parser.nextTag();
		// require throws XmlPullParserException unless the root element is WiFiAPList with no
		// namespace.
		parser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("location")) {
				filter.location = parser.getAttributeValue(i);
			}
		}

		//loop through children
		do {
			// Whitespace text between elements is neither a start nor an end tag, so it falls
			// through; the first end tag reached here is the root's, since each ap and unknown
			// child is consumed up to its own end tag.
			int nextTokenType = parser.next();
			if (nextTokenType == XmlPullParser.END_TAG) {
				break; //hit a close tag
			}
			//start tag
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("ap")) {
					long id = 0; //long for 6 byte AP ids
					String ssid = null;
					//parse attributes
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("id")) {
							// A non-numeric id throws NumberFormatException out of parseXml, and
							// an id of 0 is treated like a missing one.
							id = Long.parseLong(parser.getAttributeValue(i));
						} else if (parser.getAttributeName(i).equals("ssid")) {
							ssid = parser.getAttributeValue(i);
						}
					}

					//only APs with both id and ssid become rules
					if (id != 0 && ssid != null)
						filter.addRule(id, ssid, null, WifiScanFilter.FilterRule.MODE_INCLUDE);

					// nextTag throws if the ap element holds anything but whitespace before its
					// end tag.
					parser.nextTag(); //step into </ap>
				} else {
					// Unknown child elements are consumed whole, nested ones included, so their
					// end tags do not end the loop.
					skipElement(parser);
				}
			}
		} while (true);
	}
}
