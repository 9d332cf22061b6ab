/*
 * Stand-in for ML Kit's Text (com.google.mlkit, not served): recognized text as blocks of lines
 * of elements, each with its box and corner points.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class Text {

    private final String text;
    private final List<TextBlock> textBlocks;

    public Text(String text, List<TextBlock> textBlocks) {
        this.text = text;
        this.textBlocks = textBlocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class Element {

        private final String text;
        private final Rect boundingBox;
        private final Point[] cornerPoints;

        public Element(String text, Rect boundingBox, Point[] cornerPoints) {
            this.text = text;
            this.boundingBox = boundingBox;
            this.cornerPoints = cornerPoints;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            return cornerPoints;
        }
    }

    /**
     * Here Line extends Element, so a Line can stand in for an Element; in ML Kit, Line and
     * Element are separate subclasses of Text.TextBase.
     */
    public static class Line extends Element {

        private final List<Element> elements;

        public Line(String text, Rect boundingBox, Point[] cornerPoints, List<Element> elements) {
            super(text, boundingBox, cornerPoints);
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    /**
     * This stub's TextBlock has no getCornerPoints, which ML Kit's TextBlock provides.
     */
    public static class TextBlock {

        private final String text;
        private final Rect boundingBox;
        private final List<Line> lines;

        public TextBlock(String text, Rect boundingBox, List<Line> lines) {
            this.text = text;
            this.boundingBox = boundingBox;
            this.lines = lines;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Line> getLines() {
            return lines;
        }
    }
}
