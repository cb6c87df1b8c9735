/*
 * Rebuilds a new file from an old file and a BSDIFF40 patch, streaming the result to disk. The
 * 32-byte header gives the control and diff block lengths and the new size; the extra block takes
 * the rest of the patch, and each block is read through its own bounded Segment and a bzip2
 * decoder. Control triples drive the loop: add bytes of diff summed with old bytes, copy bytes
 * taken straight from extra, then move the old position by seek. On an IOException or
 * RuntimeException the partial output file is deleted before the error is rethrown.
 */
package lt.telbenex.axtools.update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.tools.bzip2.CBZip2InputStream;

/** Applies BSDIFF40 patches with bzip2-compressed control, diff and extra blocks. */
public final class Bsdiff {
    /**
     * Called after each chunk with the running total written, so values rise towards the target
     * size.
     */
    public interface Progress { void written(long bytes); }

    public static void apply(File oldFile, File patchFile, File out, long target, Progress progress) throws IOException {
        // The target must also equal the header's new size; the 1 GiB cap bounds how much a patch
        // can make this write.
        if (target <= 0 || target > 1024L * 1024L * 1024L) throw new IOException("Invalid target size");
        try (RandomAccessFile p = new RandomAccessFile(patchFile, "r")) {
            byte[] h = new byte[8]; p.readFully(h);
            if (!Arrays.equals(h, MAGIC)) throw new IOException("Unsupported patch");
            long controlLength = number(p), diffLength = number(p), newSize = number(p);
            // These checks keep every block inside the file: with a 1000-byte patch and
            // controlLength 100, diffLength may be at most 868, leaving the extra block zero bytes
            // or more.
            if (newSize != target || controlLength < 0 || diffLength < 0 || controlLength > patchFile.length() - 32 || diffLength > patchFile.length() - 32 - controlLength)
                throw new IOException("Invalid patch header");
            try (InputStream ctrl = block(patchFile, 32, controlLength);
                 InputStream diff = block(patchFile, 32 + controlLength, diffLength);
                 InputStream extra = block(patchFile, 32 + controlLength + diffLength, patchFile.length() - 32 - controlLength - diffLength);
                 RandomAccessFile old = new RandomAccessFile(oldFile, "r");
                 OutputStream o = new BufferedOutputStream(new FileOutputStream(out), BUFFER)) {
                byte[] buf = new byte[BUFFER], oldBuf = new byte[BUFFER];
                long written = 0, oldPos = 0, tuples = 0;
                while (written < newSize) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (++tuples > 1_000_000L) throw new IOException("Too many control tuples");
                    long add = number(ctrl), copy = number(ctrl), seek = number(ctrl);
                    // Rejecting add or copy that would pass newSize keeps written from ever
                    // exceeding newSize, so the loop stops exactly there.
                    if (add < 0 || copy < 0 || add > newSize - written || copy > newSize - written - add)
                        throw new IOException("Invalid patch control");
                    while (add > 0) {
                        int n = (int) Math.min(add, BUFFER);
                        readFully(diff, buf, n);
                        Arrays.fill(oldBuf, (byte) 0);
                        // Bytes outside the old file count as zero.
                        long end = safeAdd(oldPos, n), start = Math.max(0, oldPos), stop = Math.min(old.length(), end);
                        if (stop > start) {
                            old.seek(start);
                            // Old bytes land at offset start - oldPos in oldBuf, which is nonzero
                            // only when oldPos is negative: with oldPos -10 and n 100, old bytes 0
                            // to 89 fill oldBuf[10] to oldBuf[99].
                            old.readFully(oldBuf, (int) (start - oldPos), (int) (stop - start));
                        }
                        // Byte addition wraps modulo 256, matching how the diff block stores
                        // differences.
                        for (int i = 0; i < n; i++) buf[i] += oldBuf[i];
                        o.write(buf, 0, n);
                        oldPos = end;
                        written += n;
                        add -= n;
                        progress.written(written);
                    }
                    while (copy > 0) {
                        int n = (int) Math.min(copy, BUFFER);
                        readFully(extra, buf, n);
                        o.write(buf, 0, n);
                        written += n;
                        copy -= n;
                        progress.written(written);
                    }
                    // seek may be negative; oldPos may then fall before or past the old file,
                    // which the zero fill above handles.
                    oldPos = safeAdd(oldPos, seek);
                }
                // All three blocks must be used up; leftover data means the control stream does
                // not match the rest of the patch.
                if (ctrl.read() != -1 || diff.read() != -1 || extra.read() != -1) throw new IOException("Trailing patch data");
            }
        } catch (IOException | RuntimeException error) {
            // Removes the partly written output so it does not remain after a failure.
            out.delete();
            throw error;
        }
    }
    private static final int BUFFER = 64 * 1024;
    private static final byte[] MAGIC = {'B', 'S', 'D', 'I', 'F', 'F', '4', '0'};

    /**
     * Offsets come from the patch, so overflow is reported as an IOException like other bad patch
     * data.
     */
    private static long safeAdd(long a, long b) throws IOException {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException e) {
            throw new IOException("Patch offset overflow", e);
        }
    }

    private static long number(RandomAccessFile in) throws IOException {
        byte[] b = new byte[8];
        in.readFully(b);
        return decode(b);
    }

    private static long number(InputStream in) throws IOException {
        byte[] b = new byte[8];
        readFully(in, b, 8);
        return decode(b);
    }

    // Little-endian sign-magnitude value; the top bit of the last byte is the sign.
    private static long decode(byte[] b) {
        // Bytes 05 00 00 00 00 00 00 80 decode to -5; the same bytes ending in 00 decode to 5.
        long value = b[7] & 0x7FL;
        for (int i = 6; i >= 0; i--) value = (value << 8) | (b[i] & 0xFF);
        return (b[7] & 0x80) == 0 ? value : -value;
    }

    private static void readFully(InputStream in, byte[] b, int n) throws IOException {
        int o = 0;
        while (o < n) {
            int r = in.read(b, o, n - o);
            if (r < 0) throw new EOFException("Truncated patch");
            o += r;
        }
    }

    /**
     * The two "BZ" signature bytes are consumed here, and the decoder is handed the stream
     * positioned just after them.
     */
    private static InputStream block(File file, long offset, long length) throws IOException {
        InputStream input = new BufferedInputStream(new Segment(file, offset, length), BUFFER);
        try {
            if (input.read() != 'B' || input.read() != 'Z') throw new IOException("Invalid bzip header");
            return new CBZip2InputStream(input);
        } catch (IOException | RuntimeException error) {
            // Closing the buffered stream also closes the Segment's file handle.
            input.close();
            throw error;
        }
    }

    /**
     * Exposes length bytes from offset through its own RandomAccessFile, so the three blocks can
     * be read independently of one another.
     */
    private static final class Segment extends InputStream {
        private final RandomAccessFile file;
        private long remaining;

        Segment(File path, long offset, long length) throws IOException {
            file = new RandomAccessFile(path, "r");
            file.seek(offset);
            remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining == 0) return -1;
            int value = file.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (remaining == 0) return -1;
            // Clamping to remaining keeps a read from running into the next block.
            int n = file.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) remaining -= n;
            return n;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
