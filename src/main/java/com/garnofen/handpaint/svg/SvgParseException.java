package com.garnofen.handpaint.svg;

/**
 * Thrown when SVG text can't be parsed into an SvgDocument.
 */
public class SvgParseException extends Exception {
    public SvgParseException(Throwable cause) {
        super(cause);
    }
}
