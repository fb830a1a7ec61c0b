/*
 * Part of the stand-in for the platform's content server (see ContentServer): renders the images
 * and sounds the platform would hold for an issue - the cover (first page) image, page thumbnails
 * and the spoken audio of an article - from the description in the content folder.
 * Images are drawn with java.awt and written as PNG; audio is a short synthesised WAV tone.
 */
package com.obnomex.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.imageio.ImageIO;

public final class MediaMaker {

	private MediaMaker() {
	}

	/**
	 * A page image: newspaper name on top, then the headlines of the page.
	 *
	 * @param width image width in pixels; the height follows the page's aspect ratio
	 */
	public static byte[] pageImage(int width, String header, String subHeader, List<String> headlines) {
		System.setProperty("java.awt.headless", "true");
		int height = width * PdfMaker.PAGE_HEIGHT / PdfMaker.PAGE_WIDTH;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			int margin = Math.max(2, width / 20);
			int headerSize = Math.max(6, width / 10);
			g.setColor(new Color(0x1a, 0x3c, 0x6e));
			g.fillRect(0, 0, width, headerSize * 2);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, headerSize));
			g.drawString(header, margin, headerSize + headerSize / 3);
			int y = headerSize * 2 + headerSize;
			g.setColor(Color.DARK_GRAY);
			if (subHeader != null) {
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(5, headerSize / 2)));
				g.drawString(subHeader, margin, y);
				y += headerSize;
			}
			int lineSize = Math.max(5, width / 16);
			g.setFont(new Font(Font.SERIF, Font.BOLD, lineSize));
			int chars = Math.max(8, (width - 2 * margin) * 2 / lineSize);
			for (String headline : headlines) {
				for (String line : PdfMaker.wrap(headline, chars)) {
					if (y > height - margin)
						break;
					g.drawString(line, margin, y);
					y += lineSize + lineSize / 3;
				}
				// grey bars stand for the article's body text
				g.setColor(Color.LIGHT_GRAY);
				for (int i = 0; i < 3 && y < height - margin; i++) {
					g.fillRect(margin, y - lineSize / 2, width - 2 * margin, Math.max(1, lineSize / 4));
					y += lineSize / 2 + 2;
				}
				g.setColor(Color.DARK_GRAY);
				y += lineSize;
			}
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * A mono 16-bit PCM WAV of the given length: a tone whose pitch comes from the seed (e.g. the
	 * article id), fading in and out.
	 */
	public static byte[] wav(String seed, double seconds) {
		int rate = 8000;
		int samples = (int) (rate * seconds);
		double freq = 330 + Math.floorMod(seed.hashCode(), 330);
		int dataLen = samples * 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLen);
		writeAscii(out, "RIFF");
		writeLE(out, 36 + dataLen, 4);
		writeAscii(out, "WAVE");
		writeAscii(out, "fmt ");
		writeLE(out, 16, 4);
		writeLE(out, 1, 2);          // PCM
		writeLE(out, 1, 2);          // mono
		writeLE(out, rate, 4);
		writeLE(out, rate * 2, 4);   // byte rate
		writeLE(out, 2, 2);          // block align
		writeLE(out, 16, 2);         // bits per sample
		writeAscii(out, "data");
		writeLE(out, dataLen, 4);
		int fade = rate / 20;
		for (int i = 0; i < samples; i++) {
			double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
			int v = (int) (Math.sin(2 * Math.PI * freq * i / rate) * 12000 * env);
			writeLE(out, v, 2);
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		for (int i = 0; i < s.length(); i++)
			out.write(s.charAt(i));
	}

	private static void writeLE(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((v >> (8 * i)) & 0xff);
	}
}
