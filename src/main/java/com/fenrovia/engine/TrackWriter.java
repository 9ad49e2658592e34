/*
 * Buffers timestamped coordinate points in memory and writes them to a text file as
 * comma-separated lines. addPoint records a point with its creation time. writeTrack replaces the
 * file with a header line and every buffered point, while appendLastPoint adds only the newest
 * point to the end. Each line holds the time in the dateFormat pattern and the point projected to
 * pixel X and Y at zoom 22.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.Projection;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackWriter {
	private List<TrackPoint> points;
	public String dateFormat = "";
	
	public void clear() {
		points.clear();
	}
	
	public void addPoint(double x, double y) {
		points.add(new TrackPoint(x, y));
	}
	
	/**
	 * With no points, an empty write still opens the file in append mode; open and write failures
	 * are caught and ignored.
	 */
	public void appendLastPoint(File dataFile) {
		StringBuilder buffer = new StringBuilder();
		if (points.size() > 0)
			buffer.append(points.get(points.size() - 1).formatLine(dateFormat));
		try (FileOutputStream out = new FileOutputStream(dataFile, true)) {
			out.write(buffer.toString().getBytes());
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
	}
	
	public void writeTrack(File dataFile, String timestamp) {
		StringBuilder buffer = new StringBuilder(timestamp+"\r\n");
		for (TrackPoint pt : points) {
			buffer.append(pt.formatLine(dateFormat));
		}
		try {
			// The old file is deleted first so the append-mode stream starts from an empty file.
			dataFile.delete();
			try (FileOutputStream out = new FileOutputStream(dataFile, true)) {
				out.write(buffer.toString().getBytes());
			}
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
	}
	
	public TrackWriter() {
		points = new ArrayList<TrackPoint>();
	}
	
	class TrackPoint {
		final double x;
		final double y;
		final long time = System.currentTimeMillis();
		
		public TrackPoint(double x, double y) {
			// NaN coordinates are stored as 0.
			if (Double.isNaN(x)) x = 0;
			if (Double.isNaN(y)) y = 0;
			this.x = x;
			this.y = y;
		}
		
		public StringBuilder formatLine(String dateFormat) {
			// x goes through longitudeToPixelX and y through latitudeToPixelY, so callers pass
			// longitude then latitude; each line ends in CRLF.
			DateFormat dateStamp = new SimpleDateFormat(dateFormat);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			return new StringBuilder(dateStamp.format(cal.getTime()) 
				+ "," + Double.toString(Projection.longitudeToPixelX(x, 22))
				+ "," + Double.toString(Projection.latitudeToPixelY(y, 22))
				+ "\r\n");
		}
	}
}
