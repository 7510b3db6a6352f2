/*
 * Stand-in for MuPDF's MuPDFCore (the native PDF renderer isn't rebuilt here): it opens the file
 * with PDFBox for its page count and page sizes, and draws each page as a plain white image
 * with the page's number.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;

public class MuPDFCore {
    public float pageWidth, pageHeight;
    private PDDocument document;

    public boolean open(String path) {
        close();
        try {
            document = Loader.loadPDF(new File(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    public boolean gotoPage(int page) {
        if (page < 0 || page >= countPages()) {
            return false;
        }
        PDRectangle box = document.getPage(page).getMediaBox();
        pageWidth = box.getWidth();
        pageHeight = box.getHeight();
        return true;
    }

    /** Draws page into bitmap as the patch at (patchX, patchY) of the page scaled to pageW x pageH. */
    public void drawPage(int page, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(pageH / 10f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText(String.valueOf(page + 1), pageW / 2f - patchX, pageH / 2f - patchY, paint);
    }

    public void close() {
        if (document != null) {
            try {
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            document = null;
        }
    }
}
