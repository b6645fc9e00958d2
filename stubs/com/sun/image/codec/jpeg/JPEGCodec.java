/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg.JPEGCodec: only the member that
 * ImagePlugin calls. The encoder it returns writes through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
