/*
 * Base type for the drawable figures. It owns the drawing paint, a grey dashed paint for the
 * selection outline and the Context, and it declares the draw, XML, hit-test and move operations
 * that subclasses implement. The one-argument constructor uses a black stroke of width 2.
 */
package com.garnofen.handpaint.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.garnofen.handpaint.HandpaintUtils;

import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * 图形基类
 */
public abstract class Shape {
    private Paint paint; //画笔
    private Paint boundsPaint; //绘制大小范围画笔
    private Context context;

    public Shape(Context context) {
        this(context, Color.BLACK, 2, Paint.Style.STROKE);
    }

    public Shape(Context context, int color, int stroke, Paint.Style style) {
        paint = new Paint();
        this.paint.setStyle(style);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(stroke);
        this.context = context;

        // Dash and gap are both 10 dp converted to pixels, giving an even dashed line; phase 0
        // starts on a dash.
        final int length = HandpaintUtils.dpToPx(context, 10.0F);
        DashPathEffect dash = new DashPathEffect(new float[]{length, length}, 0);
        boundsPaint = new Paint();
        boundsPaint.reset();
        boundsPaint.setStyle(Paint.Style.STROKE);
        boundsPaint.setStrokeWidth(1);
        boundsPaint.setColor(Color.GRAY);
        boundsPaint.setAntiAlias(true);
        boundsPaint.setPathEffect(dash);
    }

    /**
     * 设置画笔
     */
    public void setPaint(Paint paint) {
        // The passed Paint is shared, so changes made through getPaint also reach the caller's
        // object.
        this.paint = paint;
    }

    /**
     * 绘图
     *
     * @param bounds 是否以大小范围绘图，以选中的图形会以虚线框出
     */
    public abstract void draw(Canvas canvas, boolean bounds);

    /**
     * 序列化成XML
     */
    public abstract void toXml(XmlSerializer serializer);

    /**
     * 从XML数据中解析出绘图信息
     *
     * @param sx   X轴放大系数
     * @param sy   Y轴放大系数
     */
    public abstract void fromXml(Node node, float sx, float sy);

    /**
     * 点击测试
     *
     * @return ture 表示x,y点在绘图范围以内
     */
    public abstract boolean hitTest(int x, int y);

    /**
     * 移动绘图
     */
    public abstract void move(int x, int y);

    public Context getContext() {
        return context;
    }

    /**
     * Subclasses change colour, width and style on this same object, including in fromXml.
     */
    public Paint getPaint() {
        return paint;
    }

    public Paint getBoundsPaint() {
        return boundsPaint;
    }
}
