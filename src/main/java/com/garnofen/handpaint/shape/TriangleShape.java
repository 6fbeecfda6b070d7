/*
 * Draws an isosceles triangle inscribed in a rectangle dragged out from an anchor corner, with its
 * apex at the middle of the top edge and its base along the bottom edge. setStart fixes the
 * anchor, and resizeTo orders the anchor and the dragged point into a top-left start and a
 * bottom-right end, which draw, hitTest, move and toXml then read. toXml and fromXml store the
 * bounds and the paint style in a "triangle" element.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class TriangleShape extends Shape {

    private Point start = new Point();
    private Point end = new Point();
    /**
     * Anchor corner copied by setStart; resizeTo measures against it and never changes it.
     */
    private Point origin = new Point();

    public TriangleShape(Context context) {
        super(context);
    }


    public Point getStart() {
        return this.start;
    }


    @Override
    public void draw(Canvas canvas, boolean highlight) {
        Path mPath = new Path();
        // Integer division puts the apex at or just left of the center; for example, start.x 0 and
        // end.x 201 place the apex at x 100.
        mPath.moveTo(start.x + ((end.x-start.x) / 2), start.y);
        mPath.lineTo(start.x, end.y);
        mPath.lineTo(end.x, end.y);
        mPath.lineTo(start.x + ((end.x-start.x) / 2), start.y);
        mPath.close();
        canvas.drawPath(mPath, this.getPaint());

        if (highlight) {
            // The highlight outlines the bounding rectangle, not the triangle itself.
            canvas.drawRect(start.x,start.y, end.x, end.y, this.getBoundsPaint());
        }

    }

    public void setStart(Point p) {
        this.start = p;
        // Copying keeps the anchor fixed even when start is later mutated or replaced.
        this.origin = new Point(p.x, p.y);
    }

    @Override
    public void fromXml(Node node, float scaleX, float scaleY) {
        if (node.getNodeName().equals("triangle")) {
            NamedNodeMap map = node.getAttributes();
            // Get start
            int startX = (int) (Integer.parseInt(map.getNamedItem("startX").getNodeValue()) * scaleX);
            int startY = (int) (Integer.parseInt(map.getNamedItem("startY").getNodeValue()) * scaleY);
            int endX = (int) (Integer.parseInt(map.getNamedItem("endX").getNodeValue()) * scaleX);
            int endY = (int) (Integer.parseInt(map.getNamedItem("endY").getNodeValue()) * scaleY);
            setStart(new Point(startX, startY));
            // resizeTo relies on the origin set just above. Stored corners are already ordered, so
            // this takes the first branch unless the width or height is zero, in which case end
            // keeps its earlier value.
            resizeTo(new Point(endX, endY));
            // Get style
            getPaint().setColor(Integer.parseInt(map.getNamedItem("color").getNodeValue()));
            getPaint().setStrokeWidth(Float.parseFloat(map.getNamedItem("stroke").getNodeValue()));
            getPaint().setStyle(Paint.Style.valueOf(map.getNamedItem("style").getNodeValue()));
        }
    }

    @Override
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "triangle");
            serializer.attribute(null, "startX", "" + start.x);
            serializer.attribute(null, "startY", "" + start.y);
            serializer.attribute(null, "endX", "" + end.x);
            serializer.attribute(null, "endY", "" + end.y);
            serializer.attribute(null, "color", "" + getPaint().getColor());
            serializer.attribute(null, "stroke", "" + getPaint().getStrokeWidth());
            serializer.attribute(null, "style", "" + getPaint().getStyle());
            serializer.endTag(null, "triangle");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Inclusive rectangle test, so points in the empty corners beside the slanted sides also
        // count as hits.
        return (x >= start.x && x <= end.x
                && y >= start.y && y <= end.y);
    }



    public Point getEnd() {
        return this.end;
    }

    @Override
    public void move(int x, int y) {
        start.x += x;
        // Both corners move by the same delta, keeping the size, while origin stays at the point
        // setStart recorded.
        end.x += x;
        start.y += y;
        end.y += y;
    }

    // Keeps the origin as the fixed corner and normalizes start/end to top-left/bottom-right
    public void resizeTo(Point point) {
        // Example: origin (50,50) and point (80,20) take the third branch, giving start (50,20)
        // and end (80,50). A point sharing the origin's x or y matches no branch.
        if (point.x > origin.x && point.y > origin.y) {
            this.start = new Point(origin.x,origin.y);
            this.end = point;
        } else if (point.x < origin.x && point.y > origin.y) {
            // This branch and the next mutate the current start and end Points in place, so Points
            // returned by getStart or getEnd, or passed to setStart, change with them.
            this.end.x = origin.x;
            this.end.y = point.y;
            this.start.x = point.x;
            this.start.y = origin.y;

        } else if (point.x > origin.x && point.y < origin.y) {

            this.end.y = origin.y;
            this.end.x = point.x;
            this.start.y = point.y;
            this.start.x = origin.x;


        } else if (point.x < origin.x && point.y < origin.y) {

            // The caller's Point becomes start itself, while end is a fresh copy of the origin.
            this.start = point;
            this.end = new Point(origin.x, origin.y);
        }
    }
}
