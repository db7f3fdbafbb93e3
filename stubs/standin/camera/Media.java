// Stand-in for the camera device (not the camera itself): makes the small media files the
// stand-in keeps on its "SD card" (JPEG photos and thumbnails, minimal MP4 clips) and reads a
// clip's duration back from its moov/mvhd box.
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import javax.imageio.ImageIO;

final class Media {
    /** Seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01. */
    private static final long MP4_EPOCH = 2082844800L;

    private Media() {
    }

    /** A plain picture: one solid colour with a lighter band, so photos tell apart. */
    static byte[] jpeg(int w, int h, Color color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(color.brighter());
        g.fillRect(0, h / 3, w, h / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** ftyp, moov/mvhd (version 0, timescale 1000) and an mdat of dataBytes bytes. */
    static byte[] mp4(long createdMs, int durationMs, int dataBytes) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(24);
            d.writeBytes("ftypisom");
            d.writeInt(0x200);
            d.writeBytes("isommp41");
            d.writeInt(8 + 108);
            d.writeBytes("moov");
            d.writeInt(108);
            d.writeBytes("mvhd");
            d.writeInt(0);                                  // version 0, flags 0
            int t = (int) (createdMs / 1000 + MP4_EPOCH);
            d.writeInt(t);                                  // creation time
            d.writeInt(t);                                  // modification time
            d.writeInt(1000);                               // timescale
            d.writeInt(durationMs);                         // duration
            d.writeInt(0x00010000);                         // rate 1.0
            d.writeShort(0x0100);                           // volume 1.0
            d.write(new byte[10]);                          // reserved
            for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
                d.writeInt(m);                              // unity matrix
            }
            d.write(new byte[24]);                          // pre_defined
            d.writeInt(2);                                  // next track id
            d.writeInt(8 + dataBytes);
            d.writeBytes("mdat");
            for (int i = 0; i < dataBytes; i++) {
                d.write(i * 31);
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The duration in ms from moov/mvhd, or 0 when the file holds none. */
    static long durationMs(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long pos = 0;
            long end = r.length();
            while (pos + 8 <= end) {
                r.seek(pos);
                long size = r.readInt() & 0xffffffffL;
                String type = readType(r);
                if (size < 8) {
                    return 0;
                }
                if (type.equals("moov")) {
                    end = pos + size;           // look inside moov
                    pos += 8;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = r.readUnsignedByte();
                    r.skipBytes(3 + (version == 1 ? 16 : 8));
                    long scale = r.readInt() & 0xffffffffL;
                    long duration = version == 1 ? r.readLong() : r.readInt() & 0xffffffffL;
                    return scale == 0 ? 0 : duration * 1000 / scale;
                }
                pos += size;
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    private static String readType(RandomAccessFile r) throws IOException {
        byte[] t = new byte[4];
        r.readFully(t);
        return new String(t, "ISO-8859-1");
    }

    static void write(File f, byte[] data, long modifiedMs) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        f.setLastModified(modifiedMs);
    }
}
