/*
 * Draws the items of one layer from talkState.layers into a screen rectangle and, when that layer
 * is the selected one, a cursor dot at a fractional position inside it. init must run before
 * drawMarkers, because it sets talkState and creates the paints that drawing uses.
 */
package com.telnevia.talkcore.core;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telnevia.talkcore.draw.DrawCache.DrawItem;
import com.telnevia.talkcore.draw.ProtocolConfig;

import java.util.ArrayList;

public class CursorRenderer {
   public static final float OUTER_RADIUS_RATIO = 4.5f / 320f;
   // width of the white ring around the cursor dot
   public static final float RING_WIDTH_RATIO = 0.003125f;
   public int selectedIndex = -1;
   public int color = 0xFFFF0000;
   public Paint fillPaint, strokePaint;
   public Matrix matrix;
   /**
    * Cursor position as fractions of the rectangle's width and height, so 0.5, 0.5 is its centre.
    */
   public float xRatio, yRatio;
   public ProtocolConfig talkState;

   public void setColor(int color) {
      this.color = color;
   }

   public void drawMarkers(Canvas canvas, Rect displayRect, int layerIndex) {
      // A zero-width rectangle draws nothing, neither the layer nor the cursor.
      if (displayRect.width() == 0) {
         return;
      }
      ArrayList<DrawItem> layer = talkState.layers.get(layerIndex);

      if (layer != null) {

         for (int i = 0; i < layer.size(); i++) {
            DrawItem item = layer.get(i);
            fillPaint.setColor(color);
            item.draw(canvas, displayRect, strokePaint);
         }

      }

      if (layerIndex == selectedIndex) {
         float outerRadius = displayRect.width() * OUTER_RADIUS_RATIO;
         // The inner radius is 3.5/320 of the width, so the white ring is 1/320: at 640 pixels
         // wide the radii are 9 and 7, leaving a 2-pixel ring.
         float innerRadius = displayRect.width() * 0.0109375f;
         float cx = displayRect.left + displayRect.width() * xRatio;
         float cy = displayRect.top + displayRect.height() * yRatio;
         // The white disc goes first and the coloured disc on top, so only the ring stays white;
         // fillPaint ends on the cursor colour.
         fillPaint.setColor(0xFFFFFFFF);
         canvas.drawCircle(cx, cy, outerRadius, fillPaint);
         fillPaint.setColor(color);
         canvas.drawCircle(cx, cy, innerRadius, fillPaint);
      }
   }

   public void init(ProtocolConfig config) {
      this.talkState = config;
      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      matrix = new Matrix();
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setAntiAlias(true);
   }
}
