package com.garnofen.handpaint.svg;

import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * A parsed SVG document, rendered by AndroidSVG.
 */
public class SvgDocument {
    private final SVG svg;

    private SvgDocument(SVG svg) {
        this.svg = svg;
    }

    public static SvgDocument parse(String text) throws SvgParseException {
        try {
            return new SvgDocument(SVG.getFromString(text));
        } catch (SVGParseException e) {
            throw new SvgParseException(e);
        }
    }

    public void render(Canvas canvas) {
        svg.renderToCanvas(canvas);
    }
}
