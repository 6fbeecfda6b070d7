/*
 * A freehand stroke kept as an ordered list of points plus a cached bounding box. addPoint grows
 * the box as points arrive, and draw joins each pair of neighbouring points with a segment.
 * hitTest and the selection outline use only the cached box. move shifts the points and the box
 * together. The XML form is a <curve> element with the box and paint attributes and one <p> child
 * per point.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * 曲线图形
 */
public class CurveShape extends Shape {
    /**
     * -1 marks an empty box. The min fields treat -1 as unset. The max fields just compare, so any
     * point with a coordinate of 0 or more replaces the -1.
     */
    private int minX = -1, minY = -1, maxX = -1, maxY = -1;

    //图形的点集
    private ArrayList<Point> points = new ArrayList<>();

    public int getPointCount() {
        return points.size();
    }

    public CurveShape(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas, boolean bounds) {
        // Starts at 1 so each segment joins point i-1 to point i; with zero or one point nothing
        // is drawn.
        for (int i = 1; i < points.size(); i++) {
            Point start = points.get(i - 1);
            Point end = points.get(i);
            canvas.drawLine(start.x, start.y, end.x, end.y, this.getPaint());
        }

        if (bounds) {
            canvas.drawRect(minX, minY, maxX, maxY, getBoundsPaint());
        }
    }

    /**
     * 添加一个点
     */
    public void addPoint(Point point) {
        // Example: adding (5, 8) and then (3, 12) to an empty curve gives minX 3, minY 8, maxX 5
        // and maxY 12.
        if (minX == -1 || point.x < minX) {
            minX = point.x;
        }
        if (minY == -1 || point.y < minY) {
            minY = point.y;
        }
        if (point.x > maxX) {
            maxX = point.x;
        }
        if (point.y > maxY) {
            maxY = point.y;
        }

        points.add(point);
    }

    @Override
    public void fromXml(Node n, float sx, float sy) {
        if (n.getNodeName().equals("curve")) {
            NamedNodeMap attrs = n.getAttributes();
            // The box is read from its attributes, not recomputed from the points, so it must
            // agree with the <p> children. Each value is scaled and truncated to int.
            minX = (int) (Integer.parseInt(attrs.getNamedItem("minX").getNodeValue()) * sx);
            minY = (int) (Integer.parseInt(attrs.getNamedItem("minY").getNodeValue()) * sy);
            maxX = (int) (Integer.parseInt(attrs.getNamedItem("maxX").getNodeValue()) * sx);
            maxY = (int) (Integer.parseInt(attrs.getNamedItem("maxY").getNodeValue()) * sy);

            this.getPaint().setColor(Integer.parseInt(attrs.getNamedItem("color").getNodeValue()));
            this.getPaint().setStrokeWidth(Float.parseFloat(attrs.getNamedItem("stroke").getNodeValue()));
            this.getPaint().setStyle(Paint.Style.valueOf(attrs.getNamedItem("style").getNodeValue()));

            // Clearing first makes a reload replace the existing points instead of appending to
            // them.
            points.clear();
            NodeList pointNodes = n.getChildNodes();
            // Every child node is read as a point with x and y attributes, so the element must
            // hold only <p> children, with no text nodes between them.
            for (int i = 0; i < pointNodes.getLength(); i++) {
                Node pointNode = pointNodes.item(i);
                Point p = new Point();
                NamedNodeMap pointAttr = pointNode.getAttributes();
                p.x = (int) (Integer.parseInt(pointAttr.getNamedItem("x").getNodeValue()) * sx);
                p.y = (int) (Integer.parseInt(pointAttr.getNamedItem("y").getNodeValue()) * sy);
                points.add(p);
            }
        }
    }

    @Override
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "curve");
            serializer.attribute(null, "minX", minX + "");
            serializer.attribute(null, "minY", minY + "");
            serializer.attribute(null, "maxX", maxX + "");
            serializer.attribute(null, "maxY", maxY + "");
            serializer.attribute(null, "color", this.getPaint().getColor() + "");
            serializer.attribute(null, "stroke", this.getPaint().getStrokeWidth() + "");
            serializer.attribute(null, "style", this.getPaint().getStyle() + "");
            // Points are written in drawing order, unscaled.
            for (Point p : points) {
                serializer.startTag(null, "p");
                serializer.attribute(null, "x", p.x + "");
                serializer.attribute(null, "y", p.y + "");
                serializer.endTag(null, "p");
            }
            serializer.endTag(null, "curve");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // A tap anywhere in the box counts, even far from the stroke itself.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    @Override
    public void move(int x, int y) {
        // Points change in place, and the box moves by the same delta, so no recomputation is
        // needed.
        for (Point point : points) {
            point.x += x;
            point.y += y;
        }
        minX += x;
        maxX += x;
        minY += y;
        maxY += y;
    }
}
