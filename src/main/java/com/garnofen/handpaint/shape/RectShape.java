/*
 * An axis-aligned rectangle built by dragging. setStart fixes the press point as origin, and each
 * setEnd call rearranges start and end around it so start stays the top-left and end the
 * bottom-right corner. draw, hitTest and the padded outline depend on that order, and move shifts
 * both corners. fromXml replays setStart and then setEnd, so loaded corners are arranged the same
 * way.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.garnofen.handpaint.HandpaintUtils;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * 矩形图形
 */
public class RectShape extends Shape {
    private Point start = new Point();
    private Point end = new Point();

    //原点
    private Point origin=new Point();

    public Point getStart() {
        return start;
    }

    public RectShape(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas, boolean bounds) {
        canvas.drawRect(start.x, start.y, end.x, end.y, this.getPaint());

        if (bounds) {
            // Pads the outline outward by 2 dp, converted to pixels, on every side so the dashed
            // box sits clear of the rectangle's own stroke.
            int padding=HandpaintUtils.dpToPx(getContext(), 2.0F);
            canvas.drawRect(start.x-padding, start.y-padding, end.x+padding, end.y+padding, getBoundsPaint());
        }
    }

    public void setStart(Point start) {
        this.start = start;
        // A copy, so later in-place edits to start by setEnd or move leave the anchor unchanged.
        this.origin = new Point(start.x,start.y);
    }

    @Override
    public void fromXml(Node n, float sx, float sy) {
        if (n.getNodeName().equals("rect")) {
            NamedNodeMap attrs = n.getAttributes();
            int sx_ = (int) (Integer.parseInt(attrs.getNamedItem("startX").getNodeValue()) * sx);
            int sy_ = (int) (Integer.parseInt(attrs.getNamedItem("startY").getNodeValue()) * sy);
            int ex_ = (int) (Integer.parseInt(attrs.getNamedItem("endX").getNodeValue()) * sx);
            int ey_ = (int) (Integer.parseInt(attrs.getNamedItem("endY").getNodeValue()) * sy);
            this.setStart(new Point(sx_, sy_));
            // Must follow setStart, because setEnd arranges the corners around the origin that
            // setStart just set.
            this.setEnd(new Point(ex_, ey_));

            this.getPaint().setColor(Integer.parseInt(attrs.getNamedItem("color").getNodeValue()));
            this.getPaint().setStrokeWidth(Float.parseFloat(attrs.getNamedItem("stroke").getNodeValue()));
            this.getPaint().setStyle(Paint.Style.valueOf(attrs.getNamedItem("style").getNodeValue()));
        }

    }

    @Override
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "rect");
            serializer.attribute(null, "startX", start.x + "");
            serializer.attribute(null, "startY", start.y + "");
            serializer.attribute(null, "endX", end.x + "");
            serializer.attribute(null, "endY", end.y + "");
            serializer.attribute(null, "color", this.getPaint().getColor() + "");
            serializer.attribute(null, "stroke", this.getPaint().getStrokeWidth() + "");
            serializer.attribute(null, "style", this.getPaint().getStyle() + "");
            serializer.endTag(null, "rect");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Correct only while start is the top-left corner, which setEnd ensures.
        return x >= start.x && x <= end.x
                && y >= start.y && y <= end.y;
    }

    public Point getEnd() {
        return end;
    }

    @Override
    public void move(int x, int y) {
        // origin is not moved, so a later setEnd still measures from the old anchor.
        start.x += x;
        end.x += x;
        start.y += y;
        end.y += y;
    }

    /**
     * With origin (10, 10), end (30, 5) gives start (10, 5) and end (30, 10). End (5, 30) gives
     * start (5, 10) and end (10, 30). A point level with origin on either axis changes nothing.
     */
    public void setEnd(Point end) {
        //区分四个方位矩形
        if (end.x > origin.x && end.y > origin.y) {
            start = new Point(origin.x, origin.y);
            this.end = end;
        } else if (end.x < origin.x && end.y > origin.y) {
            // Edits the existing objects in place instead of replacing them.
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
            start = end;
            this.end = new Point(origin.x, origin.y);
        }
    }
}
