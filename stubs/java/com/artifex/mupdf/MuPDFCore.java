/*
 * Counts pages by regex over the raw file text instead of parsing it as MuPDF does.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for MuPDF's native renderer MuPDFCore: reads the PDF's objects for its page count and size
 * (first /MediaBox, else US Letter) and draws each page as a plain white bitmap.
 */
public class MuPDFCore {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
	private final String pdf;

	public MuPDFCore(String filename) throws IOException {
		File file = new File(filename);
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		pdf = new String(bytes, "ISO-8859-1");
		if (!pdf.startsWith("%PDF"))
			throw new IOException("Cannot open document: " + filename);
	}

	public int countPages() {
		int count = 0;
		for (Matcher m = PAGE.matcher(pdf); m.find();)
			count++;
		return count;
	}

	/**
	 * Ignores page: all pages share the first MediaBox, else 612 by 792.
	 */
	public PointF getPageSize(int page) {
		Matcher m = MEDIA_BOX.matcher(pdf);
		if (!m.find())
			return new PointF(612, 792);
		return new PointF(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)),
				Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
	}

	/**
	 * Renders no content, where MuPDF draws the page.
	 */
	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}

	public Bitmap drawFirstPage(int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		return drawPage(0, pageW, pageH, patchX, patchY, patchW, patchH);
	}
}
