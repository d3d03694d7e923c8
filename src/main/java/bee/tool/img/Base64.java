/*
 * Reads a stream fully into Base64 text, closing the stream and wrapping read failures in
 * BeeException.
 */
package bee.tool.img;

import java.io.IOException;
import java.io.InputStream;

import bee.tool.err.BeeException;

/**
 * 流内容转 Base64 文本
 */
public class Base64 {
	public static String encoder(InputStream is) {
		try (InputStream in = is) {
			return java.util.Base64.getEncoder().encodeToString(in.readAllBytes());
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}
}
