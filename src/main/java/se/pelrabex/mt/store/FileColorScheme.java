/*
 * Holds one colour scheme as a Properties map in memory, loaded from the scheme's file when it has
 * a title and written back whole by save. The getters and setters turn colours, strokes and
 * transformers into text values under keys built from a variant or edge type id, and a null value
 * removes the key. getColorSchemeData and setColorSchemeData exchange the same text form, so one
 * scheme's data can be passed to another. storedTitle records which file currently holds the
 * scheme, so save can delete the old file after a rename and remove deletes the right one.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A colour scheme kept as a {@code .clr} file of the colour profiles folder. Its stored text
 * form is a properties text: per symbol variant id the border colour ({@code border.ID}, ARGB),
 * border stroke ({@code borderStroke.ID}) and colour transformer ({@code transformer.ID}, a
 * serialized transformer in Base64), per edge type id the stroke ({@code stroke.ID}) and its
 * colour ({@code strokeColor.ID}); a stroke is "width,cap,join,miter[,dash...]".
 */
class FileColorScheme implements MTColorScheme {

    private final File directory;
    private final long id;
    /**
     * The title of the file last read or written; null for a scheme never saved or after remove.
     */
    private String storedTitle;
    private String title;
    /**
     * Never null; setColorSchemeData replaces it with a new map instead of merging into it.
     */
    private Properties data = new Properties();

