/*
 * Stands in for the TextDrawable library's rectangle drawable. The builder records the width,
 * height, text and colour; drawing fills the bounds with the colour and centres the text in white
 * on top.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * Replacement for the TextDrawable library (not served), written from its one caller: a rectangle
 * of one colour with a text (a letter) centred on it, built by a builder.
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final int width;
    private final int height;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder) {
        super(new RectShape());
        text = builder.text;
        width = builder.width;
        height = builder.height;
        getPaint().setColor(builder.color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public interface IBuilder {
        IBuilder beginConfig();
        IBuilder width(int width);
        IBuilder height(int height);
        IBuilder endConfig();
        TextDrawable buildRect(String text, int color);
    }

    private static class Builder implements IBuilder {
        private String text;
        private int color;
        private int width = -1;
        private int height = -1;

        @Override
        public IBuilder beginConfig() {
            return this;
        }

        @Override
        public IBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
