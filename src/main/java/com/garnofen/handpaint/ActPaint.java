/*
 * Runs a drawing editor screen that wires a toolbar and a pop-up shape menu to a HandPaintView and
 * keeps the brush settings (color, stroke width in dp, fill style) in fields. The view reports its
 * selected shape through a listener into currentShape. The color and stroke dialogs copy that into
 * pendingShape when they open, so their result goes either to the selected shape or to the brush.
 * Saved works are two database rows sharing a pid: a ProductionInfo with a JPEG thumbnail and a
 * ProductionExt holding the view's XML, gzip-compressed and Base64-encoded. Opening a saved work
 * posts message 140 to the handler, which loads that XML back. Templates and pictures come from
 * other activities via onActivityResult, and pictures pass through a UCrop crop first.
 */
package com.garnofen.handpaint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomButtons.d;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.Piece.c;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.comm.util.AdError;
import com.garnofen.handpaint.ad.AdManager;
import com.garnofen.handpaint.ad.AdPlacement;
import com.garnofen.handpaint.shape.CircleShape;
import com.garnofen.handpaint.shape.OvalShape;
import com.garnofen.handpaint.shape.RectShape;
import com.garnofen.handpaint.shape.Shape;
import com.garnofen.handpaint.shape.SquareShape;
import com.garnofen.handpaint.shape.TriangleShape;
import com.garnofen.handpaint.db.ProductionExt;
import com.garnofen.handpaint.db.ProductionInfo;
import com.garnofen.handpaint.ext.HandPaintView;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Implements ColorChooserDialog.ColorCallback so the color dialog opened from colorButton reports
 * its choice to onColorSelection.
 */
public class ActPaint extends AppCompatActivity implements ColorChooserDialog.ColorCallback {

    /**
     * Pop-up menu holding the nine entries added in onCreate; shapeButton opens it.
     */
    private BoomMenuButton addMenuButton;

    /**
     * Drawing surface that owns the shapes, the undo/redo history and the unsaved-changes flag
     * that this activity reads and sets.
     */
    private HandPaintView paintView;

    /**
     * The shape-changed listener in onCreate enables and disables these buttons to match whether a
     * shape is selected.
     */
    private ImageButton shapeButton;
    private ImageButton strokeButton;
    private ImageButton strokeStyleButton;
    private ImageButton colorButton;
    private ImageButton redoButton;
    private ImageButton undoButton;
    private ImageButton clearButton;
    private ImageButton saveImageButton;
    private ImageButton saveButton;
    /**
     * Shows a stroke width in dp: the brush width, or the selected shape's width converted back
     * from pixels.
     */
    private TextView strokeText;

    /**
     * Its tag always holds the shown color as an Integer and is set together with the background;
     * new shapes and the chooser's preselection read the color from the tag.
     */
    private View colorPreview;

    /**
     * Entries of R.array.arr_stroke, each parsed with Integer.parseInt as a width in dp, so every
     * entry must be an integer string.
     */
    private String[] strokeOptions;

    /**
     * Brush width in dp; onCreate sets it from the first option, and the view receives the pixel
     * value instead.
     */
    private int strokeWidth = 0;
    /**
     * Index of the last brush width chosen, preselected when the stroke dialog opens.
     */
    private int strokeIndex = 0;
    /**
     * Brush color, kept apart from the preview so deselecting a shape can restore it.
     */
    private int currentColor = Color.BLACK;
    /**
     * Brush style for new shapes, toggled between STROKE and FILL_AND_STROKE while no shape is
     * selected.
     */
    private Paint.Style fillStyle = Paint.Style.STROKE;

    /**
     * Pid of the work being edited; null or empty means a work not yet saved, and the first save
     * fills it in.
     */
    private String productionId;

    /**
     * Shape currently selected in the view, or null, mirrored from the view's shape-changed
     * listener.
     */
    private Shape currentShape;
    /**
     * Copy of currentShape taken when the color or stroke dialog opens, cleared once applied; each
     * dialog opening reassigns it.
     */
    private Shape pendingShape;

