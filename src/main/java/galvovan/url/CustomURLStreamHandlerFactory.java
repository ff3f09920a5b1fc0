/*
 * Supplies the JVM with URL handlers for two schemes and leaves every other scheme to the built-in
 * ones by returning null. An icon URL becomes a connection whose content is a cached transparent
 * PNG; iconSize takes its side from the URL path, and blankPng makes its bytes once per size. A
 * store URL becomes a connection that, on connect, hands the URL to the ResourceOpener last set,
 * read from one volatile field shared by all connections.
 */
package galvovan.url;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The URL handlers of the application's own schemes, installed once at start with
 * {@link URL#setURLStreamHandlerFactory}:
 * <ul>
 * <li>{@code icon:} the application's icons, in the forms {@code icon:o16/NAME.png} (also o24, o32,
 * o48), {@code icon:16/NAME.png}, {@code icon:o16/color1=RRGGBB&color2=RRGGBB/NAME.png},
 * {@code icon:model/16/TYPE_ID} and {@code icon:ui/N}; each is answered with a blank (transparent)
 * PNG of the size the URL names, 16 pixels where it names none;</li>
 * <li>{@code mt:} resources held by the repository store, e.g. {@code mt:image/UUID}; the store
 * serves them through the opener it sets with {@link #setStoreResourceOpener}.</li>
 * </ul>
 * Every other scheme is left to the JVM's own handlers.
 */
public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {

    public static final String ICON_PROTOCOL = "icon";
    public static final String STORE_PROTOCOL = "mt";

    /**
     * Opens the content of an {@code mt:} URL: the store's side of that scheme.
     */
    public interface ResourceOpener {

        /**
         * @param url an {@code mt:} URL, e.g. {@code mt:image/UUID}.
         * @return the content the URL names.
         * @throws IOException if the store holds no such content or cannot read it.
         */
        InputStream open(URL url) throws IOException;
    }

    /**
     * The size of an icon URL: "o16", "16" or "model/16" at the start of its path.
     */
    private static final Pattern SIZE = Pattern.compile("^(?:model/)?o?(\\d{1,3})(?:/|$)");
    /**
     * Used when the path names no size, or one outside 1 to 256.
     */
    private static final int DEFAULT_SIZE = 16;

    /**
     * Encoded PNGs by side, so each size is drawn and encoded only once; a concurrent map because
     * URLs can be opened on any thread.
     */
    private static final Map<Integer, byte[]> BLANK_PNGS = new ConcurrentHashMap<>();

    /**
     * Volatile, so an opener set on one thread is seen by connections opened on another.
     */
    private static volatile ResourceOpener storeOpener;

    /**
     * Sets who serves {@code mt:} URLs; until it is set, opening one fails with an IOException.
     *
     * @param opener the store's opener, or null to serve none.
     */
    public static void setStoreResourceOpener(ResourceOpener opener) {
        storeOpener = opener;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (ICON_PROTOCOL.equals(protocol)) {
            return new IconHandler();
        }
        if (STORE_PROTOCOL.equals(protocol)) {
            return new StoreHandler();
        }
        return null;
    }

    /**
     * @return the side in pixels of the icon that the path of an {@code icon:} URL names.
     */
    static int iconSize(String path) {
        // The pattern is anchored at the start of the path, and the digits must be followed by a
        // slash or the end. For example, o16/eye.png and model/16/TYPE_ID give 16 and o48/x.png
        // gives 48; ui/3 does not match and gives 16; o0/x.png matches 0 and so gives 16;
        // o1234/x.png does not match and gives 16.
        Matcher m = SIZE.matcher(path);
        if (m.find()) {
            int size = Integer.parseInt(m.group(1));
            if (size > 0 && size <= 256) {
                return size;
            }
        }
        return DEFAULT_SIZE;
    }

    /**
     * @return a transparent PNG of size x size pixels.
     */
    static byte[] blankPng(int size) {
        // A new TYPE_INT_ARGB image has every pixel fully transparent, so the PNG is blank; the
        // array is shared by every caller and must not be changed.
        return BLANK_PNGS.computeIfAbsent(size, s -> {
            BufferedImage image = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException ex) {
                // The lambda cannot throw a checked exception, so a write failure leaves as an
                // unchecked one and nothing is cached for that size.
                throw new UncheckedIOException(ex);
            }
            return out.toByteArray();
        });
    }

    private static class IconHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) {
            return new IconConnection(url);
        }
    }

    private static class IconConnection extends URLConnection {

        private final byte[] png;

        IconConnection(URL url) {
            super(url);
            // The bytes are fetched when the connection is made, before connect; each
            // getInputStream wraps them in a fresh stream, so readers never share a read position.
            png = blankPng(iconSize(url.getPath()));
        }

        @Override
        public void connect() {
            // Nothing to open: the content is already in memory.
            connected = true;
        }

        @Override
        public InputStream getInputStream() {
            connect();
            return new ByteArrayInputStream(png);
        }

        @Override
        public String getContentType() {
            return "image/png";
        }

        @Override
        public long getContentLengthLong() {
            return png.length;
        }
    }

    private static class StoreHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) {
            return new StoreConnection(url);
        }
    }

    private static class StoreConnection extends URLConnection {

        private InputStream in;

        StoreConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            // A second call, e.g. from getInputStream after connect, keeps the stream already
            // opened instead of opening another.
            if (connected) {
                return;
            }
            // The volatile field is read once, so the null check and the call use the same opener.
            ResourceOpener opener = storeOpener;
            if (opener == null) {
                throw new IOException("No store serves " + url);
            }
            in = opener.open(url);
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return in;
        }
    }
}
