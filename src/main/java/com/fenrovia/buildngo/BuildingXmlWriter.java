package com.fenrovia.buildngo;

import android.util.Xml;

import com.fenrovia.engine.AccessPoint;
import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.FloorMap;
import com.fenrovia.engine.IndoorLocator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/** This class builds XML Strings of the building map, floor lists, and access point lists.
 *
 *  The building map once completely "built" looks like this:
 * 	<sailsbuilding>
 * 	   <building name="..." id="...">
 * 		  <read filepath="..." type="floorlist" />
 * 		  <read filepath="..." type="wifiBuildingaplist" />
 * 	   </building>
 * 	</sailsbuilding>
 **/

public class BuildingXmlWriter {

	// Member to the indoor locator that we will represent in XML
	IndoorLocator building = null;
	
	BuildingXmlWriter( IndoorLocator _building)
	{
		building = _building;
	}
	// Create an id from a string
	public static int stringId(String str)
	{
		// Same hash as String.hashCode()
		int h = 0;
		for (int i = 0; i < str.length(); i++)
		{
	  		h = (h*31) + (int)str.charAt(i);
		}
		return h;
	}

	/**
	 * Build a floor list xml report
	 * @param floorListFilename The floor list filename - used for reference only
	 * @return XML String
	 * @throws IOException
	 */
	public String buildFloorListXml(String floorListFilename) throws IOException
	{
	   XmlSerializer serializer = Xml.newSerializer();
	   StringWriter writer = new StringWriter();
	   serializer.setOutput(writer);
	   serializer.startDocument("UTF-8", true);
	   serializer.text("\r\n");
	   
	   serializer.startTag("","FloorList");
	   serializer.attribute("", "location", floorListFilename);
	   serializer.text("\r\n");
	   if (this.building != null)
	   {
		   for (FloorMap floor : building.activeDataset.floors)
		   {
			   serializer.text("\t");
			   serializer.startTag("","floor");
			   serializer.attribute("", "name", floor.dirName);
			   serializer.attribute("", "desc", floor.category);
			   serializer.attribute("", "number", Integer.toString(floor.index));
			   // Create an id from the floor name
			   int h = stringId(floor.dirName); 
			   serializer.attribute("", "id", Integer.toString(h));

			   serializer.endTag("","floor");
			   serializer.text("\r\n");
		   }
	   }
	   serializer.endTag("","FloorList");
	   serializer.text("\r\n");
	   serializer.endDocument();
	   return writer.toString();
	}
	
	/**
	 * Build a building xml file
	 * @param locationFilename The filename of the file - not written to the output
	 * @param buildingName The human readable name of the building
	 * @param floorListFilename The location of the floor list file (or null to omit it)
	 * @param apListFilename The location of the ap list file (or null to omit it)
	 * @return XML String
	 * @throws IOException
	 */
	public String buildBuildingXml(String locationFilename, String buildingName, String floorListFilename, String apListFilename) throws IOException
	{
	   XmlSerializer serializer = Xml.newSerializer();
	   StringWriter writer = new StringWriter();
	   serializer.setOutput(writer);
	   serializer.startDocument("UTF-8", true);
	   serializer.text("\r\n");
	   
	   serializer.startTag("","sailsbuilding");
	   serializer.text("\r\n");
	   serializer.text("\t");
	   
	   serializer.startTag("","building");
	   serializer.attribute("", "name", buildingName); // Use the name attribute
	   // Create an id from the building name
	   int h = stringId(buildingName); 
	   serializer.attribute("", "id", Integer.toString(h));
	   serializer.text("\r\n");
	   serializer.text("\t\t");

	   if (floorListFilename != null)
	   {
		   serializer.startTag("", "read");
		   serializer.attribute("", "filepath", floorListFilename);
		   serializer.attribute("", "type", "floorlist");
		   serializer.endTag("", "read");
		   serializer.text("\r\n");
		   serializer.text("\t\t");
	   }
	   if (apListFilename != null)
	   {
		   serializer.startTag("", "read");
		   serializer.attribute("", "filepath", apListFilename);
		   serializer.attribute("", "type", "wifiBuildingaplist");
		   serializer.endTag("", "read");
		   serializer.text("\r\n");
		   serializer.text("\t");
	   }
	   serializer.endTag("","building");
	   serializer.text("\r\n");
	   serializer.endTag("","sailsbuilding");
	   serializer.text("\r\n");
	   serializer.endDocument();
	   return writer.toString();
	}

