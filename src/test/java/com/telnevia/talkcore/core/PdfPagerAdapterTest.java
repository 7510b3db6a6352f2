/*
 * Writes a blank three-page PDF with PDFBox, opens it in a PdfPagerAdapter and waits until every
 * page has been rendered to an image file beside the PDF. The checks cover several results: the
 * page-selected message sent to the session's connect callback with the page count, and the
 * adapter's count. They also cover the pager the adapter installs itself on, the page label, and
 * the size and colour of one rendered page.
 */
package com.telnevia.talkcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talkcore.draw.ProtocolConfig;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.frame.Closeables;

@RunWith(RobolectricTestRunner.class)
public class PdfPagerAdapterTest {
	@Test
	public void coursewareOpensWithItsPageCountAndRendersEachPage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File pdf = new File(app.getCacheDir(), "book.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < 3; i++)
				doc.addPage(new PDPage(new PDRectangle(200, 300)));
			doc.save(pdf);
		}
		// as the application's start leaves them
		Closeables.AppHolder.screenWidth = 480;
		Closeables.AppHolder.screenHeight = 800;

		List<Message> seen = new CopyOnWriteArrayList<>();
		PdfPagerAdapter adapter = new PdfPagerAdapter();
		adapter.pdfSession = new ProtocolConfig();
		// Every message sent to connectCallback is recorded, so the first can be checked as the
		// page selection.
		adapter.pdfSession.connectCallback = CourseCoreTest.recorder(seen);
		adapter.init(app);
		TextView label = new TextView(app);
		adapter.setPageLabel(label);
		adapter.attachTo(new FrameLayout(app));
		adapter.open(pdf.getPath());
		// Rendering is asynchronous, so the test waits for a message and for all three page URIs,
		// with no entry still null.
		assertTrue(AppDriver.idleUntil(() -> !seen.isEmpty() && adapter.engine.pageUris.size() == 3
				&& !adapter.engine.pageUris.contains(null), 10000));

		assertEquals(PdfPagerAdapter.MSG_PAGE_SELECTED, seen.get(0).what);
		// arg2 of the first message carries the page count, 3.
		assertEquals(3, seen.get(0).arg2);
		assertEquals(3, adapter.getCount());
		assertSame(adapter, adapter.pager.getAdapter());
		// The label shows the current page over the total, starting from page 1.
		assertEquals("1 / 3", label.getText().toString());
		assertEquals("file://" + pdf.getPath() + ".2", adapter.engine.pageUris.get(2));
		Bitmap page = BitmapFactory.decodeFile(pdf.getPath() + ".2");
		// The image keeps the page's 200 by 300 size, one pixel per point, and a blank page comes
		// out white.
		assertEquals(200, page.getWidth());
		assertEquals(300, page.getHeight());
		assertEquals(Color.WHITE, page.getPixel(5, 5));
	}
}
