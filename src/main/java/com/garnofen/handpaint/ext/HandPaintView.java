/*
 * Provides an Android view that holds an ordered list of shapes, draws them, and lets touch
 * gestures either build a new shape of the selected type or drag an existing one. Creation is
 * armed by startPainting, which turns on a dimmed overlay; the next press, moves and release build
 * one shape with a copy of the view's paint, and the release ends painting. Each committed change
 * is written by saveVersion as an XML snapshot file named after an increasing version number, and
 * undo and redo reload the neighbouring snapshot through loadLayer. toXml and loadLayer share one
 * layer format that records the view size, so snapshots are rescaled on load. A delayed handler
 * message clears the highlighted shape some time after each release.
 */
package com.garnofen.handpaint.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;

import com.garnofen.handpaint.R;
import com.garnofen.handpaint.HandpaintUtils;
import com.garnofen.handpaint.shape.CircleShape;
import com.garnofen.handpaint.shape.CurveShape;
import com.garnofen.handpaint.shape.ImageShape;
import com.garnofen.handpaint.shape.LineShape;
import com.garnofen.handpaint.shape.OvalShape;
import com.garnofen.handpaint.shape.RectShape;
import com.garnofen.handpaint.shape.Shape;
import com.garnofen.handpaint.shape.SquareShape;
import com.garnofen.handpaint.shape.SvgPathShape;
import com.garnofen.handpaint.shape.TriangleShape;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Shapes are kept in drawing order: index 0 is painted first and the last entry ends up on top,
 * which is why hit testing walks the list backwards.
 */
public class HandPaintView extends View
{

    /**
     * Selects which shape class onTouchEvent builds while painting; every constant has its own
     * branch there, and SvgPath and Image also consume shapeArgs.
     */
    public enum ShapeType
    {
        Line, Curve, Rect, Oval, Square, Circle, Triangle, SvgPath, Image
    }

    /**
     * Told about selection changes made through setCurrentShape, including null when a tap lands
     * on empty space or the delayed clear message fires.
     */
    public interface OnCurrentShapeChangedListener
    {
        public abstract void onCurrentShapeChanged(Shape shape);
    }

    /**
     * Called once each painting gesture is released, whether or not the shape was large enough to
     * be kept.
     */
    public interface OnOnceDrawCompletedListener
    {
        public abstract void onDrawCompleted();
    }

    /**
     * Called on release in non-painting mode, only when currentShape is non-null at that point,
     * which after the press means a shape was hit.
     */
    public interface OnOnceMoveCompletedListener
    {
        public abstract void onMoveCompleted();
    }

    /**
     * Committed shapes; this list is the only content written by toXml and drawn by
     * renderToBitmap. currentShape is drawn again on top in draw but is not in the list until a
     * painting release keeps it.
     */
    private ArrayList<Shape> shapes;

    /**
     * Template for new shapes: its style, stroke width and colour are copied into a fresh Paint on
     * each painting press, so later setColor or setStroke calls do not alter shapes already drawn.
     */
    private Paint paint;
    /**
     * True from startPainting until the next release; it routes touches to shape creation instead
     * of selection and turns on the overlay in draw.
     */
    private boolean painting;
    /**
     * Minimum gap in milliseconds between accepted move samples; 0 or less accepts every move
     * event.
     */
    private long moveIntervalMillis;
    private ShapeType shapeType;
    private Shape currentShape;
    private OnOnceDrawCompletedListener drawCompletedListener;
    private OnOnceMoveCompletedListener moveCompletedListener;
    private OnCurrentShapeChangedListener shapeChangedListener;
    /**
     * Time of the last accepted move sample, shared by the throttle of every shape type.
     */
    private long lastMoveTime;