    /**
     * Dismissal needs no action; pendingShape is reassigned the next time either dialog opens.
     */
    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {

    }

    /**
     * Non-null pendingShape: only that shape's paint is recoloured and the work is marked changed.
     * Otherwise the brush color, kept in currentColor, and the preview dot change.
     */
    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int color) {
        if (pendingShape == null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(color);
            // Same 12 dp oval dot as built in onCreate and in the shape-changed listener, so the
            // preview looks the same in every state.
            int size = HandpaintUtils.dpToPx(ActPaint.this, 12);
            gd.setSize(size, size);
            colorPreview.setBackground(gd);
            // The tag must change with the background, because starting a new shape reads the
            // color from the tag, not from currentColor.
            colorPreview.setTag(color);
            currentColor = color;
            paintView.setColor(color);
        } else {
            pendingShape.getPaint().setColor(color);
            // The paint is changed directly on the shape, so the work is flagged here to make
            // onBackPressed ask before leaving.
            paintView.setChanged(true);
            // Cleared so a later brush color choice is not applied to this shape.
            pendingShape = null;
            paintView.invalidate();
        }
    }

    /**
     * Handles three requests: 100 for the template chooser, which must answer with result code
     * 100; 110 for the picture picker; and UCrop.REQUEST_CROP for the crop started after picking.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            //选择模板
            if (resultCode == 100) {
                // Template text is split on CRLF into one argument per line, e.g. "A\r\nB" gives
                // {"A", "B"}, passed as the SvgPath shape's arguments.
                String result = data.getStringExtra("DataKeyTemplateData");
                Log.d("ActPaint", "onActivityResult: " + result);
                paintView.setShapeTypeWithArgs(HandPaintView.ShapeType.SvgPath, result.split("\r\n"));
                // Uses the preview's color as the menu entries do, then starts painting the
                // template.
                paintView.setColor((Integer) colorPreview.getTag());
                paintView.startPainting();
            }
        } else if (requestCode == 110) {
            // 选择图片
            if (resultCode == RESULT_OK && requestCode == 110) {
                // The crop result is capped at 300 dp on each side and written to the cache file
                // "img_crop", which each crop reuses; UCrop answers with REQUEST_CROP.
                Uri uri = data.getData();
                int maxSize = HandpaintUtils.dpToPx(ActPaint.this, 300);
                UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), "img_crop")))
                        .withMaxResultSize(maxSize, maxSize)
                        .start(ActPaint.this);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // 裁剪完成
            if (resultCode == RESULT_OK) {
                // The cropped file's path is the only argument of the Image shape.
                final Uri resultUri = UCrop.getOutput(data);
                paintView.setShapeTypeWithArgs(HandPaintView.ShapeType.Image, new String[]{resultUri.getPath()});
                paintView.startPainting();
            }
        }

    }

    /**
     * Asks for confirmation only when the view reports unsaved changes; "yes" leaves without
     * saving and "no" keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        if (paintView.isChanged()) {
            new MaterialDialog.Builder(ActPaint.this)
                    .title(R.string.dialog_title_system_alert)
                    .content(R.string.dialog_content_changed_without_save)
                    .positiveText(R.string.btn_yes)
                    .negativeText(R.string.btn_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    }).show();
        } else {
            finish();
        }

    }

    /**
     * Built with the no-argument constructor, so it is tied to the Looper of the thread that
     * creates the activity, and each message is handled there. Codes: 100 save succeeded, 110 save
     * failed, 120 load a layer from the bundle, 130 load failed then finish, 140 load the saved
     * work for productionId.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                new MaterialDialog.Builder(ActPaint.this)
                        .title(R.string.dialog_title_system_alert)
                        .content(R.string.dialog_content_save_ok)
                        .positiveText(R.string.btn_ok)
                        .show();
                // Resetting the flag after a save lets onBackPressed finish without asking.
                paintView.setChanged(false);
            } else if (msg.what == 110) {
                new MaterialDialog.Builder(ActPaint.this)
                        .title(R.string.dialog_title_system_alert)
                        .content(R.string.dialog_content_save_fail)
                        .positiveText(R.string.btn_ok)
                        .show();
            }
            else if (msg.what == 120) {
                // The bundle key "FildData" must match the key used by whoever sends message 120.
                String data = msg.getData().getString("FildData");
                paintView.loadLayer(data);
            }
            else if (msg.what == 130) {
                new MaterialDialog.Builder(ActPaint.this)
                        .title(R.string.dialog_title_system_alert)
                        .content(R.string.dialog_content_load_file_fail)
                        .positiveText(R.string.btn_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        })
                        .show();
            } else if (msg.what == 140) {
                //加载已保存的作品
                List<ProductionExt> list = ProductionExt.find(ProductionExt.class, "pid=?", productionId);
                // Only the first ProductionExt with this pid is loaded; with no row the canvas
                // stays as it is. The stored string is decompressed from gzip plus Base64 back
                // into the view's XML.
                if (list != null && list.size() > 0) {
                    if (HandpaintUtils.debugLogEnabled) {
                        // With debug logging on, the data is decompressed a second time just for
                        // this log line.
                        Log.d("ActPaint", "deserialize: " + HandpaintUtils.gzipDecompressFromBase64(list.get(0).getDataStr()));
                    }
                    paintView.loadLayer(HandpaintUtils.gzipDecompressFromBase64(list.get(0).getDataStr()));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.lay_paint);

        Intent intent = getIntent();
        // The "openProduction" extra carries the pid of a saved work to reopen; without it the
        // screen starts a new work.
        productionId = intent.getStringExtra("openProduction");
        Log.d("ActPaint", "currentProduction: " + productionId);

        paintView = this.findViewById(R.id.paint_handpaintview);
        // Starts the view with an empty undo/redo history.
        paintView.resetVersions();
        // After each finished stroke, and after each finished move below, the redo and undo
        // buttons are refreshed from the view's history.
        paintView.setOnOnceDrawCompletedListener(new HandPaintView.OnOnceDrawCompletedListener() {
            @Override
            public void onDrawCompleted() {
                redoButton.setEnabled(paintView.canRedo());
                undoButton.setEnabled(paintView.canUndo());
            }
        });

        paintView.setOnOnceMoveCompletedListener(new HandPaintView.OnOnceMoveCompletedListener() {
            @Override
            public void onMoveCompleted() {
                redoButton.setEnabled(paintView.canRedo());
                undoButton.setEnabled(paintView.canUndo());
            }
        });

        // No selection restores the brush settings and enables the buttons. A selection shows that
        // shape's style, width and color, and disables starting shapes, undo, redo and saving
        // until it is deselected.
        paintView.setOnCurrentShapeChangedListener(new HandPaintView.OnCurrentShapeChangedListener() {
            @Override
            public void onCurrentShapeChanged(Shape newShape) {
                Log.e("ActPaint", "setOnCurrentShapeChangedListener: ");
                if (newShape == null) {
                    currentShape = null;
                    if (fillStyle == Paint.Style.STROKE) {
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_border);
                    } else {
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_fill);
                    }
                    // The brush width is kept in dp, so it is shown as is.
                    strokeText.setText(strokeWidth + "");
                    GradientDrawable gd = new GradientDrawable();
                    gd.setShape(GradientDrawable.OVAL);
                    gd.setColor(currentColor);
                    int size = HandpaintUtils.dpToPx(ActPaint.this, 12);
                    gd.setSize(size, size);
                    colorPreview.setBackground(gd);
                    // Restores the tag to the brush color, so the next new shape does not take the
                    // color of the shape just deselected.
                    colorPreview.setTag(currentColor);

                    // Enables all these buttons, redo and undo included, whatever the history
                    // holds; clearButton is never touched by this listener.
                    shapeButton.setEnabled(true);
                    strokeButton.setEnabled(true);
                    strokeStyleButton.setEnabled(true);
                    redoButton.setEnabled(true);
                    undoButton.setEnabled(true);
                    colorButton.setEnabled(true);
                    saveButton.setEnabled(true);
                } else {
                    currentShape = newShape;
                    if (currentShape.getPaint().getStyle() == Paint.Style.STROKE) {
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_border);
                    } else {
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_fill);
                    }
                    // A shape's paint holds its width in pixels, because the stroke dialog passes
                    // dpToPx values, so it is converted back to dp for the label.
                    int stroke = HandpaintUtils.pxToDp(ActPaint.this, currentShape.getPaint().getStrokeWidth());
                    strokeText.setText(stroke + "");

                    GradientDrawable gd = new GradientDrawable();
                    gd.setShape(GradientDrawable.OVAL);
                    gd.setColor(currentShape.getPaint().getColor());
                    int size = HandpaintUtils.dpToPx(ActPaint.this, 12);
                    gd.setSize(size, size);
                    colorPreview.setBackground(gd);
                    // While a shape is selected the tag holds its color, which the chooser then
                    // preselects.
                    colorPreview.setTag(currentShape.getPaint().getColor());

                    shapeButton.setEnabled(false);
                    colorButton.setEnabled(true);
                    strokeButton.setEnabled(true);
                    // getClass().equals matches these five exact classes only, so subclasses and
                    // every other shape kind get the fill toggle disabled.
                    if (newShape.getClass().equals(CircleShape.class) || newShape.getClass().equals(OvalShape.class)
                            || newShape.getClass().equals(SquareShape.class) || newShape.getClass().equals(RectShape.class)
                            || newShape.getClass().equals(TriangleShape.class)) {
                        strokeStyleButton.setEnabled(true);
                    } else {
                        strokeStyleButton.setEnabled(false);
                    }
                    // Undo, redo and saving stay off while a shape is selected; they come back
                    // when the listener reports null.
                    redoButton.setEnabled(false);
                    undoButton.setEnabled(false);
                    saveButton.setEnabled(false);
                }
            }
        });

        // Nine entries are added below in this order: line, curve, circle, oval, square, rect,
        // triangle, template and picture. Each builder gets a label string, an icon and a click
        // callback.
        addMenuButton = findViewById(R.id.paint_bmbtn_add);
        addMenuButton.setNormalColor(Color.GREEN);
        addMenuButton.setHighlightedColor(Color.BLUE);
        addMenuButton.setPiecePlaceEnum(c.DOT_9_1);
        addMenuButton.setButtonPlaceEnum(d.SC_9_1);
        addMenuButton.setButtonEnum(com.nightonke.boommenu.c.TextOutsideCircle);
        addMenuButton.setDelay(10);
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_line)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_line)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        if (HandpaintUtils.debugLogEnabled) {
                            Log.e("ActPaint", "onBoomButtonClick 直线");
                        }
                        // The seven plain shape entries share this pattern: set the type, apply
                        // the preview's color and start painting. shapeButton is off while a shape
                        // is selected, so this tag normally holds the brush color.
                        paintView.setShapeType(HandPaintView.ShapeType.Line);
                        paintView.setColor((Integer) colorPreview.getTag());
                        paintView.startPainting();
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_curve)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_curve)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        if (HandpaintUtils.debugLogEnabled) {
                            Log.e("ActPaint", "onBoomButtonClick 曲线");
                        }
                        paintView.setShapeType(HandPaintView.ShapeType.Curve);
                        paintView.setColor((Integer) colorPreview.getTag());
                        paintView.startPainting();
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_circle)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_circle)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        if (HandpaintUtils.debugLogEnabled) {
                            Log.e("ActPaint", "onBoomButtonClick 圆形");
                        }
                        paintView.setShapeType(HandPaintView.ShapeType.Circle);
                        paintView.setColor((Integer) colorPreview.getTag());
                        paintView.startPainting();
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_oval)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_oval)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        if (HandpaintUtils.debugLogEnabled) {
                            Log.e("ActPaint", "onBoomButtonClick 椭圆形");
                        }
                        paintView.setShapeType(HandPaintView.ShapeType.Oval);
                        paintView.setColor((Integer) colorPreview.getTag());
                        paintView.startPainting();
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_square)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_square)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        if (HandpaintUtils.debugLogEnabled) {
                            Log.e("ActPaint", "onBoomButtonClick 正方形");
                        }
                        paintView.setShapeType(HandPaintView.ShapeType.Square);
                        paintView.setColor((Integer) colorPreview.getTag());
                        paintView.startPainting();
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_rect)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_rect)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        if (HandpaintUtils.debugLogEnabled) {
                            Log.e("ActPaint", "onBoomButtonClick 矩形");
                        }
                        paintView.setShapeType(HandPaintView.ShapeType.Rect);
                        paintView.setColor((Integer) colorPreview.getTag());
                        paintView.startPainting();
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_triangle)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_triangle)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        if (HandpaintUtils.debugLogEnabled) {
                            Log.e("ActPaint", "onBoomButtonClick 三角");
                        }
                        paintView.setShapeType(HandPaintView.ShapeType.Triangle);
                        paintView.setColor((Integer) colorPreview.getTag());
                        paintView.startPainting();
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_svg)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_svg)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        // The template entry opens ActChooseShape in chooser mode; its answer
                        // arrives in onActivityResult under request code 100.
                        Intent intent = new Intent(ActPaint.this, ActChooseShape.class);
                        intent.putExtra("chooseTemplate", true);
                        startActivityForResult(intent, 100);
                    }
                }));
        addMenuButton.a(new TextOutsideCircleButton.a()
                .a(true)
                .c(Color.WHITE)
                .d(Color.WHITE)
                .e(R.string.shape_pic)
                .f(this.getResources().getColor(R.color.boommenu_item_text))
                .b(R.mipmap.btn_image)
                .a(new com.nightonke.boommenu.BoomButtons.g() {
                    @Override
                    public void a(int index) {
                        // Asks for any openable image through the system chooser; the picked URI
                        // comes back under request code 110.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)//android.intent.action.GET_CONTENT
                                .setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(Intent.createChooser(intent, ActPaint.this.getString(R.string.title_choose_pic)), 110);
                    }
                }));

        //挑选图形
        shapeButton = this.findViewById(R.id.paint_btn_shape);
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the pop-up shape menu.
                addMenuButton.b();
            }
        });

        //保存
        saveButton = this.findViewById(R.id.paint_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Updates the existing rows when productionId names a work whose ProductionInfo
                // and ProductionExt both exist. Otherwise ext stays null and a new work with a
                // fresh pid is created below.
                ProductionExt ext = null;
                if (productionId != null && productionId.length() > 0) {
                    List<ProductionInfo> infos = ProductionInfo.find(ProductionInfo.class, "pid=?", productionId);
                    List<ProductionExt> exts = ProductionExt.find(ProductionExt.class, "pid=?", productionId);
                    if (infos.size() > 0 && exts.size() > 0) {
                        // The thumbnail is the view's bitmap scaled to fit an 80 dp square, stored
                        // as JPEG at quality 80 and encoded with Base64.DEFAULT.
                        int maxSize = HandpaintUtils.dpToPx(ActPaint.this, 80);
                        Bitmap pixelBitmap = HandpaintUtils.scaleBitmap(paintView.getBitmap(), maxSize, maxSize);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        pixelBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        ProductionInfo info = infos.get(0);
                        info.setImageStr(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                        info.setModifyDate(System.currentTimeMillis());
                        info.update();
                        ext = exts.get(0);
                        // The drawing is stored as the view's XML, gzip-compressed and
                        // Base64-encoded; message 140 reverses this when the work is reopened.
                        ext.setDataStr(HandpaintUtils.gzipCompressToBase64(paintView.toXml()));
                        ext.update();
                    }
                }

                // A new work gets a ProductionInfo with creation and modification times, a default
                // title, a not-deleted flag and a thumbnail, saved before the ProductionExt that
                // shares its pid.
                if (ext == null) {
                    ProductionInfo info = new ProductionInfo();
                    // A new work gets a random UUID as pid, and both rows share it. productionId
                    // takes it, so later saves in this screen update this work.
                    info.setPid(UUID.randomUUID().toString());
                    info.setCreateDate(System.currentTimeMillis());
                    info.setModifyDate(System.currentTimeMillis());
                    info.setTitle("未命名作品");
                    info.setDelete(false);
                    int maxSize = HandpaintUtils.dpToPx(ActPaint.this, 80);
                    Bitmap pixelBitmap = HandpaintUtils.scaleBitmap(paintView.getBitmap(), maxSize, maxSize);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    pixelBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    info.setImageStr(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    info.save();

                    ProductionExt ext2 = new ProductionExt();
                    ext2.setPid(info.getPid());
                    ext2.setDataStr(HandpaintUtils.gzipCompressToBase64(paintView.toXml()));
                    ext2.save();
                    productionId = info.getPid();
                }
                // Message 100 shows the success dialog and clears the view's changed flag.
                handler.sendEmptyMessage(100);
            }
        });

        //设置线宽
        strokeButton = this.findViewById(R.id.paint_btn_stroke);
        // The first stroke option is the starting brush width.
        strokeOptions = getResources().getStringArray(R.array.arr_stroke);
        strokeWidth = Integer.parseInt(strokeOptions[0]);
        strokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stroke chosen below goes to this shape when one is selected, otherwise to
                // the brush.
                pendingShape = currentShape;
                new MaterialDialog.Builder(ActPaint.this)
                        .iconRes(R.drawable.btn_paint)
                        .limitIconToDefaultSize()
                        .title(R.string.title_set_stroke)
                        .positiveText(R.string.btn_ok)
                        .negativeText(R.string.btn_cancel)
                        .items(strokeOptions)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                // An option "5" means 5 dp; dpToPx converts it to pixels for the
                                // paint. Returning true accepts the choice.
                                int currentStroke = Integer.parseInt(text.toString());
                                int stroke = HandpaintUtils.dpToPx(ActPaint.this, currentStroke);
                                if (pendingShape == null) {
                                    // Only brush choices update strokeWidth, strokeIndex and the
                                    // label; a shape's new width changes that shape's paint alone.
                                    strokeWidth = currentStroke;
                                    strokeIndex = which;
                                    paintView.setStroke(stroke);
                                    strokeText.setText(strokeWidth + "");
                                } else {
                                    pendingShape.getPaint().setStrokeWidth(stroke);
                                    paintView.setChanged(true);
                                    pendingShape = null;
                                    paintView.invalidate();
                                }
                                return true;
                            }
                        })
                        .show()
                        .setSelectedIndex(strokeIndex);
            }
        });

        //切换描边/填充
        strokeStyleButton = this.findViewById(R.id.paint_btn_stroke_style);
        strokeStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a shape selected its own paint style flips and the view redraws and is
                // marked changed; otherwise the brush style flips and goes to the view for later
                // shapes.
                if (currentShape != null) {
                    Paint.Style style;
                    if (currentShape.getPaint().getStyle() == Paint.Style.STROKE) {
                        style = Paint.Style.FILL_AND_STROKE;
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_fill);
                    } else {
                        style = Paint.Style.STROKE;
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_border);
                    }
                    currentShape.getPaint().setStyle(style);
                    paintView.invalidate();
                    paintView.setChanged(true);
                } else {
                    if (fillStyle == Paint.Style.STROKE) {
                        fillStyle = Paint.Style.FILL_AND_STROKE;
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_fill);
                    } else {
                        fillStyle = Paint.Style.STROKE;
                        strokeStyleButton.setImageResource(R.mipmap.btn_stroke_border);
                    }
                    paintView.setFillBorder(fillStyle);
                }
            }
        });

        //设置颜色
        colorButton = this.findViewById(R.id.paint_btn_color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen color arrives in onColorSelection, which uses pendingShape to choose
                // between shape and brush; the dialog preselects the preview's tag color.
                pendingShape = currentShape;
                new ColorChooserDialog.Builder(ActPaint.this, R.string.title_choose_color)
                        .titleSub(R.string.app_name)
                        .accentMode(false)
                        .doneButton(R.string.btn_ok)
                        .cancelButton(R.string.btn_cancel)
                        .backButton(R.string.btn_back)
                        .preselect((Integer) colorPreview.getTag())
                        .presetsButton(R.string.btn_preset)
                        .allowUserColorInput(true)
                        .customButton(R.string.btn_custom)
                        .show(ActPaint.this);
            }
        });

        //重做
        redoButton = this.findViewById(R.id.paint_btn_redo);
        redoButton.setEnabled(false);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After redo or undo both buttons are refreshed from the view's remaining history.
                paintView.redo();
                redoButton.setEnabled(paintView.canRedo());
                undoButton.setEnabled(paintView.canUndo());
            }
        });

        //撤销
        undoButton = this.findViewById(R.id.paint_btn_undo);
        undoButton.setEnabled(false);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paintView.undo();
                redoButton.setEnabled(paintView.canRedo());
                undoButton.setEnabled(paintView.canUndo());
            }
        });

        //清空
        clearButton = this.findViewById(R.id.paint_btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(ActPaint.this)
                        .title(R.string.dialog_title_system_alert)
                        .content(R.string.dialog_content_confirm_clear)
                        .positiveText(R.string.btn_yes)
                        .negativeText(R.string.btn_no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Shapes are cleared only after the user confirms.
                                paintView.clearShapes();
                            }
                        }).show();
            }
        });

        //保存图片
        saveImageButton = this.findViewById(R.id.paint_btn_save_image);
        saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the current bitmap to the system picture store, titled with the current
                // time in milliseconds and described with the app name.
                String saved = MediaStore.Images.Media.insertImage(ActPaint.this.getContentResolver(), paintView.getBitmap(), System.currentTimeMillis() + "", ActPaint.this.getResources().getString(R.string.app_name));
                // insertImage answers null when the picture could not be stored.
                new MaterialDialog.Builder(ActPaint.this)
                        .title(R.string.dialog_title_system_alert)
                        .content(saved != null ? R.string.dialog_content_picture_saved : R.string.dialog_content_picture_save_fail)
                        .positiveText(R.string.btn_ok)
                        .show();
            }
        });

        colorPreview = this.findViewById(R.id.paint_view_show_color);
        //初始化色彩显示
        {
            // The preview starts with the black brush color, and its tag is set here so later
            // reads of the tag find an Integer.
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(currentColor);
            int size = HandpaintUtils.dpToPx(ActPaint.this, 12);
            gd.setSize(size, size);
            colorPreview.setBackground(gd);
            colorPreview.setTag(currentColor);
        }

        strokeText = this.findViewById(R.id.paint_view_show_stroke);
        // Shows the starting brush width from the first stroke option.
        strokeText.setText(strokeWidth + "");

        if (null != productionId && productionId.length() > 0) {
            // Loading a saved work is posted to the handler with a 200 ms delay instead of running
            // inline, so it runs after onCreate has returned.
            handler.sendEmptyMessageDelayed(140, 200);
        }

        // The banner is requested only when HandpaintUtils.adsEnabled is true.
        if (HandpaintUtils.adsEnabled) {
            //广告栏
            AdManager adManager = new AdManager(this);
            // The banner goes into R.id.ad_paint_linear; its listener only logs, and only when
            // debug logging is on.
            adManager.showBanner(this.findViewById(R.id.ad_paint_linear), AdPlacement.Paint, new AbstractBannerADListener() {

                @Override
                public void onNoAD(AdError error) {
                    if (HandpaintUtils.debugLogEnabled) {
                        Log.d("ActPaint", "onNoAD: ");
                    }
                }

                @Override
                public void onADReceiv() {
                    if (HandpaintUtils.debugLogEnabled) {
                        Log.d("ActPaint", "onADReceiv: ");
                    }
                }
            });
        }
    }
}
