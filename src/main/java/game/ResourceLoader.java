/*
 * Singleton loader for jar resources: loadBytes drains a resource stream into a byte array, and
 * the static loadImage decodes an image. Both turn failures into unchecked RuntimeExceptions, so
 * callers need no IOException handling.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads files and images from the root of the MIDlet jar.
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    // Returns the whole file. A missing or unreadable file throws a RuntimeException naming it.
    public byte[] loadBytes(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB chunks until read returns -1; the buffer is reused, so only the first n
            // bytes of each read are copied.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + name);
        } finally {
            // Closes the stream on every path, the throw included; an error from close is ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            throw new RuntimeException("cannot load image " + name);
        }
    }
}
