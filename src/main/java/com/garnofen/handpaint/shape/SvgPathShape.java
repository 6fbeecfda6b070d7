/*
 * Draws a shape made of SVG path strings, stretched to fill a rectangle that is dragged out from
 * an anchor corner. setStart fixes the anchor, and resizeTo then orders the anchor and the dragged
 * point into a top-left start and a bottom-right end, which draw, hitTest, move and toXml all
 * read. Each draw call rebuilds an SVG document from the paths in the current paint color, renders
 * it into a 1024x1024 bitmap and scales that bitmap into the bounds. toXml and fromXml save and
 * restore the bounds, the paint style and the path data under an "svg" element.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.util.Xml;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.garnofen.handpaint.HandpaintUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class SvgPathShape extends Shape {

    public SvgPathShape(Context context, String... paths) {
        super(context);
        this.paths = paths;
    }

    public SvgPathShape(Context context) {
        super(context);
        paths = new String[]{};
    }

    private float baseX = 0;
    private float baseY = 0;

    /**
     * Path data strings, interpreted in the 1024 by 1024 pixel viewport that draw declares for the
     * SVG document.
     */
    private String[] paths = null;
    /**
     * The last SVG text built by draw. It is kept across calls, so if serializing throws, the
     * previous document is rendered again.
     */
    private String svgText = null;
    private Point start = new Point();
    private Point end = new Point();
    /**
     * Anchor corner recorded by setStart. resizeTo measures the dragged point against it and never
     * changes it.
     */
    private Point origin = new Point();

    public Point getStart() {
        return this.start;
    }

    @Override
    public void draw(Canvas canvas, boolean highlight) {

        // For an opaque color such as 0xFFFF0000, toHexString gives "ffff0000", and dropping the
        // first two characters leaves "#ff0000", so the alpha byte is discarded and the SVG fill
        // gets plain RGB.
        String colorHexRGB = "#" + Integer.toHexString(getPaint().getColor()).substring(2);
        // Build a 1024x1024 SVG document from the paths, render it and scale it into the bounds
        try {
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);


            serializer.startTag(null, "svg");
            serializer.attribute(null, "xmlns", "http://www.w3.org/2000/svg");
            serializer.attribute(null, "width", 1024 + "px");
            serializer.attribute(null, "height", 1024 + "px");


            // Every path becomes its own path element with the same fill, so all paths share one
            // color.
            for (String path : paths) {
                serializer.startTag(null, "path");
                serializer.attribute(null, "d", path);
                serializer.attribute(null, "fill", colorHexRGB);
                serializer.endTag(null, "path");
            }


            serializer.endTag(null, "svg");
            serializer.endDocument();
            writer.flush();
            svgText = writer.getBuffer().toString();
            if (HandpaintUtils.debugLogEnabled) {
                Log.d("strSVG", svgText);
            }
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (svgText != null) {

            try {

                // The bitmap matches the declared 1024px size, so the whole SVG canvas is captured
                // before it is scaled.
                Bitmap bmp = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
                SVG.getFromString(svgText).renderToCanvas(new Canvas(bmp));
                // scaleBitmap is passed the bounds' width and height. For example, start (100,50)
                // and end (300,250) give a 200x200 bitmap drawn with its top-left at (100,50).
                Bitmap bmp2 = HandpaintUtils.scaleBitmap(bmp, end.x - start.x, end.y - start.y);
                canvas.drawBitmap(bmp2, start.x, start.y, null);
            } catch (SVGParseException ex) {
                ex.printStackTrace();
            }
        }


        if (highlight) {
            canvas.drawRect(start.x,start.y, end.x, end.y, this.getBoundsPaint());
        }

    }

    public void setStart(Point p) {
        this.start = p;
        // The origin is a copy, so later moves or resizes that change start leave the anchor where
        // the drag began.
        this.origin = new Point(p.x, p.y);
    }

    @Override
    public void fromXml(Node node, float scaleX, float scaleY) {
        if (node.getNodeName().equals("svg")) {
            NamedNodeMap map = node.getAttributes();
            // Get start
            int startX = (int) (Integer.parseInt(map.getNamedItem("startX").getNodeValue()) * scaleX);
            int startY = (int) (Integer.parseInt(map.getNamedItem("startY").getNodeValue()) * scaleY);
            int endX = (int) (Integer.parseInt(map.getNamedItem("endX").getNodeValue()) * scaleX);
            int endY = (int) (Integer.parseInt(map.getNamedItem("endY").getNodeValue()) * scaleY);
            // setStart must run before resizeTo, because resizeTo measures against the origin that
            // setStart records.
            setStart(new Point(startX, startY));
            resizeTo(new Point(endX, endY));
            if (HandpaintUtils.debugLogEnabled) {
                Log.d("deserialize: ", "" + start);
                Log.d("deserialize: ", "" + end);
            }
            // Get style
            getPaint().setColor(Integer.parseInt(map.getNamedItem("color").getNodeValue()));
            getPaint().setStrokeWidth(Float.parseFloat(map.getNamedItem("stroke").getNodeValue()));
            getPaint().setStyle(Paint.Style.valueOf(map.getNamedItem("style").getNodeValue()));


            List<String> pathsCollection = new ArrayList<String>();
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if (n.getNodeName().equals("path")) {


                    NamedNodeMap attr = n.getAttributes();
                    // Paths are read from a "data" attribute, matching what toXml writes, not from
                    // SVG's "d".
                    pathsCollection.add(attr.getNamedItem("data").getNodeValue());
                }
            }

            // toArray fills the current paths array only if it has room for every element;
            // otherwise it allocates a new array of exactly the collected size, as happens with
            // the empty array from the one-argument constructor.
            paths = pathsCollection.toArray(paths);

        }
    }

    @Override
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "svg");
            serializer.attribute(null, "startX", "" + start.x);
            serializer.attribute(null, "startY", "" + start.y);
            serializer.attribute(null, "endX", "" + end.x);
            serializer.attribute(null, "endY", "" + end.y);
            serializer.attribute(null, "color", "" + getPaint().getColor());
            serializer.attribute(null, "stroke", "" + getPaint().getStrokeWidth());
            serializer.attribute(null, "style", "" + getPaint().getStyle());
            for (String path : paths) {
                serializer.startTag(null, "path");
                serializer.attribute(null, "data", path);
                serializer.endTag(null, "path");
            }
            serializer.endTag(null, "svg");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Inclusive test against the stored corners; it relies on start being top-left and end
        // bottom-right, the order resizeTo produces.
        return (x >= start.x && x <= end.x
                && y >= start.y && y <= end.y);
    }


    public Point getEnd() {
        return this.end;
    }

    @Override
    public void move(int x, int y) {
        start.x += x;
        // Both corners shift by the same delta, while origin stays where setStart put it, so a
        // later resizeTo still measures from that point.
        end.x += x;
        start.y += y;
        end.y += y;
    }

    // Keeps the origin as the fixed corner and normalizes start/end to top-left/bottom-right
    public void resizeTo(Point point) {
        // Example: origin (100,100) and point (40,160) fall into the second branch, giving start
        // (40,100) and end (100,160). If point shares the origin's x or y, no branch matches and
        // start and end keep their previous values.
        if (point.x > origin.x && point.y > origin.y) {
            this.start = new Point(origin.x,origin.y);
            this.end = point;
        } else if (point.x < origin.x && point.y > origin.y) {
            // This branch and the next write into the existing start and end objects instead of
            // replacing them, so a Point returned by getStart or getEnd, or passed to setStart,
            // changes too.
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

            // The caller's Point becomes start itself, while end gets a fresh copy of the origin.
            this.start = point;
            this.end = new Point(origin.x, origin.y);
        }
    }

}
