/*
 * A ViewPager that draws its pages in an order based on the page being scrolled toward, so the
 * nearest page is drawn last and farther pages underneath; it can also attach a scaling page
 * transformer. onPageScrolled tracks the current page and direction. getChildDrawingOrder maps
 * each drawing slot through computeDrawPosition to a page index, then finds the child carrying
 * that index in the tag set by setChildIndexTag.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * 自定义viewPager增加缩放效果
 */
public class ViewPagerEx extends ViewPager {
	
	/**
	 * Stays -1 until the first scroll callback; while it is negative, the default drawing order is
	 * used.
	 */
	private int currentPage = -1;
	private int scrollDirection = -1;
	
	public ViewPagerEx(Context context) {
		super(context);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// 不保存子view的状态
	}
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container){
		// 不恢复子view的状态
	}
	
	/**
	 * 根据当前页和滑动方向，计算第delta个绘制位置对应的页
	 * @param pos      当前页
	 * @param dir      滑动方向，1 或 -1
	 * @param cnt      页数
	 * @param delta    绘制序号
	 * @return 应绘制的页，超出范围时返回-1
	 */
	public static int computeDrawPosition(int pos, int dir, int cnt, int delta) {
		if(delta > cnt - 1)
			return -1;
		
		int res = -1;
		int last = cnt - 1;
		// Slots alternate sides of the current page: with pos 2, dir 1 and 5 pages, slots 0 to 4
		// give pages 2, 3, 1, 4, 0. Near an edge the result is pushed back inside 0..last.
		if(delta % 2 == 0) {    // 偶数情况
			res = pos - delta / 2;
			if (res < 0) {
				res = delta + 0;
			} else if (res + delta > last) {
				res = last - delta;
			} else if(dir < 0){
				res = res + delta;
			}
		} else { /* odd */
			if(dir < 0) {
				int dst = pos + delta / 2;
				res = dst - delta;
				if (dst > last) {
					res = last - delta;
				}else if(res < 0) {
					res = delta + 0;
				}
			}else {
				int dst = pos - delta / 2;
				res = dst + delta;
				if (dst < 0) {
					res = delta + 0;
				} else if (res > last) {
					res = last - delta;
				}
			}
		}
		return res;
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int j) {
		int res = 0;
		if(currentPage < 0) {
			res = super.getChildDrawingOrder(childCount, j);
		}else {
			// Slot 0 is drawn last, so the first slot ViewPager asks for is the farthest page. The
			// loop searches the children by their stored page index, and if none matches, child 0
			// is drawn.
			int i = childCount - j - 1;
			int pageCnt = 0;
			if(getAdapter() != null){
				pageCnt = getAdapter().getCount();
			}
			int dst = computeDrawPosition(currentPage, scrollDirection, pageCnt, i);
			
			int key = getId();
			
			int k = 0;
			while(k < childCount && ((Integer) getChildAt(k).getTag(key)).intValue() != dst) {
				k++;
			}
			
			if (k == childCount) {
				k = 0;
			}
			res = k;
		}
		return res;
	}
	
	@Override
	protected boolean isChildrenDrawingOrderEnabled() {
		return true;
	}
	
	@Override
	protected void onPageScrolled(int i, float f, int j) {
		boolean scroll = false;
		// Past the halfway point the next page counts as current and the direction becomes -1,
		// which swaps the order of neighbouring slots. invalidate runs only when either value
		// changes, since only then does the drawing order change.
		if(f > 0.5f) {
			// 超过一半时以下一页为当前页
			if (currentPage != (i + 1) || scrollDirection != -1) {
				currentPage = i + 1;
				scrollDirection = -1;
				scroll = true;
			}
		} else {
			if (currentPage != i || scrollDirection != 1) {
				currentPage = i;
				scrollDirection = 1;
				scroll = true;
			}
		}
		
		super.onPageScrolled(i, f, j);
		if(scroll) {
			invalidate();
		}
	}
	
	public void setChildIndexTag(View v, int i) {
		v.setTag(getId(), Integer.valueOf(i));
	}
	
	private PageTransformer pageTransformer;
	public void enableScaleTransform(int width, int pageMargin) {
		if(Build.VERSION.SDK_INT >= 11 && pageTransformer == null){
			// Integer division happens before the float math: width 1000 and margin 200 give 400,
			// then 0.4 * 1.5 + 0.05, about 0.65.
			float scale = ((width - pageMargin) / 2) * 1f / width * 1.5f + 0.050000012f;
			pageTransformer = new ScalePageTransformer(this, scale);
			// 预加载页数，前后各加载1页
			setOffscreenPageLimit(1);
			
	    	// setPageTransformer is only available since API 11
			setPageTransformer(true, pageTransformer);
	    	invalidate();
		}
	}
}
