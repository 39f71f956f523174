// Stand-in (not app code): the pictures the stand-in backend server makes for its cameras and uploads.
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Pictures the stand-in server makes itself: traffic camera frames (as JPEG snapshots, MJPEG
 * frames and animated GIFs), thumbnails of uploaded pictures and a picture for uploaded videos.
 */
final class Media {

	static final int WIDTH = 320;
	static final int HEIGHT = 240;

	private Media() {
	}

	/**
	 * One camera frame: a road seen from above with cars whose places follow the tick, and the
	 * camera id and the time written in the corner.
	 */
	static BufferedImage cameraFrame(String cameraId, int seed, long tick, Date time) {
		// Nothing here comes from a camera. With a non-negative seed, each car moves 6 to 14 px
		// per tick around a 360 px loop, and its starting place comes only from the seed and its
		// car number. So equal seed, tick and time always give the same frame.
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(70, 110, 60));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(new Color(60, 60, 64));
		g.fillRect(0, 70, WIDTH, 100);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {12, 10}, 0));
		g.drawLine(0, 120, WIDTH, 120);
		Color[] colors = {Color.RED, Color.YELLOW, Color.CYAN, Color.ORANGE, Color.LIGHT_GRAY};
		for (int car = 0; car < 5; car++) {
			int lane = car % 2;
			int speed = 6 + ((seed + car * 7) % 9);
			int start = (seed * 31 + car * 83) % (WIDTH + 40);
			int x = (int) ((start + speed * tick * (lane == 0 ? 1 : -1)) % (WIDTH + 40));
			if (x < 0) {
				x += WIDTH + 40;
			}
			g.setColor(colors[car]);
			g.fillRoundRect(x - 40, lane == 0 ? 85 : 130, 34, 22, 6, 6);
		}
		g.setColor(new Color(0, 0, 0, 150));
		g.fillRect(0, HEIGHT - 24, WIDTH, 24);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 13));
		g.drawString(cameraId + "  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time), 6, HEIGHT - 8);
		g.dispose();
		return image;
	}

	/**
	 * A picture standing for an uploaded video: a dark frame with a play sign and the file size.
	 */
	static BufferedImage videoPicture(String label) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(20, 20, 24));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.fillPolygon(new int[] {135, 135, 195}, new int[] {85, 155, 120}, 3);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		g.drawString(label, 8, HEIGHT - 10);
		g.dispose();
		return image;
	}

	static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The picture scaled to fit a box of the given size, or null when the bytes are no picture.
	 */
	static BufferedImage thumbnail(byte[] picture, int box) throws IOException {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(picture));
		if (source == null) {
			return null;
		}
		double scale = Math.min(1.0, (double) box / Math.max(source.getWidth(), source.getHeight()));
		int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		return thumb;
	}

	/**
	 * An endlessly looping animated GIF of the frames, each shown for delayMs.
	 */
	static byte[] animatedGif(BufferedImage[] frames, int delayMs) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < frames.length; i++) {
				ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(frames[i]);
				IIOMetadata metadata = writer.getDefaultImageMetadata(type, null);
				String format = metadata.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
				IIOMetadataNode control = child(root, "GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", Integer.toString(delayMs / 10));
				control.setAttribute("transparentColorIndex", "0");
				if (i == 0) {
					IIOMetadataNode extensions = child(root, "ApplicationExtensions");
					IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
					loop.setAttribute("applicationID", "NETSCAPE");
					loop.setAttribute("authenticationCode", "2.0");
					loop.setUserObject(new byte[] {1, 0, 0});
					extensions.appendChild(loop);
				}
				metadata.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(frames[i], null, metadata), null);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
