/*
 * Shows document pages in a ViewPager. handleMessage receives numeric codes: 11 sets the adapter
 * once the document is ready and the pager has a parent, 12 loads a finished page image into the
 * view currently showing that page, and 13 shows a toast. Page views are RecycleImageViews pooled
 * across positions and loaded through the universal image loader. This class is the displayer, so
 * each bitmap is wrapped in a PageDrawable that overlays cursor markers. Page selections go to
 * pdfSession.connectCallback as MSG_PAGE_SELECTED with index and page count. pdfSession must be
 * set before init, because init and handleMessage use it.
 */
package com.telnevia.talkcore.core;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.telnevia.talkcore.draw.ProtocolConfig;
import com.telnevia.talkcore.draw.ProtocolConstants;
import app.frame.Closeables;

public class PdfPagerAdapter extends PagerAdapter implements Handler.Callback, ViewPager.OnPageChangeListener,
		View.OnClickListener, ProtocolConstants, BitmapDisplayer, Closeables {
	public static int placeholderRes = 0;

	public static final int MSG_PAGE_SELECTED = 2001;
	public static final int PAGE_PREV = -2;
	public static final int PAGE_NEXT = -3;

	public static final int PAGER_VIEW_ID = 8000;
	public static final int ITEM_VIEW_ID = PAGER_VIEW_ID + 1;

	public ProtocolConfig pdfSession;
	public PdfPageLoader engine = new PdfPageLoader();
	public ViewPager pager;
	public LogHelper logger = new LogHelper().configure(true, null, "PDFManager");

	private View.OnClickListener clickListener;
	private CursorRenderer cursor = new CursorRenderer();
	private DisplayImageOptions displayOptions;
	private Context context;
	private TextView pageLabel;

	/**
	 * Pool of detached page views, reused before new ones are created.
	 */
	private ArrayList<RecycleImageView> recycledViews = new ArrayList<RecycleImageView>(4);
	/**
	 * Maps page position to its attached view, so code 12, changePage and refreshPage can find a
	 * page's view.
	 */
	private SparseArray<RecycleImageView> activeViews = new SparseArray<RecycleImageView>();

	public void setCallback(FileLogger callback) {
		logger.fileLogger = callback;
		engine.logger.fileLogger = callback;
	}

	/**
	 * Runs once per adapter; later calls are ignored. displayer(this) sends loaded bitmaps to
	 * display below.
	 */
	public void init(Context context) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
			engine.callback = this;
			cursor.init(pdfSession);
			RelativeLayout.LayoutParams pgp = new RelativeLayout.LayoutParams(-1, -1);
			pager = new ViewPager(this.context);
			pager.setLayoutParams(pgp);
			pager.setId(PAGER_VIEW_ID);
			pager.setOnPageChangeListener(this);

			displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0).cacheInMemory(true).cacheOnDisk(false).displayer(this).build();
		}
	}

	@Override
	public void display(Bitmap bmp, ImageAware holder, LoadedFrom info) {
		ImageView iv = (ImageView) holder.getWrappedView();
		int idx = (Integer) iv.getTag();
		logger.log("display:idx=" + idx);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		holder.setImageDrawable(new PageDrawable(bmp, idx, cursor));
	}

	public void setCurrentPage(int idx) {
		cursor.selectedIndex = idx;
	}
	
	public void setPageLabel(TextView label) {
		pageLabel = label;
	}
	
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public int getCurrentPage() {
		// Returns 0 until the engine is ready.
		return engine.isReady() ? pager.getCurrentItem() : 0;
	}

	public void attachTo(ViewGroup parent) {
		logger.log("setParent:" + parent);
		ViewHelper.setParent(pager, parent, null, 0);

		// document already open: post the opened message again so the adapter gets set
		if (parent != null && engine.isReady() && pager.getAdapter() == null) {
			// Reuses the code-11 path in handleMessage, which sets the adapter now that the pager
			// has a parent.
			engine.uiHandler.sendEmptyMessageDelayed(11, 40);
		}
	}

	@Override
	public void onClick(View v) {
		logger.log("onClick:" + v);
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	/**
	 * Unlike release, the worker keeps running, so open can be called again.
	 */
	public void close() {
		engine.close();
		cursor.selectedIndex = -1;
		logger.log("close:" + engine.mRequestId);
		attachTo(null);
		pager.setAdapter(null);
		pageLabel = null;
		activeViews.clear();
	}

	public void release() {
		close();
		engine.stopWorker();
	}

	public void open(String path) {
		pager.setAdapter(null);
		engine.openDocument(path);
		logger.log("open:" + engine.mRequestId + ",path=" + path);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null) {
			switch (msg.what) {
			case 3: {
				// remember the page positions
				engine.currentPage = pdfSession.frameCount;
				engine.lastPage = pager.getCurrentItem();
			}
				break;
			case 11:
				// document opened
				logger.log(engine.mReadyRequestId + ":PdfDoc.MSG_Opened;req=" + engine.mRequestId + ",parent="
						+ pager.getParent() + ",adapter=" + pager.getAdapter());
				// Sets the adapter at most once per document: it needs a ready engine, an attached
				// pager and no adapter yet. Otherwise a later attachTo reposts code 11.
				if (engine.isReady() && pager.getParent() != null && pager.getAdapter() == null) {
					logger.log(engine.mReadyRequestId + ":setAdapter");
					pager.setAdapter(this);
					// A negative frameCount means page 0. Page 0 is already the pager's current
					// item, so no selection callback would report it, and the incoming message is
					// rewritten to report it directly. For index 4 of 10, the label reads "5 /
					// 10".
					int idx = pdfSession.frameCount > -1 ? pdfSession.frameCount : 0;
					if (idx > 0) {
						pager.setCurrentItem(idx);
					} else {
						msg.what = MSG_PAGE_SELECTED;
						msg.arg1 = 0;
						msg.arg2 = engine.pageCount;
						pdfSession.connectCallback.handleMessage(msg);
					}
					if (pageLabel != null) {
						pageLabel.setText((idx + 1) + " / " + engine.pageCount);
					}
				}
				break;
			case 12: {
				// page image ready
				logger.log(msg.arg1 + ":PdfDoc.MSG_PageFin:idx=" + msg.arg2 + ","
						+ (msg.arg1 == engine.mRequestId));
				// Results tagged with an older request id are ignored. Pages with no attached view
				// are skipped and load when instantiated again.
				if (msg.arg1 == engine.mReadyRequestId && engine.isReady()) {
					RecycleImageView iv = activeViews.get(msg.arg2);
					if (iv != null) {
						logger.log(msg.arg1 + ":update:idx=" + msg.arg2);
						iv.init(String.valueOf(msg.obj), displayOptions);
					}
				}
			}
				break;
			case 13:
				logger.log("PdfDoc.MSG_TOAST");
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		// A negative pageCount before opening counts as no pages.
		return engine.pageCount >= 0 ? engine.pageCount : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RecycleImageView iv;
		// The black background, id and click listener are set only on new views and stay through
		// reuse.
		if (recycledViews.size() > 0) {
			iv = recycledViews.remove(0);
		} else {
			iv = new RecycleImageView(container.getContext());
			iv.setBackgroundColor(Color.BLACK);
			iv.setId(ITEM_VIEW_ID);
			iv.setOnClickListener(this);
		}
		activeViews.append(position, iv);
		iv.setTag(position);

		// An out-of-range position gives a null URL, so the loader is cleared and only the
		// placeholder shows.
		String url = position > -1 && position < engine.pageUris.size() ? engine.pageUris.get(position) : null;
		logger.log("instantiateItem:" + position + "," + url);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		if (url != null) {
			ViewHelper.setImageResource(iv, placeholderRes);
			iv.init(url, displayOptions);
		} else {
			iv.init(null, null);
			ViewHelper.setImageResource(iv, placeholderRes);
		}

		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Unmapping stops code 12 and refreshPage from updating a view that is back in the pool.
		RecycleImageView iv = (RecycleImageView) object;
		recycledViews.add(iv);
		activeViews.remove(position);
		logger.log("destroyItem:" + position);
		container.removeView(iv);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int currentPage) {
		logger.log("onPageSelected:" + currentPage);
		// The message is recycled right after the call, so the callback must not keep it. Page
		// index 2 of 8 shows "3 / 8".
		Message msg = Message.obtain();
		msg.what = MSG_PAGE_SELECTED;
		msg.arg1 = currentPage;
		msg.arg2 = engine.pageCount;
		pdfSession.connectCallback.handleMessage(msg);
		msg.recycle();
		if (pageLabel != null) {
			pageLabel.setText((currentPage + 1) + " / " + engine.pageCount);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	public void changePage(int pageIndex) {
		logger.log("changePage:" + pageIndex);

		// Moves the marker highlight: the old and new page views are invalidated so their
		// PageDrawables redraw.
		if (pdfSession.frameCount != cursor.selectedIndex) {
			RecycleImageView prev = activeViews.get(cursor.selectedIndex);
			if (prev != null)
				prev.invalidate();
			cursor.selectedIndex = pdfSession.frameCount;
			RecycleImageView curr = activeViews.get(pdfSession.frameCount);
			if (curr != null)
				curr.invalidate();
		}
		if (pager.getAdapter() != null) {
			int currentIdx = pager.getCurrentItem();
			// From current page 5, pageIndex 4 or PAGE_PREV goes to 4, pageIndex 6 or PAGE_NEXT
			// goes to 6, and any other index jumps straight there.
			if (currentIdx == (pageIndex + 1) || pageIndex == PAGE_PREV) {
				pager.setCurrentItem(currentIdx - 1);
			} else if (currentIdx == (pageIndex - 1) || pageIndex == PAGE_NEXT) {
				pager.setCurrentItem(currentIdx + 1);
			} else if (currentIdx != pageIndex) {
				pager.setCurrentItem(pageIndex);
			}
		}
	}

	// each packed value holds the extent in the high 16 bits and the position in the low 16 bits
	public void updateCursor(int pageIndex, int xPack, int yPack) {
		// For example, xPack 0x04000100 gives w 1024 and x 256, so xRatio is 0.25. A zero extent
		// makes the ratio Infinity or NaN.
		short w = (short) ((xPack >> 16) & 0xFFFF), h = (short) ((yPack >> 16) & 0xFFFF);
		short x = (short) (xPack & 0xFFFF), y = (short) (yPack & 0xFFFF);

		logger.log("updateCursorPos:" + pageIndex + ",(" + x + "," + y + ")/(" + w + "," + h + ")");

		cursor.xRatio = x * 1f / w;
		cursor.yRatio = y * 1f / h;

		logger.log("DocUILayer:" + cursor.xRatio + "," + cursor.yRatio);
		refreshPage(pageIndex);
	}

	public void refreshPage(int pageIndex) {
		logger.log("updatePage:" + pageIndex);
		// Invalidating reruns PageDrawable.draw, which paints the markers with the new ratios.
		if (engine.isReady() && pager.getChildCount() != 0) {
			RecycleImageView iv = activeViews.get(pageIndex);
			if (iv != null)
				iv.invalidate();
		}
	}
}