	/**
	 * Build an OSM (Open Street Map) format xml map for the beacons
	 * @param locationFilename Filename of the XML file - not written to the output
	 * @param beacons The list of beacons to output
	 * @return XML String
	 * @throws IOException
	 */
	public String buildOsmXml(String locationFilename, List<Beacon> beacons) throws IOException
	{
	   XmlSerializer serializer = Xml.newSerializer();
	   StringWriter writer = new StringWriter();
	   serializer.setOutput(writer);
	   serializer.startDocument("UTF-8", true);
	   serializer.text("\r\n");
	   
	   serializer.startTag("","osm");
	   serializer.attribute("", "version", "0.6");
	   serializer.attribute("", "upload", "true");
	   serializer.attribute("", "generator", "JOSM");
	   serializer.text("\r\n");
	   
	   int next_id = 1;
	   for (Beacon beacon : beacons)
	   {
		   serializer.text("\t");
		   serializer.startTag("","node");
		   serializer.attribute("", "id", Integer.toString(-next_id++));
		   serializer.attribute("", "action", "modify"); 
		   serializer.attribute("", "visible", "true");
		   serializer.attribute("", "lat", Double.toString(beacon.latitude));
		   serializer.attribute("", "lon", Double.toString(beacon.longitude));
		   serializer.text("\r\n");
		   serializer.text("\t\t");
		   
		   // Beacon Type
		   serializer.startTag("", "tag");
		   serializer.attribute("", "k", "BEACON_TYPE"); 
		   serializer.attribute("", "v", Integer.toString(beacon.type));
		   serializer.endTag("", "tag");
		   serializer.text("\r\n");
		   serializer.text("\t\t");
		   
		   // Store Link
		   if (beacon.storeLink != null)
		   {
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "STORE_LINK"); 
			   serializer.attribute("", "v", beacon.storeLink);
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
		   }
		   
		   // Push message
		   if (beacon.pushLink != null)
		   {
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "PUSH_LINK"); 
			   serializer.attribute("", "v", beacon.pushLink);
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
		   }

