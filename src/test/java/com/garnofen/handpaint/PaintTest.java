/*
 * Robolectric tests of ActPaint and its HandPaintView, run with native graphics so drawn pixels
 * can be read back from the view's bitmap. setUp starts a fresh screen; tests pick a shape through
 * the shape button's list dialog and then drive the view with synthetic touch events. Results are
 * checked through the XML the view saves, parsed into shape elements, through which toolbar
 * buttons are enabled, and through the SugarRecord tables ProductionInfo and ProductionExt, whose
 * data is the layer XML gzipped and Base64-encoded.
 */
package com.garnofen.handpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.garnofen.handpaint.db.ProductionExt;
import com.garnofen.handpaint.db.ProductionInfo;
import com.garnofen.handpaint.ext.HandPaintView;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawing screen, driven through its menu, toolbar, dialogs and touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {
    // Menu entries in the order ActPaint adds them.
    static final int LINE = 0, CURVE = 1, CIRCLE = 2, OVAL = 3, SQUARE = 4, RECT = 5, TRIANGLE = 6, SVG = 7, PIC = 8;

    private ActivityController<ActPaint> controller;
    /**
     * Reassigned by open, so after a second open every helper acts on the newly started screen and
     * its view.
     */
    private ActPaint paint;
    private HandPaintView view;

    @Before
    public void setUp() {
        open(null);
    }

    /**
     * The "openProduction" extra is set only when an id is given; setUp opens a blank screen, and
     * a test can call open again to start a screen on a saved work.
     */
    private void open(String productionId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActPaint.class);
        if (productionId != null) {
            intent.putExtra("openProduction", productionId);
        }
        controller = Robolectric.buildActivity(ActPaint.class, intent).setup();
        paint = controller.get();
        view = paint.findViewById(R.id.paint_handpaintview);
    }

    private void choose(int entry) {
        paint.findViewById(R.id.paint_btn_shape).performClick();
        // clickOnItem picks the entry by index, which is why the entry constants must follow the
        // menu's order; idle lets the work posted by the choice finish.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        TestSupport.idle();
    }

    /**
     * Down time and event time are both now, with no meta state; each event is sent on its own, so
     * a test can build a gesture whose events come with no pause between them.
     */
    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A drag with two moves, through the middle to the end. */
    static void drag(View view, int x0, int y0, int x1, int y1) throws InterruptedException {
        // The middle point uses integer division: a drag from 20,20 to 120,90 moves through 70,55.
        gesture(view, x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1);
    }

    /**
     * Touches through the points (x, y pairs) as one gesture, the moves far enough apart in time
     * for the view's move throttle, then lifts at the last point.
     */
    static void gesture(View view, int... points) throws InterruptedException {
        // points must hold an even number of values, at least two; with a single pair the gesture
        // is only a press and a release at the same point.
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            Thread.sleep(15);
            touch(view, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    private void draw(int entry, int x0, int y0, int x1, int y1) throws InterruptedException {
        choose(entry);
        drag(view, x0, y0, x1, y1);
    }

    /** The shape elements of the view's saved XML. */
    static List<Element> shapes(String xml) throws Exception {
        // Takes the first "shapes" element and casts every child to Element, so the XML must have
        // no text or whitespace between its shapes.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getElementsByTagName("shapes").item(0).getChildNodes();
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private List<String> shapeNames() throws Exception {
        return names(view.toXml());
    }

    /**
     * Tag names in saved order; a rectangle drawn before a circle gives rect, circle.
     */
    private static List<String> names(String xml) throws Exception {
        List<String> names = new ArrayList<>();
        for (Element shape : shapes(xml)) {
            names.add(shape.getTagName());
        }
        return names;
    }

    private boolean enabled(int id) {
        return paint.findViewById(id).isEnabled();
    }

    /**
     * The label shows the width in dp as text, "1" for the starting brush.
     */
    private String strokeText() {
        return ((TextView) paint.findViewById(R.id.paint_view_show_stroke)).getText().toString();
    }

    @Test
    public void eachMenuEntryDrawsItsShape() throws Exception {
        draw(LINE, 20, 20, 120, 90);
        draw(CURVE, 20, 100, 150, 180);
        draw(CIRCLE, 30, 30, 100, 100);
        draw(OVAL, 40, 40, 150, 90);
        draw(SQUARE, 50, 50, 120, 150);
        draw(RECT, 60, 60, 160, 100);
        draw(TRIANGLE, 70, 70, 170, 160);
        // Each drag adds one shape of the chosen type, kept in drawing order.
        assertEquals(List.of("line", "curve", "circle", "oval", "square", "rect", "triangle"), shapeNames());
        assertTrue(view.isChanged());
        assertTrue(enabled(R.id.paint_btn_undo));
    }

    @Test
    public void flatOrTooSmallShapesAreDropped() throws Exception {
        // The line starts and ends at y 50, so it is flat and dropped.
        draw(LINE, 20, 50, 120, 50);
        // This square's drag spans 10 px in x and the circle's 21 px; the kept pair below spans 11
        // and 22 px, so each shape's minimum lies just between.
        draw(SQUARE, 20, 20, 30, 60);
        draw(CIRCLE, 20, 20, 41, 80);
        // The curve gets its move straight after the press, with no pause between the events, and
        // is dropped as well.
        choose(CURVE);
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 60, 60);
        touch(view, MotionEvent.ACTION_UP, 90, 90);
        assertEquals(List.of(), shapeNames());
        // Nothing was kept, so no undo step was recorded either.
        assertFalse(view.canUndo());
        draw(SQUARE, 20, 20, 31, 60);
        draw(CIRCLE, 20, 20, 42, 80);
        assertEquals(List.of("square", "circle"), shapeNames());
    }

    @Test
    public void everyShapeTypeSurvivesTheXmlRoundTrip() throws Exception {
        // A 4x4 red bitmap, encoded below as the img shape's data.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        String paint = " color=\"-65536\" stroke=\"4.0\" style=\"FILL\"";
        String box = " startX=\"5\" startY=\"6\" endX=\"50\" endY=\"60\"" + paint;
        // The line's start lies below and right of its end, so a round trip that swapped the ends
        // would be caught; every other shape type appears once.
        String layer = "<layer version=\"1\" width=\"" + view.getWidth() + "\" height=\"" + view.getHeight() + "\"><shapes>"
                + "<line startX=\"30\" startY=\"40\" endX=\"1\" endY=\"2\"" + paint + " />"
                + "<curve minX=\"1\" minY=\"2\" maxX=\"9\" maxY=\"8\"" + paint + "><p x=\"1\" y=\"8\" /><p x=\"9\" y=\"2\" /></curve>"
                + "<circle startX=\"5\" startY=\"6\" radius=\"7\"" + paint + " />"
                + "<oval" + box + " /><rect" + box + " /><triangle" + box + " />"
                + "<square startX=\"5\" startY=\"6\" size=\"20\"" + paint + " />"
                + "<svg" + box + "><path data=\"M0 0 L10 10 Z\" /><path data=\"M1 1 L2 2 Z\" /></svg>"
                + "<img" + box + " data=\"" + HandpaintUtils.encodeBitmapToBase64(picture) + "\" /></shapes></layer>";
        view.loadLayer(layer);
        // Descriptions are compared rather than text, so formatting may differ but every shape,
        // attribute and child must come back.
        assertEquals(describe(shapes(layer)), describe(shapes(view.toXml())));
    }

    /** Each shape's tag, attributes and children; a picture's JPEG text only as present or not. */
    private static String describe(List<Element> shapes) {
        StringBuilder text = new StringBuilder();
        for (Element shape : shapes) {
            text.append(shape.getTagName());
            for (int i = 0; i < shape.getAttributes().getLength(); i++) {
                org.w3c.dom.Node attribute = shape.getAttributes().item(i);
                boolean picture = shape.getTagName().equals("img") && attribute.getNodeName().equals("data");
                text.append(' ').append(attribute.getNodeName()).append('=')
                        .append(picture ? !attribute.getNodeValue().isEmpty() : attribute.getNodeValue());
            }
            List<Element> children = new ArrayList<>();
            // Children are described the same way, so a curve's points and an svg's paths are
            // compared in order.
            for (int i = 0; i < shape.getChildNodes().getLength(); i++) {
                children.add((Element) shape.getChildNodes().item(i));
            }
            text.append(" [").append(describe(children)).append("]\n");
        }
        return text.toString();
    }

    @Test
    public void svgEntryAsksForATemplateAndDrawsIt() throws Exception {
        choose(SVG);
        // The SVG entry starts ActChooseShape for a result; receiveResult then feeds back the
        // answer that screen would give, code 100 with the template data.
        Intent request = shadowOf(paint).getNextStartedActivityForResult().intent;
        assertEquals(ActChooseShape.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("chooseTemplate", false));
        // The first path outlines a 1024 by 1024 square, so scaled into the dragged box it covers
        // the whole box; the second path is kept as well.
        shadowOf(paint).receiveResult(request, 100, new Intent().putExtra("DataKeyTemplateData",
                "M0 0 L1024 0 L1024 1024 L0 1024 Z\r\nM0 0 L10 10 Z"));
        drag(view, 20, 20, 120, 120);
        Element svg = shapes(view.toXml()).get(0);
        assertEquals("svg", svg.getTagName());
        assertEquals(2, svg.getElementsByTagName("path").getLength());
        // The template covers its whole box, so the middle of the box takes the brush colour.
        Bitmap bitmap = view.getBitmap();
        // 70,70 is the middle of the box from 20,20 to 120,120; 150,150 lies outside it and stays
        // white.
        assertEquals(Color.BLACK, bitmap.getPixel(70, 70));
        assertEquals(Color.WHITE, bitmap.getPixel(150, 150));
    }

    /** A 40x30 red PNG in the cache folder. */
    private File redPicture() throws Exception {
        File picture = new File(paint.getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void picEntryPicksCropsAndDrawsThePicture() throws Exception {
        choose(PIC);
        Intent pick = shadowOf(paint).getNextStartedActivityForResult().intent;
        // The gallery pick is wrapped in a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File picture = redPicture();
        shadowOf(paint).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(paint).getNextStartedActivityForResult().intent;
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        // The crop screen belongs to the host: its answer names the cropped file.
        shadowOf(paint).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picture)));
        // The crop answer points at the same red file, so the drawn picture is plain red.
        drag(view, 10, 10, 90, 70);
        assertEquals(List.of("img"), shapeNames());
        // 50,40 lies inside the box from 10,10 to 90,70.
        assertEquals(Color.RED, view.getBitmap().getPixel(50, 40));
    }

    @Test
    public void pictureDrawnUpAndLeftShowsAndAnUnreadableOneDoesNotCrash() throws Exception {
        File picture = redPicture();
        // Setting the picture path directly skips the pick and crop steps.
        view.setShapeTypeWithArgs(HandPaintView.ShapeType.Image, picture.getPath());
        view.startPainting();
        // Dragging from bottom right to top left still covers the box from 10,10 to 90,70.
        drag(view, 90, 70, 10, 10);
        assertEquals(Color.RED, view.getBitmap().getPixel(50, 40));

        File text = new File(paint.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(text.toPath(), "no picture".getBytes());
        // A text file cannot be decoded as a picture; the shape is still kept, giving two img
        // entries, and nothing throws.
        view.setShapeTypeWithArgs(HandPaintView.ShapeType.Image, text.getPath());
        view.startPainting();
        drag(view, 100, 100, 150, 150);
        assertEquals(List.of("img", "img"), shapeNames());
    }

    @Test
    public void boxShapesKeepThePressPointAsACornerWhenTheDragChangesQuadrant() throws Exception {
        List<String> boxes = new ArrayList<>();
        for (HandPaintView.ShapeType type : new HandPaintView.ShapeType[]{HandPaintView.ShapeType.Rect,
                HandPaintView.ShapeType.Oval, HandPaintView.ShapeType.Triangle, HandPaintView.ShapeType.SvgPath}) {
            view.setShapeTypeWithArgs(type, "M0 0 L10 10 Z");
            view.startPainting();
            // Both gestures press at 100,100 and pass through one quadrant before releasing in the
            // opposite one; the box keeps the press point as a corner and takes the release
            // quadrant, so releasing at 50,150 gives 50,100 to 100,150.
            gesture(view, 100, 100, 150, 50, 50, 150);
            view.startPainting();
            gesture(view, 100, 100, 50, 150, 150, 50);
            // The expected boxes for the two gestures, in drawing order, added once per type.
            boxes.add("50,100,100,150");
            boxes.add("100,50,150,100");
        }
        List<String> drawn = new ArrayList<>();
        for (Element shape : shapes(view.toXml())) {
            drawn.add(shape.getAttribute("startX") + "," + shape.getAttribute("startY") + ","
                    + shape.getAttribute("endX") + "," + shape.getAttribute("endY"));
        }
        assertEquals(boxes, drawn);
    }

    @Test
    public void aShapeReleasedJustBeforeTheNextGestureDoesNotEndIt() throws Exception {
        draw(RECT, 100, 100, 200, 160);
        choose(LINE);
        // This press comes while the rectangle's delayed clear is still pending.
        touch(view, MotionEvent.ACTION_DOWN, 20, 300);
        // The release of the rectangle set a clear of the current shape 1.5 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Thread.sleep(15);
        // The move after the delay must still belong to the line begun by the press, so the result
        // holds both shapes.
        touch(view, MotionEvent.ACTION_MOVE, 90, 360);
        touch(view, MotionEvent.ACTION_UP, 90, 360);
        assertEquals(List.of("rect", "line"), shapeNames());
    }

    @Test
    public void scalingAnImmutablePictureToItsOwnSizeKeepsItUsable() {
        // Android's scaling can hand back the same immutable bitmap when the size is unchanged, so
        // the result, possibly the input itself, has to stay unrecycled.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(HandpaintUtils.scaleBitmap(picture, 8, 8).isRecycled());
    }

    @Test
    public void tapSelectsDragMovesAndEmptyTapRestoresTheBrush() throws Exception {
        draw(RECT, 100, 100, 200, 160);
        // A press inside the rectangle selects it: the shape, save and undo buttons turn off while
        // the style button stays on, and the label shows the shape's own width.
        touch(view, MotionEvent.ACTION_DOWN, 150, 130);
        assertFalse(enabled(R.id.paint_btn_shape));
        assertFalse(enabled(R.id.paint_btn_save));
        assertFalse(enabled(R.id.paint_btn_undo));
        assertTrue(enabled(R.id.paint_btn_stroke_style));
        // The rectangle was drawn 2 px wide, shown here converted to dp.
        assertEquals(HandpaintUtils.pxToDp(paint, 2) + "", strokeText());
        touch(view, MotionEvent.ACTION_MOVE, 170, 140);
        touch(view, MotionEvent.ACTION_UP, 170, 140);
        // Moving by 20,10 shifts the box from 100,100 to 120,110.
        Element rect = shapes(view.toXml()).get(0);
        assertEquals("120", rect.getAttribute("startX"));
        assertEquals("110", rect.getAttribute("startY"));
        assertTrue(enabled(R.id.paint_btn_undo));

        // A press and release on empty canvas drops the selection and brings back the buttons and
        // the brush's width label.
        touch(view, MotionEvent.ACTION_DOWN, 10, 300);
        touch(view, MotionEvent.ACTION_UP, 10, 300);
        assertTrue(enabled(R.id.paint_btn_shape));
        assertTrue(enabled(R.id.paint_btn_save));
        assertEquals("1", strokeText());

        // A line can't be filled, so its style button is disabled while it is selected.
        draw(LINE, 20, 300, 90, 360);
        touch(view, MotionEvent.ACTION_DOWN, 50, 330);
        assertFalse(enabled(R.id.paint_btn_stroke_style));
    }

    private void pickStroke(int index) {
        paint.findViewById(R.id.paint_btn_stroke).performClick();
        MaterialDialog dialog = TestSupport.latestDialog();
        // Selecting the index then pressing the positive button confirms it as a user would.
        dialog.setSelectedIndex(index);
        TestSupport.click(dialog, DialogAction.POSITIVE);
    }

    @Test
    public void strokeWidthChangesTheBrushOrOnlyTheSelectedShape() throws Exception {
        String[] widths = paint.getResources().getStringArray(R.array.arr_stroke);
        // Index 3 of the stroke list; the brush width becomes that entry, read as dp and converted
        // to px.
        pickStroke(3);
        assertEquals(widths[3], strokeText());
        float brush = HandpaintUtils.dpToPx(paint, Integer.parseInt(widths[3]));
        assertEquals(brush, view.getStroke(), 0);
        draw(RECT, 100, 100, 200, 160);
        assertEquals(brush + "", shapes(view.toXml()).get(0).getAttribute("stroke"));

        // With the rectangle selected the chosen width goes to that shape only, and the brush
        // keeps the width picked before.
        touch(view, MotionEvent.ACTION_DOWN, 150, 130);
        pickStroke(5);
        assertEquals((float) HandpaintUtils.dpToPx(paint, Integer.parseInt(widths[5])) + "",
                shapes(view.toXml()).get(0).getAttribute("stroke"));
        assertEquals(brush, view.getStroke(), 0);
    }

    @Test
    public void styleToggleFillsTheBrushOrOnlyTheSelectedShape() throws Exception {
        // With nothing selected the toggle switches the brush between STROKE and FILL.
        paint.findViewById(R.id.paint_btn_stroke_style).performClick();
        assertEquals(Paint.Style.FILL, view.getFillBorder());
        draw(CIRCLE, 100, 100, 160, 160);
        assertEquals("FILL", shapes(view.toXml()).get(0).getAttribute("style"));
        paint.findViewById(R.id.paint_btn_stroke_style).performClick();
        assertEquals(Paint.Style.STROKE, view.getFillBorder());

        // On the selected circle the toggle goes from FILL to STROKE to FILL_AND_STROKE, while the
        // brush stays at STROKE.
        touch(view, MotionEvent.ACTION_DOWN, 120, 120);
        paint.findViewById(R.id.paint_btn_stroke_style).performClick();
        assertEquals("STROKE", shapes(view.toXml()).get(0).getAttribute("style"));
        paint.findViewById(R.id.paint_btn_stroke_style).performClick();
        assertEquals("FILL_AND_STROKE", shapes(view.toXml()).get(0).getAttribute("style"));
        assertEquals(Paint.Style.STROKE, view.getFillBorder());
    }

    private ColorChooserDialog openColorChooser() {
        paint.findViewById(R.id.paint_btn_color).performClick();
        TestSupport.idle();
        // The chooser is a dialog fragment, so it is found among the activity's fragments once the
        // click's work has run.
        for (Object fragment : paint.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ColorChooserDialog) {
                return (ColorChooserDialog) fragment;
            }
        }
        throw new AssertionError("no colour chooser shown");
    }

    @Test
    public void colourGoesToTheBrushOrOnlyTheSelectedShape() throws Exception {
        // The chooser answers through the activity's callback, as it does on its done button.
        paint.onColorSelection(openColorChooser(), Color.RED);
        draw(RECT, 100, 100, 200, 160);
        assertEquals(Color.RED + "", shapes(view.toXml()).get(0).getAttribute("color"));

        touch(view, MotionEvent.ACTION_DOWN, 150, 130);
        // The colour swatch keeps its colour in its tag; selecting a shape shows that shape's
        // colour there.
        assertEquals(Color.RED, paint.findViewById(R.id.paint_view_show_color).getTag());
        paint.onColorSelection(openColorChooser(), Color.BLUE);
        assertEquals(Color.BLUE + "", shapes(view.toXml()).get(0).getAttribute("color"));
        touch(view, MotionEvent.ACTION_UP, 150, 130);

        // Back to the brush: it kept red.
        touch(view, MotionEvent.ACTION_DOWN, 10, 300);
        assertEquals(Color.RED, paint.findViewById(R.id.paint_view_show_color).getTag());
        draw(LINE, 20, 300, 90, 360);
        assertEquals(Color.RED + "", shapes(view.toXml()).get(1).getAttribute("color"));
    }

    @Test
    public void undoAndRedoStepThroughTheEdits() throws Exception {
        draw(RECT, 100, 100, 200, 160);
        draw(CIRCLE, 30, 30, 100, 100);
        // Each undo removes the latest shape and turns redo on; undo turns off once nothing is
        // left.
        paint.findViewById(R.id.paint_btn_undo).performClick();
        assertEquals(List.of("rect"), shapeNames());
        assertTrue(enabled(R.id.paint_btn_redo));
        paint.findViewById(R.id.paint_btn_undo).performClick();
        assertEquals(List.of(), shapeNames());
        assertFalse(enabled(R.id.paint_btn_undo));
        paint.findViewById(R.id.paint_btn_redo).performClick();
        paint.findViewById(R.id.paint_btn_redo).performClick();
        assertEquals(List.of("rect", "circle"), shapeNames());
        assertFalse(enabled(R.id.paint_btn_redo));
    }

    @Test
    public void undoRedoBoundsAndANewEditDropsTheRedoHistory() throws Exception {
        assertFalse(view.canUndo());
        assertFalse(view.canRedo());
        draw(RECT, 100, 100, 200, 160);
        draw(CIRCLE, 30, 30, 100, 100);
        // The third undo, with nothing left to undo, changes nothing.
        view.undo();
        view.undo();
        view.undo();
        assertEquals(List.of(), shapeNames());
        view.redo();
        assertTrue(view.canRedo());
        // Drawing after an undo drops the remaining redo step, so the later redo does nothing.
        draw(LINE, 20, 300, 90, 360);
        assertFalse(view.canRedo());
        assertEquals(List.of("rect", "line"), shapeNames());
        view.redo();
        assertEquals(List.of("rect", "line"), shapeNames());
    }

    @Test
    public void onlyATapThatMovesAShapeSavesAVersion() throws Exception {
        draw(RECT, 100, 100, 200, 160);
        draw(CIRCLE, 30, 30, 100, 100);
        paint.findViewById(R.id.paint_btn_undo).performClick();
        // After the undo the rectangle is the only shape; a tap that does not move it leaves the
        // redo step in place.
        touch(view, MotionEvent.ACTION_DOWN, 150, 130);
        touch(view, MotionEvent.ACTION_UP, 150, 130);
        assertTrue(view.canRedo());
        touch(view, MotionEvent.ACTION_DOWN, 150, 130);
        // A 10 px move records a new version, which drops redo; undoing it puts the rectangle back
        // at startX 100.
        touch(view, MotionEvent.ACTION_MOVE, 160, 130);
        touch(view, MotionEvent.ACTION_UP, 160, 130);
        assertFalse(view.canRedo());
        view.undo();
        assertEquals("100", shapes(view.toXml()).get(0).getAttribute("startX"));
    }

    @Test
    public void clearAsksFirstAndClearsOnYes() throws Exception {
        draw(RECT, 100, 100, 200, 160);
        paint.findViewById(R.id.paint_btn_clear).performClick();
        // The negative answer keeps the drawing.
        TestSupport.click(TestSupport.latestDialog(), DialogAction.NEGATIVE);
        assertEquals(List.of("rect"), shapeNames());
        paint.findViewById(R.id.paint_btn_clear).performClick();
        TestSupport.click(TestSupport.latestDialog(), DialogAction.POSITIVE);
        assertEquals(List.of(), shapeNames());
        // Clearing is itself an edit, so it can be undone.
        assertTrue(view.canUndo());
    }

    @Test
    public void saveStoresANewWorkThenUpdatesIt() throws Exception {
        draw(RECT, 100, 100, 200, 160);
        // The first save creates a ProductionInfo with a preview image and a ProductionExt with
        // the same pid holding the gzipped, Base64-encoded XML.
        paint.findViewById(R.id.paint_btn_save).performClick();
        TestSupport.idle();
        assertEquals(paint.getString(R.string.dialog_content_save_ok), TestSupport.content(TestSupport.latestDialog()));
        assertFalse(view.isChanged());
        List<ProductionInfo> infos = ProductionInfo.listAll(ProductionInfo.class);
        assertEquals(1, infos.size());
        assertNotNull(infos.get(0).getImage());
        ProductionExt ext = ProductionExt.find(ProductionExt.class, "pid=?", infos.get(0).getPid()).get(0);
        assertEquals(List.of("rect"), names(HandpaintUtils.gzipDecompressFromBase64(ext.getDataStr())));

        draw(CIRCLE, 30, 30, 100, 100);
        paint.findViewById(R.id.paint_btn_save).performClick();
        // The second save updates the same work instead of adding a row.
        assertEquals(1, ProductionInfo.count(ProductionInfo.class));
        ext = ProductionExt.find(ProductionExt.class, "pid=?", infos.get(0).getPid()).get(0);
        assertEquals(List.of("rect", "circle"), names(HandpaintUtils.gzipDecompressFromBase64(ext.getDataStr())));
    }

    @Test
    public void openingASavedWorkLoadsItAndSavingUpdatesThatWork() throws Exception {
        draw(TRIANGLE, 70, 70, 170, 160);
        // The work is stored straight into both tables with modify date 5, its data the XML of the
        // triangle drawn on the first screen.
        ProductionInfo info = new ProductionInfo();
        info.setPid("work-1");
        info.setTitle("Mine");
        info.setModifyDate(5);
        info.save();
        ProductionExt ext = new ProductionExt();
        ext.setPid("work-1");
        ext.setDataStr(HandpaintUtils.gzipCompressToBase64(view.toXml()));
        ext.save();

        // Opening by pid starts a new screen; the main looper then runs for 250 ms before the
        // loaded layer is checked.
        open("work-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(List.of("triangle"), shapeNames());
        draw(LINE, 20, 300, 90, 360);
        paint.findViewById(R.id.paint_btn_save).performClick();
        assertEquals(1, ProductionInfo.count(ProductionInfo.class));
        // Saving keeps a single work and moves its modify date past 5.
        assertTrue(ProductionInfo.findById(ProductionInfo.class, info.getId()).getModifyDate() > 5);
        ext = ProductionExt.find(ProductionExt.class, "pid=?", "work-1").get(0);
        assertEquals(List.of("triangle", "line"), names(HandpaintUtils.gzipDecompressFromBase64(ext.getDataStr())));
    }

    @Test
    public void pictureGoesToTheGallery() throws Exception {
        draw(RECT, 100, 100, 200, 160);
        paint.findViewById(R.id.paint_btn_save_image).performClick();
        assertEquals(paint.getString(R.string.dialog_content_picture_saved), TestSupport.content(TestSupport.latestDialog()));
        // The picture goes in as a JPEG through the MediaStore images URI, read back from the
        // shadow content resolver.
        org.robolectric.shadows.ShadowContentResolver.InsertStatement insert =
                shadowOf(paint.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void backAsksOnlyWithUnsavedChanges() throws Exception {
        // With no changes, back finishes at once.
        paint.onBackPressed();
        assertTrue(paint.isFinishing());

        open(null);
        draw(RECT, 100, 100, 200, 160);
        // After drawing, back shows the unsaved-changes dialog instead, and only its positive
        // answer closes the screen.
        paint.onBackPressed();
        assertFalse(paint.isFinishing());
        MaterialDialog dialog = TestSupport.latestDialog();
        assertEquals(paint.getString(R.string.dialog_content_changed_without_save), TestSupport.content(dialog));
        TestSupport.click(dialog, DialogAction.POSITIVE);
        assertTrue(paint.isFinishing());
    }
}
