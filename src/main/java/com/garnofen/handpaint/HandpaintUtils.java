/*
 * Shared static helpers and state: handlers and text set by other screens, the server base address
 * and feature switches, an HTTPS client factory, display unit and bitmap helpers, and gzip and
 * Base64 text conversions. It also has two importers that turn a downloaded zip package into shape
 * records or font files. The update screen passes them a stream over the downloaded file, and each
 * importer closes that stream itself.
 */
package com.garnofen.handpaint;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.garnofen.handpaint.db.ShapeInfo;
import com.garnofen.handpaint.ext.SslUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class HandpaintUtils {
    /**
     * Set and read by other screens; nothing in this class uses them.
     */
    public static Handler homeHandler;
    public static Handler productionListHandler;
    public static Handler messageListHandler;
    public static String sharedText;
    /**
     * Base address of the app's server; every request URL starts with it.
     */
    public static String serverUrl = "https://203.0.113.10:3001";

    /**
     * Switches read elsewhere; this class only holds them.
     */
    public static boolean adsEnabled = true;
    public static boolean debugLogEnabled = false;
    public static boolean loggingEnabled = false;

    public HandpaintUtils() {

    }

    /**
     * Returns the installed versionCode of this app, or 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Builds a new client on each call with the socket factory and hostname verifier from
     * SslUtils, so every request to serverUrl goes through them.
     */
    public static OkHttpClient createHttpClient() {
        return new OkHttpClient().newBuilder()
                .sslSocketFactory(SslUtils.createSslSocketFactory())
                .hostnameVerifier(SslUtils.createDefaultHostnameVerifier())
                .build();
    }

    /**
     * Returns the default display size in pixels as [width, height].
     */
    public static int[] getScreenSize(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = manager.getDefaultDisplay().getWidth();
        int screenHeight = manager.getDefaultDisplay().getHeight();
        return new int[]{screenWidth, screenHeight};
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example 10 dp at density
     * 2.625 gives 26.25 + 0.5 = 26.75, so 26.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in the other direction: 100 px at density 3 gives 33.33 + 0.5, so 33.
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Scales to exactly newWidth by newHeight, with each axis scaled on its own. The source is
     * recycled when a new bitmap was made, so callers must not use the passed bitmap afterwards;
     * null gives null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap resizeBitmap;
        Matrix matrix = new Matrix();
        // For example 200x100 scaled to 100x100 gives factors 0.5 and 1.0.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // An immutable bitmap scaled to its own size comes back as the same object.
        if (resizeBitmap != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return resizeBitmap;
    }

    /**
     * Copies the w by h region at x, y without scaling; the region must lie inside the source or
     * createBitmap throws.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h) {
        Bitmap result = Bitmap.createBitmap(bitmap, x, y, w, h, null, false);

        return result;
    }

    /**
     * Gzips the text's bytes in the platform default charset and Base64-encodes the result with
     * line breaks (DEFAULT); null or empty text gives null.
     */
    public static String gzipCompressToBase64(String text) {
        String outStr = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(text.getBytes());
                // The gzip stream is closed before the buffer is read so that its trailer is
                // written.
                gzip.close();
                byte[] data = out.toByteArray();
                out.flush();
                out.close();
                outStr = Base64.encodeToString(data, Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return outStr;
    }

    /**
     * Reverses gzipCompressToBase64; null or empty input, or bytes that are not gzip, give null.
     * Invalid Base64 throws out of decode, since only IOException is caught.
     */
    public static String gzipDecompressFromBase64(String compressedStr) {
        String outStr = null;
        if (!TextUtils.isEmpty(compressedStr)) {
            byte[] data = Base64.decode(compressedStr, Base64.DEFAULT);

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                GZIPInputStream ungzip = new GZIPInputStream(in);
                byte[] buffer = new byte[1024 * 4];
                int n;
                // The loop stops at the first read that returns 0 or -1.
                while ((n = ungzip.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, n);
                }
                ungzip.close();
                in.close();
                out.close();
                // Decodes the bytes with the platform default charset, the same one the encoder
                // used.
                return out.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStr;
    }

    /**
     * Encodes as JPEG at quality 100, so any transparency is lost; null gives null.
     */
    public static String encodeBitmapToBase64(Bitmap image) {
        String encodeStr = null;
        if (image != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                encodeStr = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.flush();
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return encodeStr;
    }

    /**
     * Returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64Bitmap(String encodeStr) {
        byte[] bitmapArray;
        Bitmap bitmap = null;
        bitmapArray = Base64.decode(encodeStr, Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        return bitmap;
    }

    /**
     * Reads each zip entry as one XML document whose root carries the id, title, pic and dat
     * attributes, builds one ShapeInfo per entry, then replaces all stored shapes at once. Returns
     * true when every entry parsed; an empty zip also returns true and leaves no shapes stored.
     */
    public static boolean importShapes(InputStream fis) {
        boolean resultCode;
        byte[] buffer;
        ZipInputStream zipInputStream = new ZipInputStream(fis);
        try {
            // Every entry is read before the stored templates are replaced, so a bad package
            // leaves them as they were.
            List<ShapeInfo> elements = new ArrayList<>();
            ShapeInfo element;
            ByteArrayOutputStream output;
            while (zipInputStream.getNextEntry() != null) {
                int len;
                output = new ByteArrayOutputStream();
                buffer = new byte[1024 * 4];
                while ((len = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, len);
                }
                // The bytes are decoded with the platform default charset and encoded again for
                // the parser.
                String xmlStr = new String(output.toByteArray());
                output.close();

                // The first child of the parsed document is taken as the shape element.
                Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xmlStr.getBytes())).getFirstChild();
                String sid = root.getAttributes().getNamedItem("id").getNodeValue();
                String title = root.getAttributes().getNamedItem("title").getNodeValue();
                String imageData = root.getAttributes().getNamedItem("pic").getNodeValue();
                String vectorFileData = root.getAttributes().getNamedItem("dat").getNodeValue();


                element = new ShapeInfo();
                element.setSid(sid);
                element.setTitle(title);
                element.setPicData(imageData);
                element.setFileData(vectorFileData);
                elements.add(element);
            }
            // Old rows are deleted only after all entries parsed; saveInTx writes the new list in
            // one transaction.
            ShapeInfo.deleteAll(ShapeInfo.class);
            ShapeInfo.saveInTx(elements);

            zipInputStream.close();
            fis.close();
            resultCode = true;
        } catch (IOException e1) {
            e1.printStackTrace();
            resultCode = false;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            resultCode = false;
        } catch (SAXException e) {
            e.printStackTrace();
            resultCode = false;
        } catch (NullPointerException e) {
            // An entry without one of the four attributes.
            e.printStackTrace();
            resultCode = false;
        } finally {
            // Closing the package stream also closes the stream it reads, on every path.
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultCode;
    }

    /**
     * Stores each font file of the downloaded package (a zip) under handpaint/fonts on the
     * external storage. False when the package holds no file, can't be read or a file can't be
     * written.
     */
    public static boolean importFont(InputStream fis) {
        boolean resultCode;
        ZipInputStream zipInputStream = new ZipInputStream(fis);
        try {
            File fontDir = new File(Environment.getExternalStorageDirectory() + "/handpaint/fonts");
            fontDir.mkdirs();
            byte[] buffer = new byte[1024 * 4];
            int count = 0;
            ZipEntry entry;
            // count separates a package with entries from an empty one, which returns false.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                count++;
                int len;
                // Only the last path part of the entry name is kept, so folders inside the zip are
                // flattened and files with the same name overwrite one another.
                FileOutputStream output = new FileOutputStream(new File(fontDir, new File(entry.getName()).getName()));
                try {
                    while ((len = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        output.write(buffer, 0, len);
                    }
                } finally {
                    // Closes each font file even when a read from the package fails.
                    output.close();
                }
            }
            zipInputStream.close();
            fis.close();
            resultCode = count > 0;
        } catch (IOException e1) {
            e1.printStackTrace();
            resultCode = false;
        } finally {
            // Closing the package stream also closes the stream it reads, on every path.
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultCode;
    }

}
