package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream copying and classpath resource reading. No method closes the streams it is given.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 32 * 1024;

    private StreamUtils() {
    }

    /**
     * Copies until the end of in.
     *
     * @return the number of bytes copied, or -1 when that is more than Integer.MAX_VALUE
     */
    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, null);
    }

    /**
     * Copies until the end of in. The listener, when given, is asked before every chunk; once
     * it reports stopped the copy fails with an IOException, so a cut-off copy never passes
     * for a complete one.
     *
     * @return the number of bytes copied, or -1 when that is more than Integer.MAX_VALUE
     */
    public static int copyStream(InputStream in, OutputStream out, @N StopListener stopListener)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while (true) {
            if (stopListener != null && stopListener.isStopped()) {
                throw new IOException("stopped");
            }
            read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
            count += read;
        }
        out.flush();
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    /**
     * Like copyStream(in, out, StopListener), and also reports progress 0..100 to the listener.
     * The total is taken from in.available() before the copy, which is the remaining size for
     * a file stream; when that is 0 no progress is reported.
     *
     * @return the number of bytes copied, or -1 when that is more than Integer.MAX_VALUE
     */
    public static int copyStream(InputStream in, OutputStream out, @N ProgressListener progressListener)
            throws IOException {
        if (progressListener == null) {
            return copyStream(in, out, (StopListener) null);
        }
        long total = in.available();
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int reported = -1;
        int read;
        while (true) {
            if (progressListener.isStopped()) {
                throw new IOException("stopped");
            }
            read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
            count += read;
            if (total > 0) {
                int percent = (int) Math.min(100, count * 100 / total);
                if (percent != reported) {
                    progressListener.report(percent);
                    reported = percent;
                }
            }
        }
        out.flush();
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    /**
     * Copies until the end of in, or until the listener reports stopped: the copy then ends
     * early without an exception, and the caller's next assertNotStopped() throws. Progress is
     * not reported, since the total is not known here.
     *
     * @return the number of bytes read from in and written to out
     */
    public static long copyStreamCounted(InputStream in, OutputStream out, ProgressListener progressListener)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while (!progressListener.isStopped() && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            count += read;
        }
        out.flush();
        return count;
    }

    /**
     * Opens a classpath resource through this class's class loader; a leading '/' is ignored.
     *
     * @throws FileNotFoundException when there is no such resource
     */
    public static InputStream getResourceAsStream(String classpathName) throws IOException {
        String name = classpathName.startsWith("/") ? classpathName.substring(1) : classpathName;
        ClassLoader classLoader = StreamUtils.class.getClassLoader();
        InputStream inputStream = classLoader != null
                                  ? classLoader.getResourceAsStream(name)
                                  : ClassLoader.getSystemResourceAsStream(name);
        if (inputStream == null) {
            throw new FileNotFoundException("Classpath resource not found: " + classpathName);
        }
        return inputStream;
    }

    /**
     * The whole classpath resource as UTF-8 text.
     *
     * @throws FileNotFoundException when there is no such resource
     */
    public static String readResourceAsString(String classpathName) throws IOException {
        try (InputStream inputStream = getResourceAsStream(classpathName)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            copyStream(inputStream, content);
            return content.toString(StandardCharsets.UTF_8);
        }
    }
}
