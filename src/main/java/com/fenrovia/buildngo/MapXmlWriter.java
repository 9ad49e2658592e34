/*
 * Serializes the current floor of an IndoorLocator into several XML text formats and writes its
 * fingerprint lists to files. Each to...Xml method builds a fresh XmlSerializer over a
 * StringWriter and emits a standalone UTF-8 document. Literal CRLF and tab text nodes lay out the
 * lines, and the method returns the string. The floor descriptor lists the paths of whichever
 * other documents the caller supplies. The two export methods clear matching files from a
 * directory and then write one fingerprint document per stored list of their kind. Every method
 * reads project.currentFloor, so that floor must be set before any call.
 */
package com.fenrovia.buildngo;

import android.util.Xml;

import com.fenrovia.engine.IndoorLocator;
import com.fenrovia.engine.AccessPoint;
import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.Fingerprint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class MapXmlWriter 
{
	static final String          key             = new String( "YOUR_KEY_HERE" );
	/**
	 * Source of every value written; set once by the constructor.
	 */
	IndoorLocator project=null;

	MapXmlWriter( IndoorLocator project )
	{
		this.project = project; 
	}
	

	// same polynomial hash as String.hashCode()
	public static int hashString( String s )
	{
		int h = 0;
		for ( int i = 0; i < s.length(); i++ )
		{
			// The int wraps on overflow, so long names still give a value. For "ab" the loop
			// yields 31*97 + 98 = 3105. toFloorXml uses this to derive a numeric floor id from the
			// directory name.
			h = 31 * h + s.charAt( i );
		}
		return h;
	}	
	
	/**
	 * Writes one ap element per Wi-Fi access point of the current floor, in list order, inside a
	 * WiFiAPList root whose location is the floor directory name. An empty list yields only the
	 * root.
	 */
	public String toApListXml() throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		serializer.setOutput( writer );
		
		serializer.startDocument( "UTF-8", true );
		serializer.text("\r\n");
		serializer.startTag( "", "WiFiAPList" );
		serializer.attribute( "", "location", project.currentFloor.dirName );
		serializer.text("\r\n");
		
		if( project != null )
		{
			for( AccessPoint ap : project.currentFloor.wifiAps )
			{
				serializer.text("\t");
				serializer.startTag( "", "ap" );
				// The MAC is written as its decimal number, not in colon-separated form.
				serializer.attribute( "", "id", Long.toString(ap.mac) );
				serializer.attribute( "", "ssid", ap.ssid );
				// Math.round rounds the strongest level to the nearest whole number, with halves
				// going up: -54.5 becomes -54 and -54.6 becomes -55.
				serializer.attribute( "", "maxholdpwd", Long.toString( Math.round(ap.maxLevel)) );
				serializer.endTag( "", "ap" );
				serializer.text("\r\n");					
			}
		}
		
		
		serializer.endTag( "", "WiFiAPList" );
		serializer.text("\r\n");
		serializer.endDocument();

		return writer.toString();
	}
	
	
	
	/**
	 * Builds the floor descriptor. A floor element carries name, category, index and a hashed id,
	 * then one read element per non-null path argument, then six parameter elements copied from
	 * the floor's map settings. The read elements come in fixed order: vector, image, Wi-Fi AP
	 * list, BT AP list, Wi-Fi fingerprints, BT fingerprints. A null path simply omits its read
	 * element, and paths are written as given without checking that the files exist.
	 */
	public String toFloorXml( String vectorFn, String bgdFn, String wifiApListFn, String btApListFn, String fingerprintFn, String btFingerprintFn ) throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		serializer.setOutput( writer );
		
		serializer.startDocument( "UTF-8", true );
		serializer.text("\r\n");
		serializer.startTag( "", "sailsfloor" );
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag( "", "floor" );
		serializer.attribute( "", "name", project.currentFloor.dirName );
		serializer.attribute( "", "desc", project.currentFloor.category );
		serializer.attribute( "", "number", Integer.toString( project.currentFloor.index ) );
		serializer.attribute( "", "id",Integer.toString( MapXmlWriter.hashString( project.currentFloor.dirName )) );
		
		serializer.text("\r\n");
		// Each read block ends by writing the indent for the next line, so whatever follows, a
		// read or the first parameter, starts already indented.
		serializer.text("\t\t");	
		
		if( vectorFn != null )
		{
			serializer.startTag( "", "read" );
			serializer.attribute( "", "filepath", vectorFn );
			serializer.attribute( "", "type", "vectormap" );
			serializer.endTag( "", "read" );
			serializer.text("\r\n");
			serializer.text("\t\t");	
		}
		
		if( bgdFn != null )
		{	
			serializer.startTag( "", "read" );
			serializer.attribute( "", "filepath", bgdFn );
			serializer.attribute( "", "type", "jpgmap" );
			serializer.endTag( "", "read" );
			serializer.text("\r\n");
			serializer.text("\t\t");	
		}
		  
		if( wifiApListFn != null )
		{	
			serializer.startTag( "", "read" );
			serializer.attribute( "", "filepath", wifiApListFn );
			serializer.attribute( "", "type", "wifiaplist" );
			serializer.endTag( "", "read" );
			serializer.text("\r\n");
			serializer.text("\t\t");	
		}
		
		if( btApListFn != null )
		{	
			serializer.startTag( "", "read" );
			serializer.attribute( "", "filepath", btApListFn );
			serializer.attribute( "", "type", "btaplist" );
			serializer.endTag( "", "read" );
			serializer.text("\r\n");
			serializer.text("\t\t");	
		}		
		
		
		if( fingerprintFn != null )
		{	
			serializer.startTag( "", "read" );
			serializer.attribute( "", "filepath", fingerprintFn );
			serializer.attribute( "", "type", "fingerprintlist" );
			serializer.endTag( "", "read" );
			serializer.text("\r\n");
			serializer.text("\t\t");	
		}
		
		if( btFingerprintFn != null )
		{	
			serializer.startTag( "", "read" );
			serializer.attribute( "", "filepath", btFingerprintFn );
			serializer.attribute( "", "type", "btfingerprintlist" );
			serializer.endTag( "", "read" );
			serializer.text("\r\n");
			serializer.text("\t\t");	
		}		
		
		// The first parameter writes no leading tab because the previous block, or the indent
		// above, already did; the later parameters write their own.
		serializer.startTag( "", "parameter" );
		serializer.attribute( "", "map_orientation", Double.toString( project.currentFloor.mapOrientation ) );
		serializer.endTag( "", "parameter" );
		serializer.text("\r\n");
		
		serializer.text("\t\t");
		serializer.startTag( "", "parameter" );
		serializer.attribute( "", "map_scale", Double.toString( project.currentFloor.mapScale ) );
		serializer.endTag( "", "parameter" );
		serializer.text("\r\n");
		
		serializer.text("\t\t");
		serializer.startTag( "", "parameter" );
		serializer.attribute( "", "map_level", Integer.toString( project.currentFloor.mapLevel ) );
		serializer.endTag( "", "parameter" );
		serializer.text("\r\n");
		
		serializer.text("\t\t");
		serializer.startTag( "", "parameter" );
		serializer.attribute( "", "map_center_lon", Double.toString( project.currentFloor.mapCenterLon ) );
		serializer.endTag( "", "parameter" );
		serializer.text("\r\n");		
		
		serializer.text("\t\t");
		serializer.startTag( "", "parameter" );
		serializer.attribute( "", "map_center_lat", Double.toString( project.currentFloor.mapCenterLat ) );
		serializer.endTag( "", "parameter" );
		serializer.text("\r\n");		
		
		serializer.text("\t\t");
		serializer.startTag( "", "parameter" );
		serializer.attribute( "", "map_rotation", Double.toString( project.currentFloor.mapRotation ) );
		serializer.endTag( "", "parameter" );
		serializer.text("\r\n");	
		
		
		serializer.text("\t");
		serializer.endTag( "", "floor" );
		serializer.text("\r\n");		
		serializer.endTag( "", "sailsfloor" );
		serializer.text("\r\n");
		serializer.endDocument();
		

		return writer.toString();
	}
	
	
	/**
	 * Emits a way element whose points attribute is the number of fingerprints. Inside it, each
	 * fingerprint becomes one WIFI node with x as lon, y as lat, the MAGC and MAGD values and the
	 * MAGB flag, followed by one ap child per access point. name only fills the location
	 * attribute. An empty list gives a way with points 0 and no nodes.
	 */
	public String toFingerprintXml( String name, List<Fingerprint> fingerprints )  throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		serializer.setOutput( writer );
		
		serializer.startDocument( "UTF-8", true );
		serializer.text("\r\n");	
		serializer.startTag( "", "RSSFingerPrintList" );
		serializer.attribute( "", "location", name );
		serializer.text("\r\n\t");
		serializer.startTag( "", "way" );
		serializer.attribute( "", "points", Integer.toString(  fingerprints.size() ) );
		serializer.text("\r\n\t");
		
		for( Fingerprint p : fingerprints )
		{
			serializer.text("\t");
			serializer.startTag( "", "node" );
			serializer.attribute( "", "type", "WIFI" );
			serializer.attribute( "", "lon", Double.toString( p.x ) );
			serializer.attribute( "", "lat", Double.toString( p.y ) );
			
			serializer.attribute( "", "MAGC", Double.toString( p.magc ) );
			serializer.attribute( "", "MAGD", Double.toString( p.magd ) );
			if( p.magb == true )
			{
				serializer.attribute( "", "MAGB", "true" );
			} else
			{
				serializer.attribute( "", "MAGB", "false" );
			}
			

			serializer.text("\r\n\t\t");
						
			int index = 0;
			for( AccessPoint ap : p.accessPoints )
			{
				serializer.text("\t");		
				serializer.startTag( "", "ap" );
				serializer.attribute( "", "id", Long.toString( ap.mac ));
				serializer.attribute( "", "ssid", ap.ssid);
				// apStrengths is read by the same index as accessPoints, so it must have at least
				// as many entries or get throws.
				double avgPow = p.apStrengths.get( index );
				// The int cast truncates toward zero, keeping two decimals without rounding:
				// -67.456 becomes -6745.6, then -6745, then -67.45.
				avgPow = ( ( int ) ( avgPow * 100 ) ) / 100.0;
				serializer.attribute( "", "avgPow", Double.toString(  avgPow ));
				serializer.endTag( "", "ap" );
				serializer.text("\r\n\t\t");			
				index++;
			}
			
			serializer.endTag( "", "node" );  // ends this node
			serializer.text("\r\n\t");
			
		}
		
		serializer.endTag( "", "way" );  // ends this track
		serializer.text("\r\n");
		serializer.endTag( "", "RSSFingerPrintList" );
		serializer.endDocument();

		return writer.toString();
	}

	/**
	 * Deletes every entry in destinationDir whose name contains both prefix and "xml", then writes
	 * each Wi-Fi fingerprint list as prefix0.xml, prefix1.xml and so on. Numbering counts only
	 * kind-0 lists, so kinds [0, 1, 0] give prefix0.xml and prefix1.xml. exportBtFingerprints
	 * deletes by the same rule, so the two exports need prefixes that do not contain each other.
	 * Otherwise the later call removes the earlier one's files.
	 */
	public void exportWifiFingerprints( File destinationDir, String prefix ) throws IOException 
	{
		
		File dir = destinationDir;
		File[] xmlFiles = dir.listFiles();
		// erase existing fingerprint lists
		for( File file : xmlFiles )	
		{	
			if( file.getName().contains( prefix ) && file.getName().contains( "xml" ))
			{
				file.delete();
			}
		}	
		
		if( project != null )
		{
			int i = 0;
			// The kind is taken from the first fingerprint only, so each list must be non-empty
			// (get(0) throws otherwise) and is treated as holding one kind.
			for( List<Fingerprint> list : project.currentFloor.fingerprints )
			{
				// type 0: WiFi fingerprints
				if( list.get( 0 ).kind == 0 )
				{
					File xmlNoteWifiFingerprintFile = new File( destinationDir, prefix + Integer.toString( i ) + ".xml" );
					// The stream opens in append mode, but the deletion pass has already removed
					// any file with this name, so each file normally starts empty.
					try (FileOutputStream fos = new FileOutputStream( xmlNoteWifiFingerprintFile, true )) {
						fos.write( this.toFingerprintXml(  project.currentFloor.dirName, list ).getBytes() );
					}
					i++;
				}
			}
		}
              

	}
	
	/**
	 * Mirrors toApListXml for the floor's beacons under a BTAPList root. Here maxholdpwd is the
	 * beacon's rssi written with Double.toString, so it keeps a decimal part such as -71.0 instead
	 * of being rounded to a whole number.
	 */
	public String toBtApListXml() throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		serializer.setOutput( writer );
		
		serializer.startDocument( "UTF-8", true );
		serializer.text("\r\n");
		serializer.startTag( "", "BTAPList" );
		serializer.attribute( "", "location", project.currentFloor.dirName );
		serializer.text("\r\n");
		
		if( project != null )
		{
			for( Beacon ap : project.currentFloor.btAps )
			{
				serializer.text("\t");
				serializer.startTag( "", "ap" );
				serializer.attribute( "", "id", Long.toString( ap.id ) );
				serializer.attribute( "", "ssid", ap.ssid );
				serializer.attribute( "", "maxholdpwd", Double.toString( ap.rssi ) );
				serializer.endTag( "", "ap" );
				serializer.text("\r\n");					
			}
		}
		
		
		serializer.endTag( "", "BTAPList" );
		serializer.text("\r\n");
		serializer.endDocument();

		return writer.toString();
	}
	
	
	
	/**
	 * Same layout as toFingerprintXml, with node type BTLE and beacons as ap children. Signal
	 * values are written unrounded, and at most 25 beacons per node are written. points still
	 * counts nodes, not beacons.
	 */
	public String toBtFingerprintXml( String name, List<Fingerprint> fingerprints )  throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		serializer.setOutput( writer );
		
		serializer.startDocument( "UTF-8", true );
		serializer.text("\r\n");	
		serializer.startTag( "", "RSSFingerPrintList" );
		serializer.attribute( "", "location", name );
		serializer.text("\r\n\t");
		serializer.startTag( "", "way" );
		serializer.attribute( "", "points", Integer.toString(  fingerprints.size() ) );
		serializer.text("\r\n\t");
		
		for( Fingerprint p : fingerprints )
		{
			serializer.text("\t");
			serializer.startTag( "", "node" );
			serializer.attribute( "", "type", "BTLE" );
			serializer.attribute( "", "lon", Double.toString( p.x ) );
			serializer.attribute( "", "lat", Double.toString( p.y ) );
			

			
			serializer.attribute( "", "MAGC", Double.toString( p.magc ) );
			serializer.attribute( "", "MAGD", Double.toString( p.magd ) );
			if( p.magb == true )
			{
				serializer.attribute( "", "MAGB", "true" );
			} else
			{
				serializer.attribute( "", "MAGB", "false" );
			}
		
			
			serializer.text("\r\n\t\t");
						
			int index = 0;
			for( Beacon ap : p.beacons )
			{
				serializer.text("\t");		
				serializer.startTag( "", "ap" );
				serializer.attribute( "", "id", Long.toString( ap.id ));
				serializer.attribute( "", "ssid", ap.ssid);
				// beaconStrengths is indexed in step with beacons and must cover every beacon
				// written.
				double avgPow = p.beaconStrengths.get( index );
				serializer.attribute( "", "avgPow", Double.toString(  avgPow ));
				serializer.endTag( "", "ap" );
				serializer.text("\r\n\t\t");
				index++;			
				// write at most 25 beacons per node
				if( index == 25 )
					break;
			}
			
			serializer.endTag( "", "node" );  // ends this node
			serializer.text("\r\n\t");
			
		}
		
		serializer.endTag( "", "way" );  // ends this track
		serializer.text("\r\n");
		serializer.endTag( "", "RSSFingerPrintList" );
		serializer.endDocument();

		return writer.toString();
	}

	/**
	 * Same steps as exportWifiFingerprints, but for kind-1 lists, with its own numbering from 0
	 * and using toBtFingerprintXml.
	 */
	public void exportBtFingerprints( File destinationDir, String prefix ) throws IOException 
	{
		
		File dir = destinationDir;
		File[] xmlFiles = dir.listFiles();
		// erase existing fingerprint lists
		for( File file : xmlFiles )	
		{	
			if( file.getName().contains( prefix ) && file.getName().contains( "xml" ))
			{
				file.delete();
			}
		}	
		
		if( project != null )
		{
			int i = 0;
			// As in the Wi-Fi export, the first fingerprint decides the list's kind, so every list
			// must be non-empty.
			for( List<Fingerprint> list : project.currentFloor.fingerprints )
			{
				// type 1: Bluetooth fingerprints
				if( list.get( 0 ).kind == 1 )
				{
					File xmlNoteWifiFingerprintFile = new File( destinationDir, prefix + Integer.toString( i ) + ".xml" );
					try (FileOutputStream fos = new FileOutputStream( xmlNoteWifiFingerprintFile, true )) {
						fos.write( this.toBtFingerprintXml(  project.currentFloor.dirName, list ).getBytes() );
					}
					i++;
				}
			}
		}
              

	}	
}
