/*
 * Pictures for the rental service stand-in (RentalServer): a plain poster whose colour comes from
 * the image name, and a captcha whose digits are drawn as seven-segment figures (the headless JDK
 * here may have no fonts).
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

class Images {

	/**
	 * Segments a to g of each digit, as bits 0 to 6: a top, b top right, c bottom right, d bottom,
	 * e bottom left, f top left, g middle.
	 */
	private static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

	static byte[] poster(String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return png(image);
	}

	static byte[] captcha(String code) throws IOException {
		int w = 16, h = 28, t = 4, pitch = 26;
		BufferedImage image = new BufferedImage(12 + pitch * code.length(), h + 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xf4f1e8));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		Random noise = new Random(code.hashCode());
		g.setColor(new Color(0xb8b0a0));
		for (int i = 0; i < 6; i++) {
			g.drawLine(noise.nextInt(image.getWidth()), noise.nextInt(image.getHeight()),
					noise.nextInt(image.getWidth()), noise.nextInt(image.getHeight()));
		}
		g.setColor(new Color(0x203040));
		for (int i = 0; i < code.length(); i++) {
			int s = SEGMENTS[code.charAt(i) - '0'];
			int x = 8 + i * pitch, y = 8;
			int half = h / 2;
			if ((s & 0x01) != 0) g.fillRect(x, y, w, t);
			if ((s & 0x02) != 0) g.fillRect(x + w - t, y, t, half);
			if ((s & 0x04) != 0) g.fillRect(x + w - t, y + half, t, half);
			if ((s & 0x08) != 0) g.fillRect(x, y + h - t, w, t);
			if ((s & 0x10) != 0) g.fillRect(x, y + half, t, half);
			if ((s & 0x20) != 0) g.fillRect(x, y, t, half);
			if ((s & 0x40) != 0) g.fillRect(x, y + half - t / 2, w, t);
		}
		g.dispose();
		return png(image);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
