/*
 * Part of the stand-in for the platform's content server (see ContentServer): makes the one-page
 * PDF files of an issue from the issue's description in the content folder (page title and the
 * articles placed on that page), the way the platform's production system would deliver them.
 * Output: valid PDF 1.4 files with a /MediaBox per page and text in Helvetica (WinAnsi): one file per
 * page, or several pages joined into one file (the preview).
 */
package com.obnomex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class PdfMaker {

	public static final int PAGE_WIDTH = 595;
	public static final int PAGE_HEIGHT = 842;

	private static final Charset WIN_ANSI = Charset.forName("windows-1252");

	private PdfMaker() {
	}

	/** One block of text on the page: a headline and its body lines. */
	public static final class Block {
		final String mTitle;
		final String mText;

		public Block(String title, String text) {
			mTitle = title;
			mText = text;
		}
	}

	/** A made page: the PDF file and the words on it with their boxes (top-left origin). */
	public static final class Page {
		public final byte[] mPdf;
		/** entries: [word, left, top, right, bottom] */
		public final List<Object> mWords;
		/** per block: [left, top, right, bottom] of its area on the page */
		public final List<int[]> mBlockBoxes;
		/** the page's content stream */
		final byte[] mContent;

		Page(byte[] content, List<Object> words, List<int[]> blockBoxes) {
			mContent = content;
			mPdf = document(List.of(content));
			mWords = words;
			mBlockBoxes = blockBoxes;
		}
	}

	/**
	 * @param header  line at the top (newspaper name, page number)
	 * @param blocks  articles of the page, top to bottom
	 */
	public static Page makePage(String header, List<Block> blocks) {
		StringBuilder c = new StringBuilder();
		List<Object> words = new ArrayList<>();
		List<int[]> boxes = new ArrayList<>();
		int y = PAGE_HEIGHT - 60;
		line(c, words, "F2", 20, y, header);
		c.append("40 ").append(y - 12).append(" m ").append(PAGE_WIDTH - 40).append(' ').append(y - 12).append(" l S\n");
		y -= 50;
		for (Block b : blocks) {
			int top = y + 18;
			if (y < 80) {
				boxes.add(new int[] { 40, PAGE_HEIGHT - 80, PAGE_WIDTH - 40, PAGE_HEIGHT - 60 });
				continue;
			}
			for (String l : wrap(b.mTitle, 40)) {
				line(c, words, "F2", 16, y, l);
				y -= 22;
			}
			for (String l : wrap(b.mText, 85)) {
				if (y < 60)
					break;
				line(c, words, "F1", 10, y, l);
				y -= 14;
			}
			boxes.add(new int[] { 40, PAGE_HEIGHT - top, PAGE_WIDTH - 40, PAGE_HEIGHT - y });
			y -= 20;
		}
		return new Page(c.toString().getBytes(WIN_ANSI), words, boxes);
	}

	/** One text line at x=40, baseline y (PDF coordinates); records its words' boxes. */
	private static void line(StringBuilder c, List<Object> words, String font, int size, int y, String text) {
		c.append("BT /").append(font).append(' ').append(size).append(" Tf 40 ").append(y)
				.append(" Td (").append(esc(text)).append(") Tj ET\n");
		// Helvetica's average glyph width is about half the font size (a bit more for bold)
		double charW = size * (font.equals("F2") ? 0.56 : 0.5);
		double x = 40;
		for (String w : text.split(" ")) {
			if (!w.isEmpty()) {
				List<Object> word = new ArrayList<>();
				word.add(w);
				word.add((long) x);
				word.add((long) (PAGE_HEIGHT - y - size));
				word.add((long) (x + w.length() * charW));
				word.add((long) (PAGE_HEIGHT - y + size / 4));
				words.add(word);
			}
			x += (w.length() + 1) * charW;
		}
	}

	/** One PDF holding the given pages, in order. */
	public static byte[] join(List<Page> pages) {
		List<byte[]> contents = new ArrayList<>();
		for (Page p : pages)
			contents.add(p.mContent);
		return document(contents);
	}

	/**
	 * Objects: 1 catalog, 2 pages, 3 and 4 the fonts, then per page its page object and its
	 * content stream.
	 */
	private static byte[] document(List<byte[]> contents) {
		List<byte[]> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < contents.size(); i++)
			kids.append(i == 0 ? "" : " ").append(5 + 2 * i).append(" 0 R");
		objs.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
		objs.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + contents.size() + " >>"));
		objs.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
		objs.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
		for (int i = 0; i < contents.size(); i++) {
			byte[] content = contents.get(i);
			objs.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "]"
					+ " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (6 + 2 * i) + " 0 R >>"));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.writeBytes(ascii("<< /Length " + content.length + " >>\nstream\n"));
			stream.writeBytes(content);
			stream.writeBytes(ascii("\nendstream"));
			objs.add(stream.toByteArray());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(ascii("%PDF-1.4\n"));
		long[] offsets = new long[objs.size()];
		for (int i = 0; i < objs.size(); i++) {
			offsets[i] = out.size();
			out.writeBytes(ascii((i + 1) + " 0 obj\n"));
			out.writeBytes(objs.get(i));
			out.writeBytes(ascii("\nendobj\n"));
		}
		long xref = out.size();
		StringBuilder x = new StringBuilder();
		x.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (long off : offsets)
			x.append(String.format("%010d 00000 n \n", off));
		x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		out.writeBytes(ascii(x.toString()));
		return out.toByteArray();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(WIN_ANSI);
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		if (text == null)
			return lines;
		StringBuilder line = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			if (line.length() > 0 && line.length() + 1 + word.length() > width) {
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		if (line.length() > 0)
			lines.add(line.toString());
		return lines;
	}
}
