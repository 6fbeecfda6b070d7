package com.nightonke.boommenu.BoomButtons;

/**
 * Stand-in for BoomMenu's text-outside-circle entry (the library is not served): only its builder,
 * which holds what BoomMenuButton shows for one entry.
 */
public class TextOutsideCircleButton {

    public static class a {
        public int normalColor;
        public int textRes;
        public int textColor;
        public int imageRes;
        public g listener;

        /** The stand-in's list has no ripple to turn on or off. */
        public a a(boolean rippleEffect) {
            return this;
        }

        public a c(int normalColor) {
            this.normalColor = normalColor;
            return this;
        }

        /** The stand-in's list shows no pressed colour. */
        public a d(int highlightedColor) {
            return this;
        }

        public a e(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public a f(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public a b(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public a a(g listener) {
            this.listener = listener;
            return this;
        }
    }
}
