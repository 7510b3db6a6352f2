/*
 * Paints flat rectangular bars with the one Paint inherited from BasePaintDrawable. BarDrawable
 * fills its whole bounds in one color and can pin its intrinsic and minimum height.
 * SideBarDrawable adds left and right edge strips in their own color, EdgeBarDrawable also adds
 * top and bottom bands and an inner fill, and SplitBarDrawable draws a vertical split stripe plus
 * a bottom strip. The subclasses reuse the shared bounds RectF as scratch for each rectangle they
 * draw, while BarDrawable.draw relies on it still holding the full bounds from onBoundsChange.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BarDrawable
  extends BasePaintDrawable
{
  /**
   * ARGB fill color; subclasses read it and set it on the paint in each draw, while
   * BarDrawable.draw uses whatever color configure last put on the paint.
   */
  public int color = -7829368;
  /**
   * Zero or negative means no pinned height; a positive value replaces both intrinsic and minimum
   * height.
   */
  public int height = 0;
  
  /**
   * Sets the color on the paint with FILL style and stores the height; returns this so calls can
   * be chained.
   */
  public BarDrawable configure(int paramInt1, int paramInt2)
  {
    color = paramInt1;
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
    height = paramInt2;
    return this;
  }
  
  @Override
  public void draw(Canvas paramCanvas)
  {
    // bounds mirrors getBounds() through onBoundsChange, so the whole drawable area is filled.
    paramCanvas.drawRect(bounds, paint);
  }
  
  @Override
  public int getIntrinsicHeight()
  {
    // With height 24 this returns 24 whatever the bounds are; with 0 it falls back to the Drawable
    // default.
    if (height > 0) {
      return height;
    }
    return super.getIntrinsicHeight();
  }
  
  @Override
  public int getMinimumHeight()
  {
    if (height > 0) {
      return height;
    }
    return super.getMinimumHeight();
  }
  
  /**
   * Draws side edges in edgeColor, top and bottom bands in color between those edges, and fills
   * what remains in fillColor.
   */
  public static class EdgeBarDrawable
    extends BarDrawable.SideBarDrawable
  {
    /**
     * Painted with no alpha check, so the default 0 draws nothing visible.
     */
    public int fillColor = 0;
    public int bottomWidth = 0;
    public int topWidth = 0;
    
    public BarDrawable.EdgeBarDrawable setBands(int paramInt1, int paramInt2, int paramInt3)
    {
      fillColor = paramInt1;
      topWidth = paramInt2;
      bottomWidth = paramInt3;
      return this;
    }
    
    @Override
    public void draw(Canvas paramCanvas)
    {
      // The real area comes from getBounds(), since the bounds field is overwritten as scratch
      // below.
      Rect localRect = getBounds();
      // edges and bands are only drawn when their color is not fully transparent
      if ((edgeColor & 0xFF000000) != 0)
      {
        paint.setColor(edgeColor);
        if (leftWidth > 0)
        {
          bounds.set(localRect.left, localRect.top, localRect.left + leftWidth, localRect.bottom);
          paramCanvas.drawRect(bounds, paint);
        }
        if (rightWidth > 0)
        {
          bounds.set(localRect.right - rightWidth, localRect.top, localRect.right, localRect.bottom);
          paramCanvas.drawRect(bounds, paint);
        }
      }
      // The insets apply even when the edges were skipped for transparency, so their space stays
      // empty; bounds 0..100 with leftWidth 4 and rightWidth 6 give 4..94.
      bounds.left = (localRect.left + leftWidth);
      bounds.right = (localRect.right - rightWidth);
      if ((color & 0xFF000000) != 0)
      {
        paint.setColor(color);
        if (topWidth > 0)
        {
          bounds.top = localRect.top;
          bounds.bottom = (localRect.top + topWidth);
          paramCanvas.drawRect(bounds, paint);
        }
        if (bottomWidth > 0)
        {
          bounds.top = (localRect.bottom - bottomWidth);
          bounds.bottom = localRect.bottom;
          paramCanvas.drawRect(bounds, paint);
        }
      }
      // Fill height: rows 0..40 with topWidth 2 and bottomWidth 3 leave 2..37, again whether or
      // not the bands were painted.
      bounds.top = (localRect.top + topWidth);
      bounds.bottom = (localRect.bottom - bottomWidth);
      paint.setColor(fillColor);
      paramCanvas.drawRect(bounds, paint);
    }
  }
  
  /**
   * Draws optional left and right strips in edgeColor and fills the space between them with color.
   */
  public static class SideBarDrawable
    extends BarDrawable
  {
    public int edgeColor = 0;
    public int leftWidth = 0;
    public int rightWidth = 0;
    
    public BarDrawable.SideBarDrawable setEdges(int paramInt1, int paramInt2, int paramInt3)
    {
      edgeColor = paramInt1;
      leftWidth = paramInt2;
      rightWidth = paramInt3;
      return this;
    }
    
    @Override
    public void draw(Canvas paramCanvas)
    {
      Rect localRect = getBounds();
      // edgeColor defaults to 0, so no edges appear until setEdges supplies a color with nonzero
      // alpha.
      if ((edgeColor & 0xFF000000) != 0)
      {
        paint.setColor(edgeColor);
        if (leftWidth > 0)
        {
          bounds.set(localRect.left, localRect.top, localRect.left + leftWidth, localRect.bottom);
          paramCanvas.drawRect(bounds, paint);
        }
        if (rightWidth > 0)
        {
          bounds.set(localRect.right - rightWidth, localRect.top, localRect.right, localRect.bottom);
          paramCanvas.drawRect(bounds, paint);
        }
      }
      paint.setColor(color);
      // The middle is painted whatever the alpha of color, inset by the edge widths even if the
      // edges were skipped.
      bounds.set(localRect.left + leftWidth, localRect.top, localRect.right - rightWidth, localRect.bottom);
      paramCanvas.drawRect(bounds, paint);
    }
  }
  
  /**
   * Uses leftWidth but not edgeColor or rightWidth: a bottom strip in color, then a full-height
   * stripe in splitColor, which is drawn last and so covers any overlap.
   */
  public static class SplitBarDrawable
    extends BarDrawable.SideBarDrawable
  {
    private int insetBottom;
    private int splitColor;
    private int splitWidth;
    
    public BarDrawable.SplitBarDrawable setSplit(int paramInt1, int paramInt2, int paramInt3)
    {
      splitColor = paramInt1;
      splitWidth = paramInt2;
      insetBottom = paramInt3;
      return this;
    }
    
    @Override
    public void draw(Canvas paramCanvas)
    {
      Rect localRect = getBounds();
      paint.setColor(color);
      // Bounds 0..100 by 0..50 with leftWidth 10, splitWidth 2 and insetBottom 3 give a strip at x
      // 12..100, y 47..50.
      bounds.set(localRect.left + leftWidth + splitWidth, localRect.bottom - insetBottom, localRect.right, localRect.bottom);
      paramCanvas.drawRect(bounds, paint);
      paint.setColor(splitColor);
      // Same example: the stripe covers x 10..12 for the full height.
      bounds.set(localRect.left + leftWidth, localRect.top, localRect.left + leftWidth + splitWidth, localRect.bottom);
      paramCanvas.drawRect(bounds, paint);
    }
  }
}