    /**
     * Position of the previous drag sample; each move shifts the selected shape by the difference
     * from it and then replaces it.
     */
    private Point lastTouchPoint;
    /**
     * Colour painted across the whole view by draw; renderToBitmap does not use it and fills with
     * white instead.
     */
    private int backgroundColor;
    /**
     * Number of the snapshot file that matches the current shapes. It starts at 0 from the field
     * default, and resetVersions sets it to -1 just before its save makes it 0.
     */
    private int version;
    /**
     * Reported by isChanged; set by every painting release, drag move, undo, redo and non-empty
     * clear, and cleared only by setChanged(false).
     */
    private boolean changed;
    /**
     * This is set by a drag of the selected shape and by setChanged(true), the edits not yet
     * written to a version file. saveVersion and loadLayer clear it.
     */
    private boolean unversionedEdit;

    /**
     * Static, so one key is shared by every instance of this view: only the most recently
     * scheduled clear message in the process can take effect.
     */
    private static int lastClearKey = 0;
    /**
     * Extra arguments from setShapeTypeWithArgs: SvgPath passes the whole array to its shape and
     * Image reads element 0, so Image needs at least one.
     */
    private String[] shapeArgs;

    // Clears the selected shape once the latest delayed clear message arrives
    private Handler clearHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 0x3E9)
            {
                Bundle b = msg.getData();
                int key = b.getInt("ClearKey");
                // A message whose key no longer matches, because a later release stored a new key,
                // leaves the selection alone.
                if (key == lastClearKey)
                {
                    // Goes through setCurrentShape so the listener learns the selection is gone.
                    setCurrentShape(null);
                }
            }
        }
    };

    public HandPaintView(Context context)
    {
        super(context);
        initPaint();
    }

    public HandPaintView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    public HandPaintView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Shared setup for all three constructors: white background, a 10 ms move throttle, Line as
     * the starting shape type, and a black 2-pixel stroke paint.
     */
    private void initPaint()
    {
        backgroundColor = Color.WHITE;
        moveIntervalMillis = 10;
        shapes = new ArrayList<Shape>();
        shapeType = ShapeType.Line;
        changed = false;

        paint = new Paint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.BLACK);
    }

    /**
     * Writes the current shapes as snapshot version+1 and then deletes every snapshot numbered
     * above it, so a new edit after an undo discards the redo history. Example: at version 3 after
     * two undos from 5, a save writes 4.ver over the old one and deletes 5.ver. The XML is built
     * before the counter moves.
     */
    private void saveVersion()
    {
        String content = toXml();
        try
        {
            version++;
            // Cleared here because the snapshot now holds the dragged position; a later release
            // with no further move will not save again.
            unversionedEdit = false;
            // MODE_PRIVATE keeps the snapshot in the app's own files directory, the same place
            // fileList and deleteFile read, so the file names alone carry the version numbers.
            FileOutputStream fos = getContext().openFileOutput(version + ".ver", Context.MODE_PRIVATE);
            // String.getBytes uses the platform default charset, and loadLayer decodes with the
            // same default through new String and xml.getBytes.
            fos.write(content.getBytes());
            fos.flush();
            fos.close();
            // The cleanup runs only after the write succeeds; an exception from the write skips it
            // while version has already been incremented.
            for (String fn : getContext().fileList())
            {
                if (fn.endsWith(".ver"))
                {
                    // Strips the .ver suffix to get the number; for example 12.ver gives 12.
                    int v = Integer.parseInt(fn.substring(0, fn.length() - ".ver".length()));
                    if (v > version)
                    {
                        getContext().deleteFile(fn);
                    }
                }
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Selection changes that should reach shapeChangedListener go through here; the redraw is
     * requested before the listener is told.
     */
    private void setCurrentShape(Shape shape)
    {
        currentShape = shape;
        invalidate();
        if (shapeChangedListener != null)
        {
            shapeChangedListener.onCurrentShapeChanged(shape);
        }
    }

    /**
     * Draws only the committed shapes, unhighlighted, onto a new ARGB_8888 bitmap of the given
     * size filled with white. Shapes keep view coordinates, so a smaller bitmap crops the right
     * and bottom rather than scaling, and neither the overlay nor an uncommitted current shape
     * appears.
     */
    public Bitmap renderToBitmap(int w, int h)
    {
        Bitmap bm = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        Canvas c = new Canvas(bm);
        for (Shape s : shapes)
        {
            s.draw(c, false);
        }

        return bm;

    }

    /**
     * Arms creation of one shape: the next press starts it and its release sets painting back to
     * false. The invalidate shows the overlay at once.
     */
    public void startPainting()
    {
        painting = true;
        invalidate();
    }

    /**
     * Sets the type and its arguments together; setShapeType alone keeps the previous shapeArgs.
     */
    public void setShapeTypeWithArgs(ShapeType shapeType, String... args)
    {
        this.shapeType = shapeType;
        this.shapeArgs = args;
    }

    public boolean isChanged()
    {
        return changed;
    }

    /**
     * Does nothing on an empty list. Otherwise the empty state is saved as a new version, so undo
     * can bring the cleared shapes back.
     */
    public void clearShapes()
    {
        if (shapes.size() > 0)
        {
            shapes.clear();
            invalidate();
            saveVersion();
            changed = true;
        }

    }

    /**
     * Deletes every snapshot and starts the history again: version becomes -1 and saveVersion
     * turns it into 0 by writing the current shapes as 0.ver, the base that undo cannot go below
     * because canUndo needs version above 0.
     */
    public void resetVersions()
    {
        version = -1;
        for (String fn : getContext().fileList())
        {
            if (fn.endsWith(".ver"))
            {
                getContext().deleteFile(fn);
            }
        }
        saveVersion();
    }

    /**
     * Paints in a fixed order: background rectangle, committed shapes, the dim overlay and hint
     * while painting, and last the current shape with its highlight flag, so it stays visible
     * above the overlay.
     */
    @Override
    public void draw(Canvas canvas)
    {
        // super.draw runs first, so the background rectangle below paints over anything the base
        // View drew, such as a background drawable.
        super.draw(canvas);
        Paint bPaint = new Paint();
        bPaint.setColor(backgroundColor);

        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), bPaint);

        for (Shape shape : shapes)
        {
            shape.draw(canvas, false);
        }

        if (painting)
        {

            Paint guidePaint = new Paint();
            // Alpha 200 of 255 darkens the committed shapes underneath without hiding them.
            guidePaint.setColor(Color.argb(200, 50, 50, 50));
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), guidePaint);

            String hint = this.getContext().getString(R.string.title_move_and_paint);
            TextPaint p = new TextPaint();
            p.setColor(Color.WHITE);
            // 10 dp converted to pixels keeps the hint the same physical size across screen
            // densities.
            p.setTextSize(HandpaintUtils.dpToPx(getContext(), 10f));
            Rect bounds = new Rect();
            p.getTextBounds(hint, 0, hint.length(), bounds);
            // Centred horizontally, with the baseline two text heights above the bottom. Example:
            // width 1080, text 400 wide and 30 high on a 1920-high canvas puts it at x 340, y
            // 1860.
            canvas.drawText(hint, (this.getWidth() - bounds.width()) / 2, canvas.getHeight() - bounds.height() * 2, p);
        }

        if (currentShape != null)
        {
            // While painting, the shape under construction is not in shapes yet, so this call is
            // what makes it visible during the drag.
            currentShape.draw(canvas, true);
        }
    }

    /**
     * Looks for the snapshot numbered version-1 and reloads it. version only moves once that file
     * was read and passed to loadLayer; if no such file exists the shapes stay as they are, though
     * changed is still set.
     */
    public void undo()
    {
        if (canUndo())
        {
            changed = true;
            for (String fn : getContext().fileList())
            {
                if (fn.endsWith(".ver"))
                {
                    int v = Integer.parseInt(fn.substring(0, fn.length() - ".ver".length()));
                    if (v == version - 1)
                    {
                        try
                        {
                            FileInputStream fis = getContext().openFileInput(fn);
                            byte[] bs = new byte[fis.available()];
                            fis.read(bs);
                            fis.close();
                            // loadLayer replaces the whole list, so undo restores a full snapshot
                            // rather than reversing a single step.
                            loadLayer(new String(bs));
                            version--;
                        } catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        } catch (IOException e1)
                        {
                            e1.printStackTrace();
                        }
                        // Version numbers map to unique file names, so the search ends at the
                        // first match.
                        break;
                    }
                }
            }
            invalidate();
        }

    }

    /**
     * Mirror of undo for version+1; that snapshot exists only until the next saveVersion, which
     * deletes all higher numbers.
     */
    public void redo()
    {

        if (canRedo())
        {
            changed = true;
            for (String fn : getContext().fileList())
            {
                if (fn.endsWith(".ver"))
                {
                    int v = Integer.parseInt(fn.substring(0, fn.length() - ".ver".length()));
                    if (v == version + 1)
                    {
                        try
                        {
                            FileInputStream fis = getContext().openFileInput(fn);
                            byte[] bs = new byte[fis.available()];
                            fis.read(bs);
                            fis.close();
                            loadLayer(new String(bs));
                            version++;
                        } catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        } catch (IOException e1)
                        {
                            e1.printStackTrace();
                        }
                        break;
                    }
                }
            }
            invalidate();
        }

    }

    /**
     * Rebuilds the shapes from XML in toXml's format. The list is emptied first, so input that
     * fails to parse leaves it empty or holding the shapes read before the failure, and
     * unrecognised element names are skipped. Coordinates are rescaled from the size stored in the
     * layer to this view's current size.
     */
    public void loadLayer(String xml)
    {
        shapes.clear();
        unversionedEdit = false;

        try
        {
            ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;
            db = f.newDocumentBuilder();
            Document doc = db.parse(input);

            NodeList layers = doc.getElementsByTagName("layer");
            // Input with no layer element or with several loads nothing, leaving the list empty.
            if (layers.getLength() == 1)
            {
                Node layer = layers.item(0);
                NamedNodeMap attrs = layer.getAttributes();
                Node versionAttr = attrs.getNamedItem("version");
                // This local version is the format number from the XML and hides the field; the
                // field is changed only by saveVersion, undo, redo and resetVersions.
                int version = Integer.parseInt(versionAttr.getNodeValue());
                Node widthAttr = attrs.getNamedItem("width");
                int srcWidth = Integer.parseInt(widthAttr.getNodeValue());
                Node heightAttr = attrs.getNamedItem("height");
                int srcHeight = Integer.parseInt(heightAttr.getNodeValue());

                // Example: a layer saved at 540x960 and loaded into a 1080x1920 view gives scaleX
                // and scaleY of 2; each shape's fromXml receives both factors.
                float scaleX = this.getWidth() * 1f / srcWidth;
                float scaleY = this.getHeight() * 1f / srcHeight;

                // Only format 1 is read; any other number loads no shapes.
                if (version == 1)
                {
                    NodeList shapesNodeList = layer.getChildNodes();
                    if (HandpaintUtils.debugLogEnabled)
                    {
                        Log.e("HandPaintView", "shapesNodeList:" + shapesNodeList.getLength());
                    }
                    // Expects the layer's only child to be the shapes element, as toXml writes it
                    // with no whitespace between tags; an indented file would add text nodes and
                    // fail this check.
                    if (shapesNodeList.getLength() == 1)
                    {
                        NodeList shapeNodes = shapesNodeList.item(0).getChildNodes();
                        for (int i = 0; i < shapeNodes.getLength(); i++)
                        {

                            Node node = shapeNodes.item(i);
                            if (HandpaintUtils.debugLogEnabled)
                            {
                                Log.e("HandPaintView", "getNodeName:" + node.getNodeName());
                            }
                            // Dispatches on element name to the matching shape class, which reads
                            // its own data from the node; children whose name matches none of the
                            // branches are skipped.
                            if (node.getNodeName().equals("curve"))
                            {
                                Shape shape = new CurveShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("img"))
                            {
                                Shape shape = new ImageShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("line"))
                            {
                                Shape shape = new LineShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("oval"))
                            {
                                Shape shape = new OvalShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("circle"))
                            {
                                Shape shape = new CircleShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("rect"))
                            {
                                Shape shape = new RectShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("square"))
                            {
                                Shape shape = new SquareShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("svg"))
                            {
                                Shape shape = new SvgPathShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            } else if (node.getNodeName().equals("triangle"))
                            {
                                Shape shape = new TriangleShape(getContext());
                                shape.fromXml(node, scaleX, scaleY);
                                shapes.add(shape);
                            }
                        }
                    }

                }

            }
        } catch (ParserConfigurationException e1)
        {
            e1.printStackTrace();
        } catch (SAXException e1)
        {
            e1.printStackTrace();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }

        // The redraw runs even after a parse error, so the emptied list is shown.
        invalidate();

    }

    /**
     * Version 0 is the base snapshot written by resetVersions, so undo stops there.
     */
    public boolean canUndo()
    {
        return version > 0;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Renders at the view's current size; see renderToBitmap for what is left out.
     */
    public Bitmap getBitmap()
    {
        return renderToBitmap(this.getWidth(), this.getHeight());
    }

    public int getColor()
    {
        return paint.getColor();
    }

    public Shape getCurrentShape()
    {
        return currentShape;
    }

    public Style getFillBorder()
    {
        return paint.getStyle();
    }

    public ShapeType getShapeType()
    {
        return shapeType;
    }

    public float getStroke()
    {
        return paint.getStrokeWidth();
    }

    /**
     * Redo is possible only while the file for version+1 still exists; any saveVersion after an
     * undo deletes it.
     */
    public boolean canRedo()
    {
        boolean existsNext = false;
        for (String fn : getContext().fileList())
        {
            if (fn.endsWith(".ver"))
            {
                int v = Integer.parseInt(fn.substring(0, fn.length() - ".ver".length()));
                if (v == version + 1)
                {
                    existsNext = true;
                    break;
                }
            }
        }
        return existsNext;
    }

    /**
     * Handles the touch stream in one of two modes. With painting set, each shape type has a
     * branch that creates the shape on press, updates it on throttled moves, and on release keeps
     * it only if it is large enough, saves a version and ends painting. Without painting, a press
     * selects the topmost hit shape, moves drag it by the pointer delta, and the release saves if
     * it moved. Returning true for every event keeps the move and release events coming to this
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        if (HandpaintUtils.debugLogEnabled)
        {
            Log.e("HandPaintView", "painting:" + painting);
        }
        // A new gesture takes over the current shape, so a clear still pending from the last
        // release must not end it.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            clearHandler.removeMessages(0x3E9);
        }
        if (painting)
        {
            if (shapeType == ShapeType.Curve)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // A new empty curve; its points come from the accepted move samples and the
                    // release point.
                    currentShape = new CurveShape(getContext());
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    CurveShape c = (CurveShape) currentShape;
                    c.addPoint(new Point((int) event.getX(), (int) event.getY()));
                    // The release point was just added, so it counts here; a quick tap with no
                    // accepted move has one point and is discarded, and more than two are needed
                    // to keep the curve.
                    if (c.getPointCount() > 2)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }
                    // painting ends even when the shape was discarded, so each startPainting
                    // allows one attempt; every branch below does the same.
                    painting = false;
                    invalidate();
                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }
                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        // Strict comparison: with the 10 ms default, a sample 8 ms after the last
                        // accepted one is dropped and one 11 ms after is taken.
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            ((CurveShape) currentShape).addPoint(new Point((int) event.getX(), (int) event.getY()));
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        ((CurveShape) currentShape).addPoint(new Point((int) event.getX(), (int) event.getY()));
                    }
                    invalidate();
                }
            } else if (shapeType == ShapeType.Line)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Start and end both begin at the press point, so the shape has a zero-length
                    // form before the first move.
                    currentShape = new LineShape(getContext());
                    ((LineShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                    ((LineShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    LineShape l = (LineShape) currentShape;

                    l.setEnd(new Point((int) event.getX(), (int) event.getY()));

                    // Kept only if both coordinates differ, so a perfectly horizontal or vertical
                    // line is discarded along with a tap.
                    if (l.getStart().x != l.getEnd().x && l.getStart().y != l.getEnd().y)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();
                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }
                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            ((LineShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        ((LineShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                    }
                    invalidate();
                }

            } else if (shapeType == ShapeType.Rect)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    currentShape = new RectShape(getContext());
                    ((RectShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                    ((RectShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    RectShape l = (RectShape) currentShape;
                    l.setEnd(new Point((int) event.getX(), (int) event.getY()));

                    // Same rule as for the line: a box with zero width or zero height is dropped.
                    if (l.getStart().x != l.getEnd().x && l.getStart().y != l.getEnd().y)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();

                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }

                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            ((RectShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        ((RectShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                    }
                    invalidate();
                }
            } else if (shapeType == ShapeType.Oval)
            {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    currentShape = new OvalShape(getContext());
                    ((OvalShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                    ((OvalShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    OvalShape l = (OvalShape) currentShape;
                    l.setEnd(new Point((int) event.getX(), (int) event.getY()));

                    if (l.getStart().x != l.getEnd().x && l.getStart().y != l.getEnd().y)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();

                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }

                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            ((OvalShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        ((OvalShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                    }
                    invalidate();
                }
            } else if (shapeType == ShapeType.Square)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // A square is given only its start here; its size comes from the moves and the
                    // release.
                    currentShape = new SquareShape(getContext());
                    ((SquareShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    SquareShape l = (SquareShape) currentShape;
                    // The side is the smaller of the horizontal and vertical drag distances.
                    // Example: press at (100, 100), release at (160, 130) gives min(60, 30) = 30,
                    // which passes the check of more than 10.
                    int size = Math.min((int) Math.abs(event.getX() - l.getStart().x), (int) Math.abs(event.getY()
                            - l.getStart().y));
                    l.setSize(size);
                    if (l.getSize() > 10)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();

                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }
                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    SquareShape l = (SquareShape) currentShape;

                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            int size = Math.min((int) Math.abs(event.getX() - l.getStart().x),
                                    (int) Math.abs(event.getY() - l.getStart().y));
                            l.setSize(size);
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        int size = Math.min((int) Math.abs(event.getX() - l.getStart().x),
                                (int) Math.abs(event.getY() - l.getStart().y));
                        l.setSize(size);
                    }
                    invalidate();
                }
            } else if (shapeType == ShapeType.Circle)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    currentShape = new CircleShape(getContext());
                    ((CircleShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    CircleShape l = (CircleShape) currentShape;
                    int size = Math.min((int) Math.abs(event.getX() - l.getStart().x), (int) Math.abs(event.getY()
                            - l.getStart().y));
                    // The radius is half the smaller drag distance with integer division. Example:
                    // distances 60 and 21 give radius 10, which fails the check of more than 10; a
                    // smaller distance of 22 gives 11 and is kept.
                    l.setRadius(size / 2);
                    if (l.getRadius() > 10)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();
                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }
                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    CircleShape l = (CircleShape) currentShape;

                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            int size = Math.min((int) Math.abs(event.getX() - l.getStart().x),
                                    (int) Math.abs(event.getY() - l.getStart().y));
                            l.setRadius(size / 2);
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        int size = Math.min((int) Math.abs(event.getX() - l.getStart().x),
                                (int) Math.abs(event.getY() - l.getStart().y));
                        l.setRadius(size / 2);
                    }
                    invalidate();
                }
            } else if (shapeType == ShapeType.Triangle)
            {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    currentShape = new TriangleShape(getContext());
                    ((TriangleShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                    ((TriangleShape) currentShape).resizeTo(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    TriangleShape l = (TriangleShape) currentShape;
                    l.resizeTo(new Point((int) event.getX(), (int) event.getY()));

                    // The end compared here is read back from the shape after resizeTo, not taken
                    // from the pointer directly.
                    if (l.getStart().x != l.getEnd().x && l.getStart().y != l.getEnd().y)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();
                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }
                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            ((TriangleShape) currentShape).resizeTo(new Point((int) event.getX(), (int) event.getY()));
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        ((TriangleShape) currentShape).resizeTo(new Point((int) event.getX(), (int) event.getY()));
                    }
                    invalidate();
                }
            } else if (shapeType == ShapeType.SvgPath)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // The shape receives all of shapeArgs as given to setShapeTypeWithArgs.
                    currentShape = new SvgPathShape(getContext(), shapeArgs);
                    ((SvgPathShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                    ((SvgPathShape) currentShape).resizeTo(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    SvgPathShape l = (SvgPathShape) currentShape;
                    l.resizeTo(new Point((int) event.getX(), (int) event.getY()));

                    if (l.getStart().x != l.getEnd().x && l.getStart().y != l.getEnd().y)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();

                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }

                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            ((SvgPathShape) currentShape).resizeTo(new Point((int) event.getX(), (int) event.getY()));
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        ((SvgPathShape) currentShape).resizeTo(new Point((int) event.getX(), (int) event.getY()));
                    }
                    invalidate();
                }
            } else if (shapeType == ShapeType.Image)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Only the first argument is passed on, so the type must have been set through
                    // setShapeTypeWithArgs with at least one argument.
                    currentShape = new ImageShape(getContext(), shapeArgs[0]);
                    ((ImageShape) currentShape).setStart(new Point((int) event.getX(), (int) event.getY()));
                    ((ImageShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                } else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    ImageShape l = (ImageShape) currentShape;
                    l.setEnd(new Point((int) event.getX(), (int) event.getY()));

                    if (l.getStart().x != l.getEnd().x && l.getStart().y != l.getEnd().y)
                    {
                        shapes.add(currentShape);
                        saveVersion();
                    }

                    painting = false;
                    invalidate();

                    if (drawCompletedListener != null)
                    {
                        drawCompletedListener.onDrawCompleted();
                    }

                } else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    if (moveIntervalMillis > 0)
                    {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastMoveTime > moveIntervalMillis)
                        {
                            ((ImageShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                            lastMoveTime = nowTime;
                        }
                    } else
                    {
                        ((ImageShape) currentShape).setEnd(new Point((int) event.getX(), (int) event.getY()));
                    }
                    invalidate();
                }
            }

            // Runs after the type branch, so currentShape is already the new shape. A separate
            // Paint is built rather than sharing the template, so each shape keeps the style,
            // stroke and colour current at its press.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                Paint p = new Paint();
                p.setStyle(paint.getStyle());
                p.setStrokeWidth(paint.getStrokeWidth());
                p.setColor(paint.getColor());
                currentShape.setPaint(p);
            }

            // The new shape stays current and highlighted without going through setCurrentShape,
            // so the shape-changed listener is not told. The delayed message clears it after 1500
            // ms unless the next press comes first. The changed flag is set even when the shape
            // was discarded.
            if (MotionEvent.ACTION_UP == event.getAction())
            {
                Bundle b = new Bundle();
                // The bundle's identity hash serves as the key for this clear; storing the same
                // value in lastClearKey makes every earlier pending message stale.
                b.putInt("ClearKey", b.hashCode());

                Message m = new Message();
                m.what = 0x3E9;
                m.setData(b);
                lastClearKey = b.hashCode();
                clearHandler.sendMessageDelayed(m, 1500);
                changed = true;
                invalidate();
            }
        } else
        {
            // Selection mode: a press clears the old selection first, so tapping empty space
            // leaves nothing selected.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                setCurrentShape(null);
                // Walks from the end because later shapes are drawn on top, so the first hit is
                // the one visible at that point.
                for (int i = shapes.size() - 1; i >= 0; i--)
                {
                    Shape shape = shapes.get(i);
                    if (shape.hitTest((int) event.getX(), (int) event.getY()))
                    {
                        setCurrentShape(shape);
                        // Recorded only when a shape is hit; the first move measures its delta
                        // from here.
                        lastTouchPoint = new Point((int) event.getX(), (int) event.getY());
                        invalidate();
                        break;
                    }
                }
                invalidate();
            } else if (MotionEvent.ACTION_UP == event.getAction())
            {
                if (currentShape != null)
                {
                    invalidate();

                    // Only a release after an edit not yet in a version file writes a new one, so a
                    // plain tap keeps the redo history.
                    if (unversionedEdit)
                    {
                        saveVersion();
                    }

                    // Same delayed clear as after a painting release: the selection stays
                    // highlighted for 1500 ms unless the next press cancels it.
                    Bundle b = new Bundle();
                    b.putInt("ClearKey", b.hashCode());

                    Message m = new Message();
                    m.what = 0x3E9;
                    m.setData(b);
                    lastClearKey = b.hashCode();

                    clearHandler.sendMessageDelayed(m, 1500);

                    if (moveCompletedListener != null)
                    {
                        moveCompletedListener.onMoveCompleted();
                    }
                }
            } else if (MotionEvent.ACTION_MOVE == event.getAction())
            {
                if (currentShape != null)
                {
                    // Example: previous point (200, 300) and an event at (215, 290) move the shape
                    // by (15, -10), and (215, 290) becomes the reference for the next move.
                    Point mPt = new Point((int) event.getX(), (int) event.getY());
                    currentShape.move(mPt.x - lastTouchPoint.x, mPt.y - lastTouchPoint.y);
                    lastTouchPoint = mPt;
                    changed = true;
                    // Marks the drag so the release writes a version holding the new position.
                    unversionedEdit = true;
                    invalidate();
                }
            }
        }

        return true;
    }

    /**
     * Overrides View's method to only store the colour for draw; nothing is invalidated here, so
     * the new colour shows at the next redraw.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        this.backgroundColor = color;
    }

    /**
     * Passing true also makes the next release of a selected shape save a version; false clears
     * only changed.
     */
    public void setChanged(boolean changed)
    {
        this.changed = changed;
        if (changed)
        {
            unversionedEdit = true;
        }
    }

    public void setColor(int color)
    {
        paint.setColor(color);
    }

    /**
     * Any style other than STROKE, including FILL_AND_STROKE, is stored as FILL.
     */
    public void setFillBorder(Style style)
    {
        if (style == Style.STROKE)
        {
            paint.setStyle(Style.STROKE);
        } else
        {
            paint.setStyle(Style.FILL);
        }
    }

    public void setOnCurrentShapeChangedListener(OnCurrentShapeChangedListener listener)
    {
        this.shapeChangedListener = listener;
    }

    public void setOnOnceDrawCompletedListener(OnOnceDrawCompletedListener listener)
    {
        this.drawCompletedListener = listener;
    }

    public void setOnOnceMoveCompletedListener(OnOnceMoveCompletedListener listener)
    {
        this.moveCompletedListener = listener;
    }

    /**
     * Leaves shapeArgs unchanged, so earlier arguments still apply to SvgPath and Image.
     */
    public void setShapeType(ShapeType shapeType)
    {
        this.shapeType = shapeType;
    }

    public void setStroke(float stroke)
    {
        paint.setStrokeWidth(stroke);
    }

    /**
     * Serializes a layer element with format 1 and the view's current width and height, so
     * loadLayer can rescale, and a single shapes child in which each shape writes its own part in
     * list order. Returns null if the serializer throws an IOException.
     */
    public String toXml()
    {
        String content = null;
        try
        {
            StringWriter writer = new StringWriter();
            XmlSerializer serializer;
            serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "layer");
            // Format 1 is the only number loadLayer reads.
            serializer.attribute(null, "version", "" + 1);
            serializer.attribute(null, "width", "" + this.getWidth());
            serializer.attribute(null, "height", "" + this.getHeight());
            {
                serializer.startTag(null, "shapes");
                for (Shape shape : shapes)
                {
                    shape.toXml(serializer);

                }
                serializer.endTag(null, "shapes");
            }
            serializer.endTag(null, "layer");
            serializer.endDocument();
            writer.flush();
            content = writer.getBuffer().toString();
            writer.close();

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return content;
    }

}