    /**
     * @param directory the colour profiles folder
     * @param id        the id of the scheme among those of the folder, 0 for a new one
     * @param title     the title (the file name without {@code .clr}), or null for a new one
     */
    FileColorScheme(File directory, long id, String title) {
        this.directory = directory;
        this.id = id;
        this.title = title;
        this.storedTitle = title;
        // A new scheme (null title) starts empty. A read failure is logged and also leaves the
        // scheme empty, so the constructor does not throw on I/O.
        if (title != null) {
            try {
                setColorSchemeData(Files.readString(file(title).toPath(), StandardCharsets.UTF_8));
            } catch (IOException ex) {
                Logger.getLogger(FileColorScheme.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private File file(String t) {
        return new File(directory, t + ".clr");
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        // Only the field changes; the next save writes the new file and deletes the old one.
        this.title = title;
    }

    @Override
    public MTColorScheme expand() {
        return this;
    }

    @Override
    public void remove() {
        // Deletes only a file this scheme stored. A failed delete throws and keeps storedTitle, so
        // remove can be called again.
        if (storedTitle != null && !file(storedTitle).delete()) {
            throw new MTAccessException("Cannot remove " + file(storedTitle));
        }
        storedTitle = null;
    }

    @Override
    public String getColorSchemeData() {
        try {
            StringWriter w = new StringWriter();
            // Properties.store writes a date comment line even with a null comment, so the text
            // can differ between calls with the same data.
            data.store(w, null);
            return w.toString();
        } catch (IOException ex) {
            throw new MTAccessException(ex);
        }
    }

    @Override
    public void setColorSchemeData(String text) {
        // Parses into a fresh map first, so a failed load leaves the current data untouched.
        Properties p = new Properties();
        try {
            p.load(new StringReader(text));
        } catch (IOException ex) {
            throw new MTAccessException(ex);
        }
        // Replaces every key: a value missing from the text is dropped from the scheme.
        data = p;
    }

    private void put(String key, String value) {
        // Null removes the key, so a value cleared and a value never set read back the same way.
        if (value == null) {
            data.remove(key);
        } else {
            data.setProperty(key, value);
        }
    }

    private Color color(String key) {
        String v = data.getProperty(key);
        // Colours are kept as the signed int of getRGB, and the true flag keeps the alpha byte,
        // e.g. "-16777216" reads back as opaque black.
        return v == null ? null : new Color((int) Long.parseLong(v), true);
    }

    private BasicStroke stroke(String key) {
        return parseStroke(data.getProperty(key));
    }

    /**
     * @return the stroke of a text "width,cap,join,miter[,dash...]", or null for null
     */
    static BasicStroke parseStroke(String v) {
        if (v == null) {
            return null;
        }
        // The fields are width, end cap, line join and miter limit, and any further fields form
        // the dash array, whose phase is always 0. E.g. "2.0,0,0,10.0,5.0,3.0" is a 2-wide line
        // dashed 5 on, 3 off.
        String[] p = v.split(",");
        float[] dash = null;
        // Exactly four fields leave dash null, which BasicStroke takes as a solid line.
        if (p.length > 4) {
            dash = new float[p.length - 4];
            for (int i = 4; i < p.length; i++) {
                dash[i - 4] = Float.parseFloat(p[i]);
            }
        }
        // Fewer than four fields or a non-number throws from the array access or the parsing.
        return new BasicStroke(Float.parseFloat(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                Float.parseFloat(p[3]), dash, 0);
    }

    static String encode(BasicStroke s) {
        if (s == null) {
            return null;
        }
        // Floats are written in Float's decimal form, which parseStroke reads back to the same
        // values; the dash phase is not part of the text.
        StringBuilder sb = new StringBuilder().append(s.getLineWidth()).append(',').append(s.getEndCap())
                .append(',').append(s.getLineJoin()).append(',').append(s.getMiterLimit());
        if (s.getDashArray() != null) {
            for (float d : s.getDashArray()) {
                sb.append(',').append(d);
            }
        }
        return sb.toString();
    }

    private static String encode(Color c) {
        // getRGB carries alpha in its top byte, so translucent colours survive the round trip
        // through color().
        return c == null ? null : Integer.toString(c.getRGB());
    }

    @Override
    public MTColorTransformer getTransformer(SymbolVariant variant) {
        // Unreadable or rejected data gives null, and parseTransformer logs the cause.
        return parseTransformer(data.getProperty("transformer." + variant.getID()));
    }

    /**
     * Sets the transformer of a variant; only a serializable transformer can be kept.
     */
    @Override
    public void setTransformer(SymbolVariant variant, MTColorTransformer transformer) {
        // A non-serializable transformer throws here, before put, so the previous value stays in
        // place.
        put("transformer." + variant.getID(), encode(transformer));
    }

    /**
     * @return a serializable transformer as Base64 text, null for null
     * @throws IllegalArgumentException for a transformer that is not serializable
     */
    static String encode(MTColorTransformer transformer) {
        if (transformer == null) {
            return null;
        }
        if (!(transformer instanceof Serializable)) {
            throw new IllegalArgumentException("A colour transformer must be serializable to be kept");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes it into bytes before they are
        // encoded below.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(transformer);
        } catch (IOException ex) {
            throw new MTAccessException(ex);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static MTColorTransformer parseTransformer(String v) {
        if (v == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(v)))) {
            // The filter is set before readObject, so every class in the stream is checked as it
            // is read.
            in.setObjectInputFilter(FileColorScheme::checkTransformerClass);
            return (MTColorTransformer) in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            // Failures, including a class the filter rejects (reported as InvalidClassException,
            // an IOException), are logged and read as no transformer.
            Logger.getLogger(FileColorScheme.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private static ObjectInputFilter.Status checkTransformerClass(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        // Checks that carry no class, such as depth or array-length checks, are left undecided.
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Arrays are judged by their element type, so an array of an allowed class is allowed.
        while (c.isArray()) {
            c = c.getComponentType();
        }
        // Allows primitives, transformers, classes under se.pelrabex., java.lang, Color and its
        // subclasses, and java.awt.color; every other class is rejected.
        boolean allowed = c.isPrimitive() || MTColorTransformer.class.isAssignableFrom(c)
                || c.getName().startsWith("se.pelrabex.") || "java.lang".equals(c.getPackageName())
                || Color.class.isAssignableFrom(c) || "java.awt.color".equals(c.getPackageName());
        return allowed ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }

    @Override
    public Color getBorderColor(SymbolVariant variant) {
        return color("border." + variant.getID());
    }

    @Override
    public void setBorderColor(SymbolVariant variant, Color color) {
        put("border." + variant.getID(), encode(color));
    }

    @Override
    public BasicStroke getBorderStroke(SymbolVariant variant) {
        return stroke("borderStroke." + variant.getID());
    }

    @Override
    public void setBorderStroke(SymbolVariant variant, BasicStroke stroke) {
        put("borderStroke." + variant.getID(), encode(stroke));
    }

    @Override
    public BasicStroke getStroke(EdgeType type) {
        return stroke("stroke." + type.getID());
    }

    @Override
    public void setStroke(EdgeType type, BasicStroke stroke) {
        put("stroke." + type.getID(), encode(stroke));
    }

    @Override
    public Color getStrokeColor(EdgeType type) {
        return color("strokeColor." + type.getID());
    }

    @Override
    public void setStrokeColor(EdgeType type, Color color) {
        put("strokeColor." + type.getID(), encode(color));
    }

    /**
     * Writes the scheme to the file of its title; a renamed scheme leaves its old file.
     */
    @Override
    public void save() {
        try {
            // Creates the folder if needed; if it still cannot be made, the write below throws.
            directory.mkdirs();
            Files.writeString(file(title).toPath(), getColorSchemeData(), StandardCharsets.UTF_8);
            // The new file is written before the old one is deleted, so a failure between the two
            // leaves both copies; an unchanged title skips the delete.
            if (storedTitle != null && !storedTitle.equals(title)) {
                Files.deleteIfExists(file(storedTitle).toPath());
            }
            // Updated only after both steps succeed, so a failed save keeps pointing at the old
            // file.
            storedTitle = title;
        } catch (IOException ex) {
            throw new MTAccessException(ex);
        }
    }

    /**
     * Schemes are equal when they are the same profile: of the same folder and title. The
     * profiles dialog finds the repository's profile among those it lists by this.
     */
    @Override
    public boolean equals(Object o) {
        // Compares the folder and the current title, not id or data, so two objects with different
        // unsaved contents for one file are equal; setTitle changes the result and the hash.
        if (!(o instanceof FileColorScheme)) {
            return false;
        }
        FileColorScheme other = (FileColorScheme) o;
        return java.util.Objects.equals(directory, other.directory) && java.util.Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(directory, title);
    }

    @Override
    public String toString() {
        return title;
    }
}
