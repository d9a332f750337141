/*
 * Quadrilateral of four corner points whose pointIsInside compares the shoelace area of the shape
 * with the summed areas of the four triangles the test point forms with its edges. For a convex
 * shape with corners given in order around the edge, the sums agree, within 3 square units, when
 * the point is inside.
 */
package com.selvitra.thermostat.elements;

public class Area {
    public Point a;
    public Point b;
    public Point c;
    public Point d;

    public Area(){
        this.a = new Point();
        this.b = new Point();
        this.c = new Point();
        this.d = new Point();
    }

    public Area(Point a, Point b, Point c, Point d){
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public boolean pointIsInside(Point F){
        Float area = Math.abs((a.x*b.y - b.x*a.y + b.x*c.y - c.x*b.y + c.x*d.y-d.x*c.y + d.x*a.y - a.x*d.y))/2.0f;
        Float area1 = Math.abs((a.x*b.y - b.x*a.y + b.x*F.y - F.x*b.y + F.x*a.y-a.x*F.y))/2.0f;
        Float area2 = Math.abs((b.x*c.y - c.x*b.y + c.x*F.y - F.x*c.y + F.x*b.y-b.x*F.y))/2.0f;
        Float area3 = Math.abs((c.x*d.y - d.x*c.y + d.x*F.y - F.x*d.y + F.x*c.y-c.x*F.y))/2.0f;
        Float area4 = Math.abs((d.x*a.y - a.x*d.y + a.x*F.y - F.x*a.y + F.x*d.y-d.x*F.y))/2.0f;
        Float diffArea = Math.abs(area - (area1+area2+area3+area4));
        // Example: square (0,0),(10,0),(10,10),(0,10) has area 100; point (5,5) makes four
        // triangles of 25, a difference of 0, so true; point (20,5) makes 25+50+25+100 = 200, a
        // difference of 100, so false.
        return diffArea < 3;
    }
}
