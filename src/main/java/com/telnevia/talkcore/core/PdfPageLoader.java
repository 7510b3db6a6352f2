/*
 * Opens a PDF on a worker looper, lists one image URI per page, and renders the missing pages to
 * JPEG files one message at a time. Progress is reported through a main-looper handler to the
 * optional callback. The same handleMessage serves both loopers: worker codes 1 to 3 do the work,
 * and UI codes 10 to 13 fall to the default branch and reach callback. Every open and close
 * increments mRequestId, and each worker step carries its own id and stops as soon as that id is
 * stale. Rendered pages are cached beside the PDF as path plus "." plus index, so a reopen skips
 * pages already on disk.
 */
package com.telnevia.talkcore.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.artifex.mupdf.MuPDFCore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.ext.frame.ExecutorProvider;
import app.frame.Closeables;

public class PdfPageLoader implements Handler.Callback {
    public final static int MSG_OPEN = 1;
    public final static int MSG_CLOSE = 2;
    public final static int MSG_PDF2JPG =3;

    public final static int MSG_PAGE_SAVED_ALL = 10;
    public final static int MSG_OPENED = 11;
    public final static int MSG_PAGE_SAVED = 12;
    public final static int MSG_OPEN_FAILED =13;

    public Handler.Callback callback;
    public Handler workerHandler;
    private MuPDFCore muPdfCore = new MuPDFCore();
    private Bitmap pageBitmap; // render target for the jpg output
    public int pageCount;

    public float pageWidth, pageHeight;

    public ArrayList<String> pageUris = new ArrayList<String>();
    /**
     * The current request id and the id whose page list finished loading; isReady compares them.
     */
    public int mRequestId = 1;
    public int mReadyRequestId = 0;
    public Handler uiHandler = new Handler(Looper.getMainLooper(), this);
    public LogHelper logger = new LogHelper().configure(true, null, "PdfDoc");

    /**
     * Read by nextPageToRender to choose the render order; this class never assigns them.
     */
    public int currentPage = -1;
    public int lastPage = -1;

    public boolean isReady() {
        return mRequestId == mReadyRequestId;
    }

    /**
     * Bumping the id makes any running open or render step see itself as stale; the core is closed
     * and the bitmap recycled later, on the worker thread, through MSG_CLOSE.
     */
    public void close() {
        mRequestId++;
        pageCount = 0;
        if (workerHandler != null) {
            workerHandler.obtainMessage(MSG_CLOSE, muPdfCore).sendToTarget();
        }
    }

    /**
     * Only pending opens are removed. Queued render or close messages still run, but a render step
     * cannot chain further once the handler is null.
     */
    public void stopWorker() {
        if (workerHandler != null) {
            workerHandler.removeMessages(MSG_OPEN);
            workerHandler = null;
        }
    }

    /**
     * The new id travels in arg1, so an older MSG_OPEN still in the queue is ignored by
     * handleMessage.
     */
    public void openDocument(String path) {
        pageCount = 0;
        if (workerHandler == null) {
            workerHandler = new Handler(ExecutorProvider.getWorkerLooper(), this);
        }
        mRequestId++;
        workerHandler.obtainMessage(MSG_OPEN, mRequestId, 0, path).sendToTarget();
    }

