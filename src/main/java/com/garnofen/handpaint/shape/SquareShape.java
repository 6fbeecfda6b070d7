/*
 * Models an axis-aligned square stored as a top-left corner plus one side length, and draws,
 * hit-tests, moves and saves it. toXml writes a "square" element whose attributes fromXml reads
 * back, scaling positions to the current canvas. draw and hitTest read the same start and size, so
 * a move or a load changes both together.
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

public class SquareShape extends Shape {

    private int size;
    /**
     * Top-left corner. setStart stores the caller's Point itself, so move later shifts that same
     * object.
     */
    private Point start = new Point();

    public SquareShape(Context context) {
        super(context);
    }

    public Point getStart() {
        return this.start;
    }

    public void setSize(int size){
        this.size = size;
    }

    @Override
    public void draw(Canvas canvas, boolean highlight) {
        canvas.drawRect(this.start.x, this.start.y, this.start.x + this.size, this.start.y + this.size, this.getPaint());

        if (highlight) {
            // The highlight rectangle sits 2dp outside every edge, converted to pixels for the
            // device density, so it is drawn just outside the filled square.
            int padding = HandpaintUtils.dpToPx(this.getContext(), 2.0f);
            canvas.drawRect(this.start.x - padding, this.start.y - padding, this.start.x + this.size + padding, this.start.y + this.size + padding, this.getBoundsPaint());
        }
    }

    public void setStart(Point p) {
        this.start = p;
    }

    @Override
    public void fromXml(Node node, float scaleX, float scaleY) {
        // Nodes with any other name are ignored and the shape is left unchanged. A missing
        // attribute makes getNamedItem return null, so the getNodeValue call after it throws.
        if (node.getNodeName().equals("square")) {
            NamedNodeMap map = node.getAttributes();
            // Get start
            int startX = (int) (Integer.parseInt(map.getNamedItem("startX").getNodeValue()) * scaleX);
            int startY = (int) (Integer.parseInt(map.getNamedItem("startY").getNodeValue()) * scaleY);
            // The side is scaled by scaleX alone so the shape stays square. For example, size 100
            // with scaleX 1.5 and scaleY 2 gives a side of 150 while startY doubles; the int cast
            // truncates any fraction.
            size = (int) (Integer.parseInt(map.getNamedItem("size").getNodeValue()) * scaleX);
            setStart(new Point(startX, startY));
            // Get style
            getPaint().setColor(Integer.parseInt(map.getNamedItem("color").getNodeValue()));
            getPaint().setStrokeWidth(Float.parseFloat(map.getNamedItem("stroke").getNodeValue()));
            getPaint().setStyle(Paint.Style.valueOf(map.getNamedItem("style").getNodeValue()));
        }
    }

    @Override
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "square");
            serializer.attribute(null, "startX", "" + start.x);
            serializer.attribute(null, "startY", "" + start.y);
            serializer.attribute(null, "size", "" + size);
            serializer.attribute(null, "color", "" + getPaint().getColor());
            serializer.attribute(null, "stroke", "" + getPaint().getStrokeWidth());
            // The style is written as the enum's name, which Paint.Style.valueOf in fromXml parses
            // back; the color goes out as a signed decimal int that Integer.parseInt accepts.
            serializer.attribute(null, "style", "" + getPaint().getStyle());
            serializer.endTag(null, "square");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Edges are inclusive: with start (10,10) and size 20, both (10,10) and (30,30) hit, but
        // (31,30) does not.
        return (x >= start.x && x <= start.x + size
                && y >= start.y && y <= start.y + size);
    }

    public int getSize() {
        return size;
    }

    @Override
    public void move(int x, int y) {
        start.x += x;
        start.y += y;
    }
}