		   if (beacon.pushName != null)
		   {
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "PUSH_NAME"); 
			   serializer.attribute("", "v", beacon.pushName);
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
		   }
		   
		   // MAC address (for Wi-Fi and Mixed Wi-Fi/iBeacon)
		   if ((beacon.type == 1) || 
				   (beacon.type == 3))
		   {
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "MAC_WIFI"); 
			   serializer.attribute("", "v", beacon.macWifi);
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
		   
			   // Write the wifi ID
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "ID_WIFI"); 
			   serializer.attribute("", "v", Long.toString(beacon.idWifi));
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
	
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "WIFI_SSID"); 
			   serializer.attribute("", "v", beacon.ssidWifi);
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
	
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "POW_WIFI"); 
			   serializer.attribute("", "v", Integer.toString(beacon.powWifi));
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
		   }
		   
		   // MAC address (for BTLE and Mixed Wi-Fi/iBeacon)
		   if ((beacon.type == 2) || 
				   (beacon.type == 3))
		   {
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "MAC_BTLE"); 
			   serializer.attribute("", "v", beacon.macBtle);
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
		   
			   // Write the BTLE ID
			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "ID_BTLE"); 
			   serializer.attribute("", "v", Long.toString(beacon.id));
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");
	
			   // Name
			   if (beacon.nameBtle != null)
			   {
				   serializer.startTag("", "tag");
				   serializer.attribute("", "k", "NAME_BTLE"); 
				   serializer.attribute("", "v", beacon.nameBtle);
				   serializer.endTag("", "tag");
				   serializer.text("\r\n");
				   serializer.text("\t\t");
			   }

			   serializer.startTag("", "tag");
			   serializer.attribute("", "k", "POW_BTLE"); 
			   serializer.attribute("", "v", Integer.toString((int)beacon.powBtle));
			   serializer.endTag("", "tag");
			   serializer.text("\r\n");
			   serializer.text("\t\t");

			   // iBeacon properties
			   if (beacon.identity != null)
			   {
				   serializer.startTag("", "tag");
				   serializer.attribute("", "k", "IBEACON_PREFIX"); 
				   serializer.attribute("", "v", beacon.identity.prefix );
				   serializer.endTag("", "tag");
				   serializer.text("\r\n");
				   serializer.text("\t\t");

				   serializer.startTag("", "tag");
				   serializer.attribute("", "k", "IBEACON_UUID"); 
				   serializer.attribute("", "v", beacon.identity.uuid );
				   serializer.endTag("", "tag");
				   serializer.text("\r\n");
				   serializer.text("\t\t");

				   serializer.startTag("", "tag");
				   serializer.attribute("", "k", "IBEACON_MAJOR"); 
				   serializer.attribute("", "v", beacon.identity.major );
				   serializer.endTag("", "tag");
				   serializer.text("\r\n");
				   serializer.text("\t\t");

				   serializer.startTag("", "tag");
				   serializer.attribute("", "k", "IBEACON_MINOR"); 
				   serializer.attribute("", "v", beacon.identity.minor );
				   serializer.endTag("", "tag");
				   serializer.text("\r\n");
				   serializer.text("\t\t");

				   serializer.startTag("", "tag");
				   serializer.attribute("", "k", "IBEACON_1MTXPOWER"); 
				   serializer.attribute("", "v", Integer.toString(beacon.identity.txPower) );
				   serializer.endTag("", "tag");
				   serializer.text("\r\n");
				   serializer.text("\t\t");
			   }

		   }

		   // Write the floor
		   serializer.startTag("", "tag");
		   serializer.attribute("", "k", "FLOOR"); 
		   serializer.attribute("", "v", Integer.toString(beacon.floor.index));
		   serializer.endTag("", "tag");
		   serializer.text("\r\n\t");
		   
		   serializer.endTag("","node");
		   serializer.text("\r\n");
	   }

	   serializer.endTag("","osm");
	   serializer.endDocument();
	   return writer.toString();
	}
	
	/**
	 * Write the Wi-Fi Access Point List XML string
	 * @param locationFilename The location of the file (saved in the file as a reference)
	 * @return String containing the access point XML
	 * @throws IOException
	 */
	public String buildWifiApListXml(String locationFilename) throws IOException
	{
	   XmlSerializer serializer = Xml.newSerializer();
	   StringWriter writer = new StringWriter();
	   serializer.setOutput(writer);
	   serializer.startDocument("UTF-8", true);
	   serializer.text("\r\n");

	   serializer.startTag("","WiFiBuildingAPList");
	   serializer.attribute("", "location", locationFilename);
	   serializer.text("\r\n");
	   if (this.building != null)
	   {
	   	   for (AccessPoint ap : this.building.activeDataset.landmarks)
	   	   {
			   serializer.text("\t");
			   serializer.startTag("","ap");
			   serializer.attribute("", "id", Long.toString(ap.mac));
			   serializer.attribute("", "ssid", ap.ssid);
			   serializer.attribute("", "maxholdpwd", Long.toString(Math.round(ap.maxLevel)));
			   serializer.endTag("","ap");
			   serializer.text("\r\n");
	   	   }
	   }
	   serializer.endTag("","WiFiBuildingAPList");
	   serializer.text("\r\n");
	   serializer.endDocument();
	   return writer.toString();
	}

	/**
	 * Write the BTLE Access Point List XML string
	 * @param locationFilename The location of the file (saved in the file as a reference)
	 * @return String containing the access point XML
	 * @throws IOException
	 */
	public String buildBtleApListXml(String locationFilename) throws IOException
	{
	   XmlSerializer serializer = Xml.newSerializer();
	   StringWriter writer = new StringWriter();
	   serializer.setOutput(writer);
	   serializer.startDocument("UTF-8", true);
	   serializer.text("\r\n");

	   serializer.startTag("","BTLEBuildingAPList");
	   serializer.attribute("", "location", locationFilename);
	   serializer.text("\r\n");
	   if (this.building != null)
	   {
	   	   for (Beacon beacon : this.building.activeDataset.beacons)
	   	   {
			   serializer.text("\t");
			   serializer.startTag("","ap");
			   serializer.attribute("", "id", Long.toString(beacon.id));
			   serializer.attribute("", "ssid", beacon.macBtle);
			   serializer.attribute("", "maxholdpwd", Long.toString(Math.round(beacon.rssi)));
			   serializer.endTag("","ap");
			   serializer.text("\r\n");
	   	   }
	   }
	   serializer.endTag("","BTLEBuildingAPList");
	   serializer.text("\r\n");
	   serializer.endDocument();
	   return writer.toString();
	}
}