    /**
     * Returns false when the open fails or the request goes stale partway, and handleMessage then
     * closes the core. True means that either every page was already cached or rendering was
     * queued.
     */
    private boolean openPdf(int requestId, String path) {
        logger.log(requestId + ":openPdf " + requestId + ",path=" + path);
        pageUris.clear();

        boolean rt = false;
        do {

            if (!muPdfCore.open(path)) {
                logger.log(requestId + ":open pdf fail");
                uiHandler.obtainMessage(MSG_OPEN_FAILED, "PDF打开错误，请重试").sendToTarget();
                break;
            }
            if (requestId != mRequestId)
                break;

            pageCount = muPdfCore.countPages();
            logger.log(requestId + ":pageCount=" + pageCount);
            if (requestId != mRequestId)
                break;
            // The list gets one null slot per page only when page 0 can be loaded; a null slot
            // marks a page that still has to be rendered.
            if (muPdfCore.gotoPage(0)) {
                pageWidth = muPdfCore.pageWidth;
                pageHeight = muPdfCore.pageHeight;
                logger.log(requestId + ":page size=" + pageWidth + "," + pageHeight);
                for (int i = 0; i < pageCount; i++)
                    pageUris.add(null);
            }
            if (requestId != mRequestId)
                break;

            int needConvertCount = 0;
            int i;
            for (i = 0; i < pageCount; i++) {

                if (requestId != mRequestId)
                    break;

                String jpgPath = path + "." + i;
                File f = new File(jpgPath);
                if (f.exists()) {
                    logger.log(requestId + ":exists:idx=" + i);
                    jpgPath = "file://" + jpgPath;
                    pageUris.set(i, jpgPath);
                } else {
                    needConvertCount++;
                }
            }
            if (requestId != mRequestId)
                break;


            // The document counts as ready, and MSG_OPENED goes out, before any rendering starts,
            // so the UI can show cached pages at once.
            mReadyRequestId = requestId;
            uiHandler.obtainMessage(MSG_OPENED).sendToTarget();
            if (needConvertCount == 0) {
                rt = true;
                break;
            }

            int w = (int) pageWidth;
            int h = (int) pageHeight;
            // The size is scaled only when both sides exceed the screen, keeping the aspect ratio
            // and setting the side that shrinks less to the screen size. Screen 1080x1920, page
            // 2000x3000: 1920*2000 > 1080*3000, so h becomes 1920 and w becomes 1920*2000/3000 =
            // 1280.
            if (w > Closeables.AppHolder.screenWidth && h > Closeables.AppHolder.screenHeight) {
                if (Closeables.AppHolder.screenHeight * w > Closeables.AppHolder.screenWidth * h) {
                    w = Closeables.AppHolder.screenHeight * w / h;  // h -> screen height
                    h = Closeables.AppHolder.screenHeight;
                } else {
                    h = Closeables.AppHolder.screenWidth * h / w;  // w -> screen width
                    w = Closeables.AppHolder.screenWidth;
                }
            }
            logger.log(requestId + ":fix size=" + w + "," + h);
            // The bitmap is reused across opens when its size matches; otherwise it is recycled
            // and replaced.
            if (pageBitmap != null) {
                if (pageBitmap.getWidth() != w || pageBitmap.getHeight() != h) {
                    pageBitmap.recycle();
                    pageBitmap = null;
                }
            }
            if (pageBitmap == null) {
                pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }

            workerHandler.obtainMessage(MSG_PDF2JPG, requestId, 0, path).sendToTarget();
            rt = true;
        } while (false);
        return rt;
    }

