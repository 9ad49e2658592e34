/*
 * Records position samples against a fixed origin and renders them as one CSV line. Each addSample
 * call appends to three parallel lists: the point, the wall-clock time as HH:mm:ss, and the
 * locator's scaled distance from the point to the origin. It then recomputes the mean of all
 * samples and stores that mean's distance to the origin in totalDistance. toCsvLine reads average,
 * so at least one sample must be added before calling it.
 */
package com.fenrovia.buildngo;

import com.fenrovia.engine.IndoorLocator;
import com.fenrovia.engine.core.model.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class PositionTrack 
{
	/**
	 * samples, distances and times grow together and share indices.
	 */
	List<GeoPoint> samples = new ArrayList<GeoPoint>();
	List<Double> distances = new ArrayList<Double>();
	List<String> times = new ArrayList<String>();
	
	/**
	 * Holds the distance from the mean sample to the origin, not a summed path length; it stays
	 * 0.0 until the first sample.
	 */
	Double totalDistance = 0.0d;
	GeoPoint average;
	
	GeoPoint origin;
	
	IndoorLocator map;
	
	PositionTrack( IndoorLocator map, GeoPoint location )
	{
		this.origin = location;
		this.map = map;
	}
	
	/**
	 * Writes origin lon, origin lat, totalDistance, mean lon and mean lat, then time, distance,
	 * lon and lat for each sample in order. Fields are comma-separated and the line ends with
	 * CRLF. With two samples the line has 5 + 8 = 13 fields.
	 */
	public StringBuilder toCsvLine()
	{
		StringBuilder b = new StringBuilder();
		b.append( Double.toString( origin.longitude ));
		b.append( "," );
		b.append( Double.toString( origin.latitude ));
		b.append( "," );	
		b.append( Double.toString( totalDistance ));
		b.append( "," );	
		b.append( Double.toString( average.longitude ));
		b.append( "," );
		b.append( Double.toString( average.latitude ));

		for( int i = 0; i < times.size(); i++ )
		{
			b.append(  "," ).append( times.get( i ) );
			b.append(  "," ).append( Double.toString( distances.get( i ) ) );
			b.append(  "," ).append( Double.toString( samples.get( i ).longitude  ) );
			b.append(  "," ).append( Double.toString( samples.get( i ).latitude  ) );
		}

		b.append( "\r\n" );

		
		return b;
	}
	
	public void addSample( GeoPoint p )
	{
		 String mTimeStringFormat = "HH:mm:ss";	
		 double avg_x = 0;
		 double avg_y = 0;
		 
		 samples.add( p );
		 
		 GregorianCalendar calendar = new GregorianCalendar();
         SimpleDateFormat dateFormat = new SimpleDateFormat( mTimeStringFormat );
	    	
    	 // The time stamp is taken at the moment of the call, not from the sample itself.
    	 String date = dateFormat.format( calendar.getTime() );	

         times.add( date );
		 
		 distances.add(  map.scaledDistance(  p.longitude, p.latitude,origin.longitude, origin.latitude  ) );
		 
		 // The mean is recomputed over all samples on every call, so the cost grows with the
		 // track. Samples at lon 1, lat 2 and lon 3, lat 4 give mean lon 2, lat 3.
		 for( int i = 0; i < samples.size(); i++ )
		 {
			 avg_x += samples.get( i ).longitude;
			 avg_y += samples.get( i ).latitude;
		 }
		 
		 avg_x /= samples.size();
		 avg_y /= samples.size();
		 
		 // The averaged latitude is passed first, then the averaged longitude.
		 average = new GeoPoint( avg_y, avg_x );
		 
		 totalDistance = map.scaledDistance( avg_x, avg_y,origin.longitude, origin.latitude  );
	}
	

}
