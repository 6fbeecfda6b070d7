/*
 * A bitmap placed in a rectangle given by two opposite corners. It is drawn scaled to fit that
 * rectangle and saved in an <img> element as Base64 image data, along with the corners and paint
 * values. Both constructors first set the rectangle to run from the origin to the screen size from
 * HandpaintUtils. The path constructor then moves the far corner to the decoded bitmap's own width
 * and height. draw, hitTest and the outline take the min and max of the corners, so either corner
 * may be the larger.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.garnofen.handpaint.HandpaintUtils;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * 图片图形
 */

public class ImageShape extends Shape {
    public Point getStart() {
        return start;
    }

    /**
     * Opposite corners, in either order.
     */
    private Point start;
    private Point end;

    /**
     * Null when there is no picture; draw then paints only the bounds box.
     */
    private Bitmap image;

    /**
     * Leaves image null; in this class, only fromXml or the path constructor sets a picture.
     */
    public ImageShape(Context context) {
        super(context);
        initBounds(context);
    }

    public ImageShape(Context context, String path) {
        super(context);
        initBounds(context);
        // decodeFile returns null for an unreadable or non-image file; the screen-size end then
        // stays and only the bounds box draws.
        image = BitmapFactory.decodeFile(path);
        if (image != null) {
            // Example: a 300x200 bitmap spans (0, 0) to (300, 200), so it is shown at its own
            // pixel size.
            end = new Point(image.getWidth(), image.getHeight());
        }
    }

    private void initBounds(Context context) {
        start = new Point();
        // Index 0 becomes the x extent and index 1 the y extent of the default rectangle.
        int[] size = HandpaintUtils.getScreenSize(context);
        end = new Point(size[0], size[1]);
    }

    @Override
    public void draw(Canvas canvas, boolean bounds) {
        if (image != null) {
            // Scales the whole bitmap to fit between start and end, whichever corner is which.
            canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                    new Rect(Math.min(start.x, end.x), Math.min(start.y, end.y),
                            Math.max(start.x, end.x), Math.max(start.y, end.y)), this.getPaint());
        }

        if (bounds) {
            canvas.drawRect(Math.min(start.x, end.x), Math.min(start.y, end.y),
                    Math.max(start.x, end.x), Math.max(start.y, end.y), getBoundsPaint());
        }
    }

    /**
     * Keeps the passed Point itself, so later move calls change the caller's object.
     */
    public void setStart(Point start) {
        this.start = start;
    }

    @Override
    public void fromXml(Node n, float sx, float sy) {
        if (n.getNodeName().equals("img")) {
            NamedNodeMap attrs = n.getAttributes();
            // Each corner scales by its own axis factor, so when sx and sy differ, the picture
            // stretches to the new aspect.
            int sx_ = (int) (Integer.parseInt(attrs.getNamedItem("startX").getNodeValue()) * sx);
            int sy_ = (int) (Integer.parseInt(attrs.getNamedItem("startY").getNodeValue()) * sy);
            int ex_ = (int) (Integer.parseInt(attrs.getNamedItem("endX").getNodeValue()) * sx);
            int ey_ = (int) (Integer.parseInt(attrs.getNamedItem("endY").getNodeValue()) * sy);
            this.start = new Point(sx_, sy_);
            this.end = new Point(ex_, ey_);

            this.getPaint().setColor(Integer.parseInt(attrs.getNamedItem("color").getNodeValue()));
            this.getPaint().setStrokeWidth(Float.parseFloat(attrs.getNamedItem("stroke").getNodeValue()));
            this.getPaint().setStyle(Paint.Style.valueOf(attrs.getNamedItem("style").getNodeValue()));
            String dataStr = attrs.getNamedItem("data").getNodeValue();
            // The decoded bitmap replaces any earlier picture, after the corners and paint are
            // set.
            this.image = HandpaintUtils.decodeBase64Bitmap(dataStr);
        }
    }

    @Override
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "img");
            serializer.attribute(null, "startX", start.x + "");
            serializer.attribute(null, "startY", start.y + "");
            serializer.attribute(null, "endX", end.x + "");
            serializer.attribute(null, "endY", end.y + "");
            serializer.attribute(null, "color", this.getPaint().getColor() + "");
            serializer.attribute(null, "stroke", this.getPaint().getStrokeWidth() + "");
            serializer.attribute(null, "style", this.getPaint().getStyle() + "");
            // A picture that could not be read is written as empty data, which loads as none.
            serializer.attribute(null, "data", image == null ? "" : HandpaintUtils.encodeBitmapToBase64(image));
            serializer.endTag(null, "img");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Uses the same min and max box as draw, so the hit area matches what is shown.
        return x >= Math.min(start.x, end.x) && x <= Math.max(start.x, end.x)
                && y >= Math.min(start.y, end.y) && y <= Math.max(start.y, end.y);
    }

    public Point getEnd() {
        return end;
    }

    @Override
    public void move(int x, int y) {
        // Shifts both corners in place, keeping the picture's size.
        start.x += x;
        end.x += x;
        start.y += y;
        end.y += y;
    }

    public void setEnd(Point end) {
        this.end = end;
    }
}
