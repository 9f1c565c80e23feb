package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for Facebook's picture host, which can't be reached here. The game server stand-in, the
 * HTTP proxy of the app's host, hands it each GET of http://graph.facebook.com/<id>/picture, and it
 * answers with a small PNG: a solid square whose colour comes from the id, so that different ids
 * give different pictures.
 */
public final class FacebookPictures {
	/**
	 * Only numeric ids with no query string match here, unlike Facebook, which also takes a type=
	 * size and answers by redirecting to the image.
	 */
	private static final Pattern PICTURE = Pattern.compile("http://graph\\.facebook\\.com/(\\d+)/picture");
	private static final int SIZE = 50;

	private FacebookPictures() {
	}

	/** The PNG for a picture request, or null when the request is not one. */
	public static byte[] answer(URI request) {
		Matcher matcher = PICTURE.matcher(request.toString());
		if (!matcher.matches()) {
			return null;
		}
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(Long.valueOf(matcher.group(1)).hashCode() * 0x9E3779B1 & 0xFFFFFF));
		graphics.fillRect(0, 0, SIZE, SIZE);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return png.toByteArray();
	}
}
