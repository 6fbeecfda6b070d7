/*
 * An ellipse inscribed in the rectangle from start to end. setStart records the press point as
 * origin. Each setEnd call then rebuilds start and end so that start is the top-left and end the
 * bottom-right corner, whichever way the drag goes. draw, hitTest and the outline rely on that
 * order. fromXml loads by calling setStart and then setEnd.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * 椭圆图形
 */
public class OvalShape extends Shape {
    private Point start = new Point();
    private Point end = new Point();
    /**
     * The fixed anchor corner from the last setStart. setEnd measures against it, so setStart must
     * run first.
     */
    private Point origin = new Point();

    public Point getStart() {
        return start;
    }

    public OvalShape(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas, boolean bounds) {
        // Assumes start is the top-left corner, as setEnd arranges.
        canvas.drawOval(new RectF(start.x, start.y, end.x, end.y), this.getPaint());

        if (bounds) {
            canvas.drawRect(start.x, start.y, end.x, end.y, getBoundsPaint());
        }
    }

    public void setStart(Point start) {
        this.start = start;
        // origin is a copy, so later in-place changes to start leave it alone. move does not
        // update origin.
        this.origin = new Point(start.x, start.y);
    }

    @Override
    public void fromXml(Node n, float sx, float sy) {
        if (n.getNodeName().equals("oval")) {
            NamedNodeMap attrs = n.getAttributes();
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
            serializer.startTag(null, "oval");
            serializer.attribute(null, "startX", start.x + "");
            serializer.attribute(null, "startY", start.y + "");
            serializer.attribute(null, "endX", end.x + "");
            serializer.attribute(null, "endY", end.y + "");
            serializer.attribute(null, "color", this.getPaint().getColor() + "");
            serializer.attribute(null, "stroke", this.getPaint().getStrokeWidth() + "");
            serializer.attribute(null, "style", this.getPaint().getStyle() + "");
            serializer.endTag(null, "oval");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Checks the bounding rectangle, not the ellipse, and relies on start being no greater
        // than end on either axis.
        return x >= start.x && x <= end.x
                && y >= start.y && y <= end.y;
    }

    public Point getEnd() {
        return end;
    }

    @Override
    public void move(int x, int y) {
        start.x += x;
        end.x += x;
        start.y += y;
        end.y += y;
    }

    /**
     * Treats origin as the fixed corner and the argument as the dragged one. With origin (100,
     * 100), end (60, 150) gives start (60, 100) and end (100, 150). End (60, 40) makes the passed
     * point start and end (100, 100). A point level with origin on either axis matches no branch
     * and leaves the shape unchanged.
     */
    public void setEnd(Point end) {
        //对应四个方位绘图
        if (end.x > origin.x && end.y > origin.y) {
            start = new Point(origin.x, origin.y);
            this.end = end;
        } else if (end.x < origin.x && end.y > origin.y) {
            // This branch and the next edit the existing end and start objects in place, while the
            // first and last branches replace them.
            this.end.x = origin.x;
            this.end.y = end.y;
            start.x = end.x;
            start.y = origin.y;
        } else if (end.x > origin.x && end.y < origin.y) {
            this.end.y = origin.y;
            this.end.x = end.x;
            start.y = end.y;
            start.x = origin.x;
        } else if (end.x < origin.x && end.y < origin.y) {
            // The passed Point itself becomes start.
            start = end;
            this.end = new Point(origin.x, origin.y);
        }
    }
}
