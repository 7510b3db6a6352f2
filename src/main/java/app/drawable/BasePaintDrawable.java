/*
 * Base Drawable that holds one Paint and a RectF copy of its bounds for subclasses to draw with,
 * while its own draw paints nothing. Alpha and color filter go straight to the paint, and as a
 * Drawable.Callback it passes invalidate and schedule requests from other drawables on as its own.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BasePaintDrawable
  extends Drawable
  implements Drawable.Callback
{
  /**
   * Set equal to getBounds() on every bounds change; subclasses may overwrite it while drawing.
   */
  protected RectF bounds = new RectF();
  protected Paint paint = new Paint();
  
  @Override
  public void draw(Canvas paramCanvas) {}
  
  @Override
  public int getOpacity()
  {
    return -3;
  }
  
  @Override
  public void invalidateDrawable(Drawable paramDrawable)
  {
    invalidateSelf();
  }
  
  @Override
  protected void onBoundsChange(Rect paramRect)
  {
    super.onBoundsChange(paramRect);
    // Without this copy BarDrawable.draw would fill a stale or empty rectangle.
    bounds.set(paramRect);
  }
  
  @Override
  public void scheduleDrawable(Drawable paramDrawable, Runnable paramRunnable, long paramLong)
  {
    scheduleSelf(paramRunnable, paramLong);
  }
  
  @Override
  public void setAlpha(int paramInt)
  {
    paint.setAlpha(paramInt);
  }
  
  @Override
  public void setColorFilter(ColorFilter paramColorFilter)
  {
    paint.setColorFilter(paramColorFilter);
  }
  
  @Override
  public void unscheduleDrawable(Drawable paramDrawable, Runnable paramRunnable)
  {
    unscheduleSelf(paramRunnable);
  }
}
