/*
 * A circle stored as the top-left corner of its bounding square plus a radius. It can be drawn,
 * hit-tested, moved and round-tripped through a <circle> XML element. fromXml scales the saved
 * values by sx and sy, while toXml writes the current values as they are.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * 圆形图形
 */
public class CircleShape extends Shape {
    /**
     * Top-left of the bounding square, not the centre. setStart keeps the passed Point itself, so
     * move also changes the caller's object.
     */
    private Point start = new Point();
    private int radius; //半径

    public Point getStart() {
        return start;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    public CircleShape(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas, boolean bounds) {
        // The centre is start plus radius on each axis: start (10, 20) with radius 5 draws centred
        // at (15, 25), inside the square from (10, 20) to (20, 30).
        canvas.drawCircle(start.x + radius, start.y + radius, radius, getPaint());
        if (bounds) {
            canvas.drawRect(start.x, start.y, start.x + (radius * 2), start.y + (radius * 2), getBoundsPaint());
        }
    }

    public void setStart(Point start) {
        this.start = start;
    }


    @Override
    public void fromXml(Node node, float sx, float sy) {
        if (node.getNodeName().equals("circle")) {
            NamedNodeMap attrs = node.getAttributes();
            int sx_ = (int) (Integer.parseInt(attrs.getNamedItem("startX").getNodeValue()) * sx);
            int sy_ = (int) (Integer.parseInt(attrs.getNamedItem("startY").getNodeValue()) * sy);
            // The radius scales by sx only. With sx 2 and sy 1, a saved radius 5 becomes 10, and
            // the figure stays a circle instead of stretching.
            radius = (int) (Integer.parseInt(attrs.getNamedItem("radius").getNodeValue()) * sx);
            this.setStart(new Point(sx_, sy_));

            this.getPaint().setColor(Integer.parseInt(attrs.getNamedItem("color").getNodeValue()));
            this.getPaint().setStrokeWidth(Float.parseFloat(attrs.getNamedItem("stroke").getNodeValue()));
            // Expects an enum constant name such as STROKE or FILL, which is what toXml writes
            // from getStyle().
            this.getPaint().setStyle(Paint.Style.valueOf(attrs.getNamedItem("style").getNodeValue()));
        }
    }

    @Override
    public void toXml(XmlSerializer serializer) {
        // An IOException from the serializer is printed and swallowed, so the caller is not told
        // the element failed.
        try {
            serializer.startTag(null, "circle");
            serializer.attribute(null, "startX", start.x + "");
            serializer.attribute(null, "startY", start.y + "");
            serializer.attribute(null, "radius", radius + "");
            serializer.attribute(null, "color", this.getPaint().getColor() + "");
            serializer.attribute(null, "stroke", this.getPaint().getStrokeWidth() + "");
            serializer.attribute(null, "style", this.getPaint().getStyle() + "");
            serializer.endTag(null, "circle");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Tests the bounding square, so its corners outside the circle still count as hits.
        return x >= start.x && x <= start.x + radius * 2
                && y >= start.y && y <= start.y + radius * 2;
    }

    @Override
    public void move(int x, int y) {
        start.x += x;
        start.y += y;
    }
}