    /**
     * Renders one page per message. Returns true when the chain ends (stale, all pages done, or
     * save failed), and handleMessage then recycles the bitmap. Returns false only when another
     * MSG_PDF2JPG was posted and the bitmap is still needed.
     */
    private boolean renderPage(int requestId, String path) {
        boolean rt = false;
        do {
            if (requestId != mRequestId) {
                rt = true;
                break;
            }
            int i = nextPageToRender();
            logger.log(requestId + ":pdf2Jpg i=" + i);
            if (i == -1) {
                uiHandler.obtainMessage(MSG_PAGE_SAVED_ALL, requestId, pageCount, path).sendToTarget();
                rt = true;
                break;
            }

            int width = pageBitmap.getWidth();
            int height = pageBitmap.getHeight();
            String jpgPath = path + "." + i;
            logger.log(requestId + ":draw beg:idx=" + i);
            muPdfCore.drawPage(i, pageBitmap, width, height, 0, 0, width, height);

            FileOutputStream fos = null;
            boolean saved = false;
            logger.log(requestId + ":save beg:idx=" + i);
            try {
                fos = new FileOutputStream(jpgPath);
                // JPEG at quality 60; saved stays false if compress fails or any exception occurs.
                boolean compressed = pageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.close();
                saved = compressed;
            } catch (Exception e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            if (!saved) {
                // Remove any partial file so it is not taken as a cached page on the next open.
                new File(jpgPath).delete();
                logger.log(requestId + ":save fail:idx=" + i);
                rt = true;
                break;
            }

            logger.log(requestId + ":finish:idx=" + i);
            jpgPath = "file://" + jpgPath;
            pageUris.set(i, jpgPath);
            uiHandler.obtainMessage(MSG_PAGE_SAVED, requestId, i, jpgPath).sendToTarget();

            // If the request went stale after saving, i still holds the saved index, so no
            // completion message is sent.
            if (requestId == mRequestId) {
                i = nextPageToRender();
                if (i != -1) {
                    logger.log(requestId + ":pdf2Jpg go next!");
                    if (workerHandler != null) {
                        workerHandler.obtainMessage(MSG_PDF2JPG, requestId, 0, path).sendToTarget();
                    }
                    break;
                }
            }

            logger.log(requestId + ":pdf2Jpg end!");
            if (i == -1) {
                uiHandler.obtainMessage(MSG_PAGE_SAVED_ALL, requestId, pageCount, path).sendToTarget();
            }

            rt = true;
        } while (false);

        return rt;
    }

    /**
     * Picks the next null slot: first the current page, then the one after it, then the one
     * before. Otherwise it searches outward from lastPage, or page 0, trying after before before
     * at each distance. With five pages, lastPage 2 and pages 2 and 3 done, distance 1 returns 1.
     * Returns -1 when no slot is null.
     */
    private int nextPageToRender() {
        int startIdx = 0;
        int maxDist = 1;
        // First try the current page and its neighbours
        if (currentPage >= 0 && currentPage < pageUris.size()) {
            if (pageUris.get(currentPage) == null)
                return currentPage;
            // First try page after
            if (currentPage < pageCount - 1 && pageUris.get(currentPage + 1) == null)
                return currentPage + 1;
            if (currentPage > 0 && pageUris.get(currentPage - 1) == null)
                return currentPage - 1;
        }

        // otherwise start at the last page, or at the first one
        if (lastPage >= 0 && lastPage < pageUris.size())
            startIdx = lastPage;

        // Now start at last viewed page and search outwards
        if (pageUris.get(startIdx) != null) {
            boolean again;
            // again stays true while either side is still inside the page range, so the loop ends
            // once both directions run off the document.
            do {
                again = false;
                if (startIdx + maxDist < pageCount && pageUris.get(startIdx + maxDist) == null)
                    return startIdx + maxDist;
                if (startIdx + maxDist < pageCount)
                    again = true;
                if (startIdx - maxDist > -1 && pageUris.get(startIdx - maxDist) == null)
                    return startIdx - maxDist;
                if (startIdx - maxDist > -1)
                    again = true;
                maxDist++;
            } while (again);
            return -1;
        } else {
            return startIdx;
        }
    }

    private void dispatchToCallback(Message msg) {
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null)
            return false;

        switch (msg.what) {
            case MSG_OPEN:
                logger.log(msg.arg1 + ":MSG_Open");
                // Only the newest open request runs; a false result from openPdf closes the core.
                if (msg.arg1 == mRequestId) {
                    if (!openPdf(msg.arg1, (String) msg.obj)) {
                        muPdfCore.close();
                    }
                }
                break;

            case MSG_CLOSE:
                logger.log("MSG_Close");
                // Closes the core object carried in the message, which is the one that was current
                // when close was called.
                MuPDFCore oldCore = (MuPDFCore) msg.obj;
                if (oldCore != null) {
                    oldCore.close();
                }
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                    pageBitmap = null;
                }
                break;

            case MSG_PDF2JPG:
                logger.log(msg.arg1 + ":MSG_Pdf2Jpg");
                // The callback sees each render step before it runs.
                dispatchToCallback(msg);
                if (renderPage(msg.arg1, (String) msg.obj)) {
                    if (pageBitmap != null) {
                        pageBitmap.recycle();
                        pageBitmap = null;
                    }
                }
                break;

            default:
                dispatchToCallback(msg);
                break;
        }
        return true;
    }


}
