/*
 * Holds one drawing session's state: timing and session fields, drawing items grouped by an int
 * key, and a set of cache entries. The entry collections and entryCount are reset and read while
 * holding a lock on the entries list. Each DrawItem subclass decodes one shape from a
 * ProtocolPacket with read and then paints it with draw. draw rescales the item's coordinates in
 * place whenever the target rect's width differs from the width the item last used. read must run
 * before draw, because draw divides by the stored width.
 */
package com.telnevia.talkcore.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;

import com.talk51.afast.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawCache implements ProtocolConstants {
    public long startTime;
    public long endTime;
    public long lastUpdateTime;
    public long createTime;
    public long updateTime;
    public long sequence;
    public String sessionId;
    public String roomId;
    public int maxItems;
    public int minItems;
    public byte mode;
    public byte state;
    public boolean paused;
    public String audioUrl;
    public String videoUrl;
    public SparseArray<ArrayList<DrawItem>> layers = new SparseArray<>();
    public int quality;
    public boolean ready;
    public ArrayList<CacheEntry> pendingEntries = new ArrayList<CacheEntry>(8);
    public ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>(8);
    public HashMap<Long, CacheEntry> entryById = new HashMap<Long, CacheEntry>(8);
    public int entryCount = 0;
    public ArrayList<Long> entryIds = new ArrayList<Long>(8);
    public int frameCount = 0;
    public int micState = 0;
    public int serverMicState = 0;
    public int clearCount = 0;
    public int dirtyCount = 0;
    public int errorCount = 0;
    public int retryCount = 0;
    public int resetCount = 0;

    /**
     * Resets counters, layers and entries. Session, timing, mic, dirty, error and retry fields
     * keep their values.
     */
    public void clear() {
        this.frameCount = 0;
        this.layers.clear();
        this.clearCount = 0;
        this.resetCount = 0;
        // The entry collections and entryCount are reset together under the entries lock, so
        // getOnlineCount never counts a half-cleared list. frameCount, layers and the two counters
        // above are reset outside the lock.
        synchronized (entries) {
            this.entryCount = 0;
            this.entryIds.clear();
            this.pendingEntries.clear();
            this.entries.clear();
            this.entryById.clear();
        }
    }

    // Number of entries not yet marked done
    public int getOnlineCount() {
        int count = 0;
        // Holds the same lock as clear. For example, three entries with one marked done give a
        // count of 2.
        synchronized (entries) {
            for (CacheEntry entry : entries) {
                if (!entry.done) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Entry record. done starts false, so a new entry counts as online until something sets it.
     */
    public static class CacheEntry {
        public byte kind;
        public long id;
        public byte level;
        public byte state;
        public String key;
        public boolean done = false;
    }

    /**
     * Shape whose coordinates are in a space width pixels wide. Subclasses set type and do the
     * actual painting.
     */
    public static class DrawItem {
        public short id;
        public long timestamp;
        public byte type;
        public int width;
        public int height;
        public int color;
        public float left;
        public float top;
        public float right;
        public float bottom;
        public float penWidth;

        /**
         * Rescales by the horizontal ratio only, so shapes keep their aspect ratio. For example,
         * with width 800 and a src 1200 wide, rate is 1.5: left 100 becomes 150 and pen 2 becomes
         * 3. The base method then only sets the paint's color and stroke width.
         */
        public void draw(Canvas canvas, Rect src, Paint paint) {
            if (src.width() != width) {
                float rate = (src.width() * 1.0f / width);
                // Storing the new width first means a later draw at the same size does not scale
                // again.
                width = src.width();
                height = src.height();
                scale(rate);
            }
            paint.setColor(color);
            paint.setStrokeWidth(penWidth);
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void scale(float rate) {
            penWidth *= rate;
            left *= rate;
            top *= rate;
            right *= rate;
            bottom *= rate;
        }

        /**
         * Wire order is short id, long timestamp, short width, short height, byte pen width, int
         * color, then four shorts for left, top, right and bottom. The returned rate is always
         * 1.0f, and subclasses pass it on.
         */
        public float read(ProtocolPacket pkt) {
            id = pkt.readShort();
            timestamp = pkt.readLong();
            width = pkt.readShort();
            height = pkt.readShort();
            penWidth = pkt.readByte();
            color = pkt.readInt();
            // swap red and blue bytes and force full opacity
            color = ((color & 0xFF) << 16) | (color & 0xFF00) | ((color & 0xFF0000) >> 16) | 0xFF000000;
            left = pkt.readShort();
            top = pkt.readShort();
            right = pkt.readShort();
            bottom = pkt.readShort();
            // Normalises the box so that top <= bottom and left <= right. For example, top 50 and
            // bottom 10 become 10 and 50. TextItem relies on left and top being the upper-left
            // corner.
            if (top > bottom) {
                float tmp = top;
                top = bottom;
                bottom = tmp;
            }
            if (left > right) {
                float tmp = left;
                left = right;
                right = tmp;
            }
            return 1.0f;
        }

        /**
         * Appends to the given builder, or to a new one when null, so subclasses can prefix a tag.
         */
        public String describe(StringBuilder sb) {
            if (sb == null) {
                sb = new StringBuilder(256);
            }
            sb.append("id=").append(id).append(",")
                    .append("type=").append(type).append(",")
                    .append("sz=(").append(width).append(',').append(height).append("),")
                    .append("dst=(").append(left).append(',').append(top).append(',').append(right).append(',').append(bottom).append("),")
                    .append("pen=").append(penWidth).append(",")
                    .append("color").append(color);
            return sb.toString();
        }
    }

    public static class RectItem extends DrawItem {
        public static final int TYPE_RECT = 1;

        @Override
        public void draw(Canvas canvas, Rect src, Paint paint) {
            super.draw(canvas, src, paint);
            // STROKE draws only the outline of the normalised box.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        @Override
        public float read(ProtocolPacket pkt) {
            // type is set before the shared header is decoded.
            type = TYPE_RECT;
            return super.read(pkt);
        }

        @Override
        public String toString() {
            return super.describe(new StringBuilder(256).append("Rect@"));
        }
    }

    /**
     * points holds x,y pairs drawn as a connected polyline.
     */
    public static class LineItem extends DrawItem {
        public static final int TYPE_LINE = 4;
        public float[] points;

        @Override
        public void draw(Canvas canvas, Rect src, Paint paint) {
            super.draw(canvas, src, paint);
            // points stays null until read runs.
            if (points == null) {
                return;
            }
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Each step joins the previous pair to the current one. Three points (six floats) give
            // two segments, and zero or one point draws nothing.
            for (int i = 2; i < points.length; i += 2) {
                canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
            }
        }

        @Override
        public float read(ProtocolPacket pkt) {
            type = TYPE_LINE;
            float rate = super.read(pkt);
            // After the header comes an int point count, then two shorts per point.
            int length = pkt.readInt() * 2;
            this.points = new float[length];
            for (int i = 0; i < length; i++) {
                points[i] = pkt.readShort();
            }
            return rate;
        }

        @Override
        public void scale(float rate) {
            super.scale(rate);
            // Guards against scale being called before read has filled points.
            if (points != null) {
                for (int i = 0; i < points.length; i++) {
                    points[i] *= rate;
                }
            }
        }

        @Override
        public String toString() {
            return super.describe(new StringBuilder(256).append("Line@"));
        }
    }

    /**
     * Text is laid out inside the box, starting at its upper-left corner.
     */
    public static class TextItem extends DrawItem {
        public static final int TYPE_TEXT = 5;
        private String text;
        private float textSize = 1.0f;

        @Override
        public float read(ProtocolPacket pkt) {
            type = TYPE_TEXT;
            float rate = super.read(pkt);
            // The pen-width byte carries the font size, so penWidth is reset to 1.
            textSize = penWidth;
            penWidth = 1.0f;
            // Then a short character count followed by that many chars.
            int length = pkt.readShort();
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                sb.append(pkt.readChar());
            }
            this.text = sb.toString();
            return rate;
        }

        @Override
        public void scale(float rate) {
            super.scale(rate);
            // The font size grows with the same ratio as the coordinates.
            textSize *= rate;
        }

        @Override
        public void draw(Canvas canvas, Rect src, Paint paint) {
            super.draw(canvas, src, paint);
            Logger.i("drawText", "l >>> " + left + " t>>> " + top + " r>>> "
                    + right + " b>>>" + bottom + " str >>> " + text);
            // A fresh TextPaint is built each time, copying the color that super.draw put on
            // paint.
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(paint.getColor());
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setTextSize(textSize);
            // save and restore keep the translation from shifting items drawn later on the same
            // canvas.
            canvas.save();
            canvas.translate(left, top);
            // The wrap width is the box width; since read normalised the box, that equals right
            // minus left.
            StaticLayout layout = new StaticLayout(text, textPaint,
                    (int) Math.abs(left - right),
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            layout.draw(canvas);
            canvas.restore();
        }

        @Override
        public String toString() {
            // The text itself follows the tag, or "null" before read has run.
            return super.describe(
                    new StringBuilder(512).append("Text@").append(this.text != null ? this.text : "null"));
        }
    }
}
