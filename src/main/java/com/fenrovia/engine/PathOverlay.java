/*
 * Holds one map shape: its geo points, a drawing style, tags read from the map file, and a
 * reference point in endX/endY that setPoints derives. setPoints decides whether the shape is
 * closed by comparing its first and last points. An open path takes its last point as the
 * reference. A closed one projects all points to pixels, takes the polygon centroid and projects
 * it back. Overlays sort by sortKey through compareTo; the nested PathStyle sorts by key and
 * RenderStyle by name.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * A map shape with its points, style and a computed reference point.
 */
public class PathOverlay implements Comparable<PathOverlay> {
    int sortKey = 0 ;
    String type ;
     byte flags = 0 ;
    private List<GeoPoint> points = new ArrayList<GeoPoint>();
    List<Integer> indices = new ArrayList<Integer>() ;
    private PathStyle style = new PathStyle() ;

    private double endX, endY ;
    String title ;
    private boolean closed = true ;

    public static class PathStyle implements Comparable {
        public byte lineCap = 0;
        public byte lineJoin = 0;
        public Paint fillPaint;
        public Paint linePaint;
        public Paint borderPaint;
        public Paint haloPaint;
        public String key;
        /**
         * This key must be non-null or String.compareTo throws NullPointerException; the ordering
         * is lexicographic.
         */
        public int compareKey(PathStyle p) {
            return this.key.compareTo(p.key);
        }

        @Override
        public int compareTo(Object o) {
            // The cast is unchecked, so comparing with anything other than a PathStyle throws
            // ClassCastException.
            return this.compareKey((PathStyle) o);
        }
    }

    /** Orders overlays by sort key. */
    public int compareOrder(PathOverlay p) {
        // A larger sortKey sorts after a smaller one, e.g. 7 against 2 gives 1.
        return this.sortKey > p.sortKey ? 1 : -1;
    }

    class PointD{
        final double x ;
        final double y ;
        PointD( double x, double y ){
            this.x = x ;
            this.y = y ;
        }
    }

    /** Calculates the centroid of a closed polygon. */
    public PointD centroid(PointD[] points ){
        double area = 0.0 ;
        double lx=0.0, ly=0.0 ;
        double a ;
        for( int i = 0 ; i < points.length - 1 ; i++){
            a = -( points[i].y * points[i+1].x - points[i].x * points[i+1].y ) ;
            area += a ;
            lx += (points[i].x + points[i+1].x)*a ;
            ly += (points[i].y + points[i+1].y)*a ;
        }
        lx /= 3*area ;
        ly /= 3*area ;
        PointD res = new PointD( lx , ly ) ;
        return res ;
    }

    /** returns the name of the place */
    public String getName() {
        // A null title throws NullPointerException here.
        return new String(title);
    }
    void setStyle(PathStyle style) { this.style = style; }

    /** Sets the points; an open path ends at its last point, a closed one at its centroid. */
    void setPoints(List<GeoPoint> points1) {
        // The caller's list is stored as is, so later changes to it change this overlay's points.
        points = points1 ;
        if( points != null ){
            // With a single point neither branch runs, so closed keeps its earlier value.
            if( points.size() > 1 ){
                GeoPoint first = points.get( 0 ) ;
                GeoPoint last = points.get( points.size() - 1 ) ;
                if( first.compareCoordinates( last ) != 0 ){
                    closed = false ;
                    // endY takes the longitude and endX the latitude, the same pairing the closed
                    // branch uses below.
                    endY = last.longitude ;
                    endX = last.latitude ;
                    return ;
                }else{
                    closed = true ;
                }
            }
        }
        // A way with no points has no reference point.
        if( points == null || points.isEmpty() ) return ;
        // One slot more than the point count, because the first point is stored again at the end
        // to close the ring for centroid.
        PointD[] p = new PointD[points.size() + 1] ;
        double[] h = new double[2] ;
        PointD f = null ;
        int i = 0 ;


        // project to pixel space relative to the first point
        for( GeoPoint point : points ){
            double x = Projection.longitudeToPixelX( point.longitude, 22.0F ) ;
            double y = Projection.latitudeToPixelY( point.latitude, 22.0F ) ;
            h[0] = x ;
            h[1] = y ;
            if( i == 0 ){
                f = new PointD( h[0], h[1]) ;
            }
            // Offsets from the first point keep the cross products in centroid small, which limits
            // rounding error at this large pixel scale; f is added back after the centroid is
            // found.
            PointD current = new PointD( h[0] - f.x, h[1] - f.y ) ;
            if( i==0 ){
                p[ points.size() ] = current ;
            }
            p[i] = current ;
            i++ ;
        }
        PointD c = centroid( p ) ;
        try{
            double px = c.x + f.x ;
            double ex = Projection.pixelXToLongitude( px, 22.0F ) ;
            double py = c.y + f.y ;
            double ey = Projection.pixelYToLatitude( py, 22.0F ) ;
            endX = ey ;
            endY = ex ;
        }catch( IllegalArgumentException ex ){
            GeoPoint last = points.get(points.size() - 1);
            endX = last.latitude;
            endY = last.longitude;
        }
    }

    public boolean isClosed(){ return closed ; }
    public double getEndX(){ return endX ; }
    public double getEndY(){  return endY ;  }
    PathStyle getStyle(){
        return style;
    }
    List<GeoPoint> getPoints( ){
        return points ;
    }

    boolean hidden = false ;
    boolean selected = false ;
    boolean visible = true ;
    boolean highlighted = false ;
    double radius = 0 ;

    public Drawable icon = null ;
    boolean dirty = false;

    String snippet = null ;
    String description = null ;
    String address = null ;
    String website = null ;
    String phoneNumber = null ;
    String imageUrl = null ;
    String category = null ;
    int priority = Integer.MAX_VALUE ;


    @Override
    public int compareTo(PathOverlay o) {
        return this.compareOrder(o) ;
    }

    // Tags of the map file, as MapView reads them.
    String label, url, chineseTraditional, chineseSimplified, english, japanese, subtype ;
    int stack, selfId ;
    byte level ;
    boolean showLabel = true, showRegion = true, navi, trilateration, iconCenter ;
    double errorDistance ;
    List<Integer> gotoIds = new ArrayList<Integer>() ;
    private RenderStyle renderStyle ;

    void setRenderStyle(RenderStyle renderStyle) { this.renderStyle = renderStyle; }
    RenderStyle getRenderStyle() { return renderStyle; }

    /** A style of the render theme; styles are ordered by name. */
    public static class RenderStyle implements Comparable<RenderStyle> {
        public String name;
        public byte level;
        public byte textLevel;
        public Paint fillPaint, strokePaint, textFillPaint, textStrokePaint;

        @Override
        public int compareTo(RenderStyle o) {
            // name must be non-null; styles order lexicographically by name.
            return name.compareTo(o.name);
        }
    }

}
