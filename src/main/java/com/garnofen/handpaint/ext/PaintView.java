/*
 * Custom view that keeps a list of bitmap shapes, draws them in list order and lets the user pick
 * one with a tap and drag it. A touch-down selects the topmost shape under the finger and notifies
 * the listener; moves shift that shape by the finger's delta; a touch-up recomputes the bounding
 * box of all shapes. getBitmapCrop cuts that box out of a white render, so it needs at least one
 * touch-up to have run.
 */
package com.garnofen.handpaint.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garnofen.handpaint.HandpaintUtils;

import java.util.ArrayList;

public class PaintView extends View {

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // List order is paint order: later shapes cover earlier ones, and only currentShape gets
        // the border.
        for (Shape shape : shapes) {
            shape.draw(canvas, currentShape == shape);
        }
    }

    public Bitmap getBitmap() {
        // Needs a laid-out view: before layout, width and height are 0 and Bitmap.createBitmap
        // throws IllegalArgumentException.
        return renderBitmap(getWidth(), getHeight());
    }

    public Bitmap getBitmapCrop() {

        Bitmap bitmap = null;
        // No shapes gives null rather than an empty bitmap.
        if (shapes.size() > 0) {
            Bitmap bmp = getBitmap();
            // Clamping writes into minPoint and maxPoint themselves. E.g. one shape at (-20, 30)
            // with a 100x50 box has bounds (-20,30)-(80,80), which become (0,30)-(80,80), so the
            // crop is 80 by 50.
            if (minPoint.x < 0) minPoint.x = 0;
            if (minPoint.y < 0) minPoint.y = 0;

            if (maxPoint.x > bmp.getWidth()) maxPoint.x = bmp.getWidth();
            if (maxPoint.y > bmp.getHeight()) maxPoint.y = bmp.getHeight();

            bitmap = HandpaintUtils.cropBitmap(bmp, minPoint.x, minPoint.y, maxPoint.x - minPoint.x, maxPoint.y - minPoint.y);
        }
        return bitmap;
    }

    public int getColor() {
        return strokePaint.getColor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Cleared first so a tap on empty space leaves nothing selected; on a hit the listener
            // is called twice, first with null and then with the shape.
            setCurrentShape(null);
            // topmost shape under the touch point becomes the current one
            for (int i = shapes.size() - 1; i >= 0; i--) {
                Shape shape = shapes.get(i);
                if (shape.contains((int) event.getX(), (int) event.getY())) {
                    setCurrentShape(shape);
                    // lastTouch is set only on a hit, and MOVE requires currentShape, so a drag
                    // always starts from a point recorded by the same press.
                    lastTouch = new Point((int) event.getX(), (int) event.getY());
                    invalidate();
                    break;
                }
            }
            // Redraws even on a miss so the previous selection's border goes away.
            invalidate();
            return true;
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            // Bounds are recomputed on every up, whether or not anything moved; before the first
            // up minPoint and maxPoint are still null.
            updateBounds();
        } else if (MotionEvent.ACTION_MOVE == event.getAction() && currentShape != null) {
            Point curPoint = new Point((int) event.getX(), (int) event.getY());
            // Moves by the change since the last event: going from (10,10) to (15,8) shifts the
            // shape by (5,-2).
            currentShape.move(curPoint.x - lastTouch.x, curPoint.y - lastTouch.y);
            lastTouch = curPoint;
            invalidate();
        }
        return true;
    }

    public void setColor(int color) {
        this.strokePaint.setColor(color);
    }

    public void setOnShapeChangeListener(OnShapeChangeListener listener) {
        this.onShapeChangeListener = listener;
    }

    public interface OnShapeChangeListener {
        void onShapeChanged(Shape shape);
    }

    class ShapeSize {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * The displayed box is size times percent / 100, e.g. width 200 at 50 percent gives 100 px;
     * draw paints the bitmap at its own size and scales only the border and the hit area.
     */
    public class Shape {
        private Point position;
        private ShapeSize size;
        private Paint bitmapPaint;
        private Paint borderPaint;
        private Bitmap bitmap;

        private int widthPercent;
        private int heightPercent;

        public Point getPosition() {
            return position;
        }

        public void draw(Canvas canvas, boolean isCurrentShape) {
            canvas.drawBitmap(bitmap, position.x, position.y, bitmapPaint);
            if (isCurrentShape) {
                // Integer math truncates: width 199 at 33 percent gives 6567 / 100 = 65.
                canvas.drawRect(position.x, position.y, position.x + size.getWidth() * widthPercent / 100,
                        position.y + size.getHeight() * heightPercent / 100, borderPaint);
            }
        }

        public boolean contains(int x, int y) {
            return x >= position.x
                    && x <= position.x + size.getWidth() * widthPercent / 100
                    && y >= position.y
                    && y <= position.y + size.getHeight() * heightPercent / 100;
        }

        public ShapeSize getSize() {
            return size;
        }

        public void move(int x, int y) {
            position.x += x;
            position.y += y;
        }

        public int getWidthPercent() {
            return widthPercent;
        }

        public int getHeightPercent() {
            return heightPercent;
        }
    }

    private OnShapeChangeListener onShapeChangeListener;
    private Paint strokePaint;
    private Point lastTouch;
    private Shape currentShape;
    private ArrayList<Shape> shapes;
    private Point minPoint;
    private Point maxPoint;
    public PaintView(Context context) {
        super(context);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        shapes = new ArrayList<>();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(Color.BLACK);
    }

    // bounding box of all shapes, used for cropping
    private void updateBounds() {
        // Min starts at Integer.MAX_VALUE and max at 0, so with no shapes the box stays inverted,
        // and a shape lying wholly left of or above 0 cannot pull the maximum below 0.
        minPoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        maxPoint = new Point(0, 0);
        for (Shape shape : shapes) {
            int minX = shape.getPosition().x;
            int minY = shape.getPosition().y;
            // This uses float math, whereas contains and draw divide as integers; for the same
            // inputs the two can differ by a pixel.
            int maxX = shape.getPosition().x + (int) (shape.getSize().width / 100.0F * shape.getWidthPercent());
            int maxY = shape.getPosition().y + (int) (shape.getSize().height / 100.0F * shape.getHeightPercent());
            if (minX < minPoint.x) minPoint.x = minX;
            if (minY < minPoint.y) minPoint.y = minY;
            if (maxX > maxPoint.x) maxPoint.x = maxX;
            if (maxY > maxPoint.y) maxPoint.y = maxY;
        }
    }

    private void setCurrentShape(Shape shape) {
        this.currentShape = shape;
        // Called on every touch-down, even when the shape is unchanged, so the listener sees
        // repeats and null.
        if (onShapeChangeListener != null) {
            onShapeChangeListener.onShapeChanged(shape);
        }
    }

    public Bitmap renderBitmap(int width, int height) {
        // ARGB_8888 filled white, then every shape drawn without its selection border, so the
        // export never shows the highlight.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(result);
        for (Shape shape : shapes) {
            shape.draw(canvas, false);
        }
        return result;
    }

}
