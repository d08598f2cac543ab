// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): the small PNG pictures it serves (icons, photos, news images), written byte by byte.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {

	private Png() {
	}

	/** A w x h RGB picture: two colours taken from the name, in diagonal stripes. */
	static byte[] make(int w, int h, String name) {
		int hash = name.hashCode();
		int[] a = {64 + (hash & 127), 64 + ((hash >> 7) & 127), 64 + ((hash >> 14) & 127)};
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++)
				for (int c = 0; c < 3; c++)
					raw[i++] = (byte) (((x + y) / 12) % 2 == 0 ? a[c] : 255 - a[c]);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			idat.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream head = new DataOutputStream(ihdr);
			head.writeInt(w);
			head.writeInt(h);
			head.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", idat.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** Size by the letter in the URL: icons l, m, h (screen density), pictures s, m, l (small, medium, large). */
	static int[] size(String letter, boolean icon) {
		if (icon) {
			int d = letter.equals("l") ? 36 : letter.equals("h") ? 72 : 48;
			return new int[] {d, d};
		}
		return letter.equals("s") ? new int[] {120, 90} : letter.equals("l") ? new int[] {480, 360} : new int[] {320, 240};
	}
}
