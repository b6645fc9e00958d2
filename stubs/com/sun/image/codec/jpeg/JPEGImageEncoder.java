/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg.JPEGImageEncoder: only the member that
 * ImagePlugin calls, writing the image as JPEG through javax.imageio.ImageIO.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

	private final OutputStream dest;

	JPEGImageEncoder(OutputStream dest) {
		this.dest = dest;
	}

	public void encode(BufferedImage image) throws IOException {
		if (!ImageIO.write(image, "jpeg", dest)) {
			throw new IOException("no JPEG writer");
		}
	}
}
