package com.obrolio;

import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's native PDF writer, which Robolectric lacks (its PdfDocument counts as closed, so
 * gn:act_convertHtmlToPdf threw "document is closed!"): a shadow of PdfDocument, registered for every run in
 * robolectric.properties, that draws on plain canvases, counts the pages and writes a minimal PDF file.
 */
@Implements(PdfDocument.class)
public class PagesPdfDocument {
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return ReflectionHelpers.callStaticMethod(ShadowLegacyCanvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) {
        try {
            out.write(("%PDF-1.4\n%pages " + pages + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
    }
}
