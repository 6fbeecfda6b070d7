/*
 * A straight segment between two points, drawn as a line. Selection, hit-testing and the outline
 * use the axis-aligned box spanned by its ends. move shifts both ends. The XML form is a <line>
 * element with both endpoints and the paint's colour, stroke width and style.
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
 * 直线图形
 */
public class LineShape extends Shape {
    /**
     * The ends may be in any order; unlike the rectangle and oval, nothing here reorders them.
     */
    private Point start = new Point();
    private Point end = new Point();

    public Point getStart() {
        return start;
    }

    public LineShape(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas, boolean bounds) {
        canvas.drawLine(start.x, start.y, end.x, end.y, this.getPaint());

        if (bounds) {
            // The ends may be in any order, so the box takes the min and max on each axis.
            canvas.drawRect(Math.min(start.x, end.x), Math.min(start.y, end.y),
                    Math.max(start.x, end.x), Math.max(start.y, end.y), getBoundsPaint());
        }
    }

    public void setStart(Point start) {
        this.start = start;
    }

    @Override
    public void fromXml(Node n, float sx, float sy) {
        if (n.getNodeName().equals("line")) {
            NamedNodeMap attrs = n.getAttributes();
            // Values are scaled and then truncated: a saved 15 with sx 1.5 becomes 22.
            int sx_ = (int) (Integer.parseInt(attrs.getNamedItem("startX").getNodeValue()) * sx);
            int sy_ = (int) (Integer.parseInt(attrs.getNamedItem("startY").getNodeValue()) * sy);
            int ex_ = (int) (Integer.parseInt(attrs.getNamedItem("endX").getNodeValue()) * sx);
            int ey_ = (int) (Integer.parseInt(attrs.getNamedItem("endY").getNodeValue()) * sy);
            this.setStart(new Point(sx_, sy_));
            this.setEnd(new Point(ex_, ey_));

            this.getPaint().setColor(Integer.parseInt(attrs.getNamedItem("color").getNodeValue()));
            this.getPaint().setStrokeWidth(Float.parseFloat(attrs.getNamedItem("stroke").getNodeValue()));
            this.getPaint().setStyle(Paint.Style.valueOf(attrs.getNamedItem("style").getNodeValue()));
        }
    }

    @Override
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "line");
            serializer.attribute(null, "startX", start.x + "");
            serializer.attribute(null, "startY", start.y + "");
            serializer.attribute(null, "endX", end.x + "");
            serializer.attribute(null, "endY", end.y + "");
            serializer.attribute(null, "color", this.getPaint().getColor() + "");
            serializer.attribute(null, "stroke", this.getPaint().getStrokeWidth() + "");
            serializer.attribute(null, "style", this.getPaint().getStyle() + "");
            serializer.endTag(null, "line");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // A box test. A diagonal from (0, 0) to (100, 100) also accepts (90, 10), far from the
        // line. A horizontal line has zero height, so only taps exactly on its y match.
        return x >= Math.min(start.x, end.x) && x <= Math.max(start.x, end.x)
                && y >= Math.min(start.y, end.y) && y <= Math.max(start.y, end.y);
    }

    public Point getEnd() {
        return end;
    }

    @Override
    public void move(int x, int y) {
        // Both ends move in place, so the length and angle are unchanged.
        start.x += x;
        end.x += x;
        start.y += y;
        end.y += y;
    }

    public void setEnd(Point end) {
        this.end = end;
    }
}
