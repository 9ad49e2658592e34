/*
 * Draws a multi-line text label anchored at a geographic point on a rotated map canvas, and hides
 * the label when it is off-screen or collides with another label. Each draw projects the point to
 * pixels and rotates it about (mapWidth, mapHeight) by the map angle. On the first call it
 * measures the label box and caches it. It then places the box around the point and tests it
 * against the canvas and against the latest boxes of the labels in others. getVisible reports the
 * flag that the latest draw set.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

import java.util.List;

/**
 * Marker for any kind of label
 */
public class ClusterOverlay implements Layer {
	/**
	 * Geographic anchor; draw returns false when it is null.
	 */
	private GeoPoint location;
	/**
	 * Label text split on " - ", filled on the first draw that measures and reused afterwards.
	 */
	private String[] lines;
	private String text;
	private Paint strokePaint, fillPaint;
	private boolean visible = false;
	/**
	 * True until the first draw that gets past the null checks; after that boxBounds is kept and
	 * never remeasured.
	 */
	private boolean needsMeasure = true;
	/**
	 * Screen-space box from the latest draw; other labels read it through their others list to
	 * test overlap.
	 */
	private Rect textBounds = new Rect();
	/**
	 * Label box relative to the text origin. It comes from measuring the longest line, is then
	 * stretched to hold all lines and is widened by 20 pixels.
	 */
	private Rect boxBounds = new Rect();
	private double lineSpacing = 5;
	/**
	 * Labels to test for overlap; null skips the test. Each entry's textBounds comes from its own
	 * latest draw, so the result depends on the order in which labels are drawn.
	 */
	public List<ClusterOverlay> others = null;


	public ClusterOverlay(GeoPoint location, String text, Paint stroke, Paint fill) {
		this.location = location;
		this.text = text;
		this.strokePaint = stroke;
		this.fillPaint = fill;
	}

	/**
	 * True when any part of the box lies inside the canvas, so a partly visible label counts as on
	 * screen.
	 */
	private static boolean isOnScreen(Canvas c, float left, float top, float right, float bottom) {
		return right >= 0 && left <= c.getWidth() && bottom >= 0 && top <= c.getHeight();
	}
	
	public boolean getVisible() { return visible; }

	@Override
	public synchronized boolean draw(BoundingBox viewbox, float mapzoom, Canvas canvas, PixelOffset pixelOffset, int mapWidth, int mapHeight, float mapThetaAngle) {
		// Nothing to draw without a point or when neither paint is set.
		if((this.location == null) || (this.fillPaint == null && strokePaint == null)) return false;

		
		float z = mapzoom;
		double latitude = this.location.latitude;
		float x = (float) ((Projection.longitudeToPixelX(this.location.longitude, z) - pixelOffset.x));
		float y = (float) ((Projection.latitudeToPixelY(latitude, z) - pixelOffset.y));

		// Offsets from (mapWidth, mapHeight), scaled by ScreenScale.scale, so the rotation below
		// turns the point about that pixel.
		double px = (x - mapWidth) * ScreenScale.scale;
		double py = (y - mapHeight) * ScreenScale.scale;

		// rotate
		double x_ = Math.cos(-mapThetaAngle / 180.0 * Math.PI) * px + Math.sin(-mapThetaAngle / 180.0 * Math.PI) * py;
		// Rotates by minus mapThetaAngle degrees. At 90 degrees cos is 0 and sin is -1, so px 10,
		// py 0 gives x_ 0, y_ 10.
		double y_ = py * Math.cos(-mapThetaAngle / 180.0 * Math.PI) - px * Math.sin(-mapThetaAngle / 180.0 * Math.PI);

		
		x = (int) (x_ + mapWidth);
		y = (int) (y_ + mapHeight);


		if(needsMeasure){
			// 按“ - ”拆分为多行
			this.lines = this.text.split(" - ");
			
			//找到所有字符串中最长的那个字符串
			String maxStr = "";
			// Picks the line with the most characters, keeping the first one on ties.
			int j;
			for(j=0;j<this.lines.length;j++){
				if(this.lines[j].length()>maxStr.length()){
					maxStr = this.lines[j];
				}
			}
			
			/*
			 * 找到最长的那个字符串占的用户空间，即它的边框大
			 */
			if(this.fillPaint != null){
				// Measures with the fill paint when present, else with the stroke paint; the check
				// at the top guarantees that one of them exists.
				this.fillPaint.getTextBounds(maxStr, 0, maxStr.length(), this.boxBounds);
			}
			else if(strokePaint != null){
				this.strokePaint.getTextBounds(maxStr, 0, maxStr.length(), this.boxBounds);
			}
			int temp = this.boxBounds.height();
			/*
			 * 计算所有字符串长度和行间距占的用户空间，即它的边框高
			 */
			this.boxBounds.bottom = (int) (this.boxBounds.bottom+(temp+this.lineSpacing/2)*(this.lines.length)/2);
			this.boxBounds.top = (int) (this.boxBounds.top -(temp+this.lineSpacing/2)*(this.lines.length)/2);
			
			this.boxBounds.right = this.boxBounds.right + 20;

			this.needsMeasure = false;
		}
		
		// move mask to actual position
		this.textBounds = new Rect(this.boxBounds);
		this.textBounds.offset((int) x - this.boxBounds.width() / 2, (int) y + this.boxBounds.height() / 2);

		// cancel drawing if text is offscreen
		visible = false;
		if(!isOnScreen(canvas, this.textBounds.left, this.textBounds.top, this.textBounds.right, this.textBounds.bottom))
			return false;

		visible = true;

		// check if it overlaps with any other markers
		if(this.others != null){
			for(ClusterOverlay other : this.others){
				// Intersects a copy because Rect.intersect shrinks the rectangle it is called on
				// to the overlap.
				if(new Rect(this.textBounds).intersect(other.textBounds)){
					visible = false;
					break;
				}
			}
		}
		
		// not overlapping, draw label line by line
		if (visible){
			if(this.fillPaint != null){
				double offsetX = x;
				// Centres the block of lines on y. Ascent is negative, so descent - ascent +
				// lineSpacing is one line step. With ascent -16, descent 4, spacing 5 and 3 lines,
				// the baselines fall at y-19, y+6 and y+31.
				double blockOffset = (this.lines.length-1)*(this.fillPaint.descent()-this.fillPaint.ascent()+this.lineSpacing)/2;
				double offsetY = y - (this.fillPaint.descent()+this.fillPaint.ascent())/2 - blockOffset;
			
				for (int i=0; i<this.lines.length; i++) {
					canvas.drawText(this.lines[i], (float) offsetX, (float) (i*(this.fillPaint.descent()-this.fillPaint.ascent()+this.lineSpacing)+offsetY), this.fillPaint);
				}
			}
			
			// The stroke pass repeats the layout with its own metrics and is drawn after the fill,
			// so it lies on top.
			if(this.strokePaint != null){
				double offsetX = x;
				double blockOffset = (this.lines.length-1)*(this.strokePaint.descent()-this.strokePaint.ascent()+this.lineSpacing)/2;
				double offsetY = y - (this.strokePaint.descent()+this.strokePaint.ascent())/2 - blockOffset;
				
				for (int i=0; i<this.lines.length; i++) {
					canvas.drawText(this.lines[i], (float) offsetX, (float) (i*(this.strokePaint.descent()-this.strokePaint.ascent()+this.lineSpacing)+offsetY), this.strokePaint);
				}
			}
		}

		// Also true when an overlap hid the label; only the early exits return false.
		return true;
	}

}
