/*
 * Converts the readable resource sources into binary files. Each .txt file under texts, menus, gfx
 * and fonts becomes one output file, images.txt lists solid-colour PNGs to generate, and the lines
 * of sounds.txt name the entries of a pack of silent MIDI clips. main runs these passes in a fixed
 * order. Every encoder writes big-endian fields through a DataOutputStream into a byte array. The
 * helpers lines, fill and png handle comment stripping, rectangle filling and PNG encoding.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Builds the program's binary resources from the readable sources (see src/main/res/README.md).
 * Usage: java -Djava.awt.headless=true src/build/ResourceBuilder.java src/main/res outdir
 */
public class ResourceBuilder {

    public static void main(String[] args) throws IOException {
        // args[0] is the source root and args[1] the output directory, and fewer than two
        // arguments throws.
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        for (Path p : sources(src.resolve("texts"))) {
            Files.write(out.resolve(base(p) + ".dat"), texts(p));
        }
        for (Path p : sources(src.resolve("menus"))) {
            Files.write(out.resolve(base(p) + ".dat"), menu(p));
        }
        for (Path p : sources(src.resolve("gfx"))) {
            Files.write(out.resolve(base(p) + ".gfx"), gfx(p));
        }
        for (Path p : sources(src.resolve("fonts"))) {
            Files.write(out.resolve(base(p) + ".fnt"), font(p));
        }
        for (String line : lines(src.resolve("images.txt"))) {
            // Each line holds a name, a width, a height and a fill. For example, "a.png 4 2 -"
            // gives a 4 by 2 PNG that stays fully transparent, because fill skips "-" and a new
            // TYPE_INT_ARGB image starts with zero alpha.
            String[] f = line.split("\\s+");
            BufferedImage img = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_ARGB);
            fill(img, 0, 0, img.getWidth(), img.getHeight(), f[3]);
            Files.write(out.resolve(f[0]), png(img));
        }
        Files.write(out.resolve("res.pak"), pak(lines(src.resolve("sounds.txt"))));
    }

    /** The .txt files of a directory, in name order. */
    static List<Path> sources(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // The sort keeps the output order the same from run to run.
            return s.filter(p -> p.toString().endsWith(".txt")).sorted().toList();
        }
    }

    static String base(Path p) {
        String n = p.getFileName().toString();
        // This drops the four characters of ".txt" and relies on sources having kept only such
        // names, so "intro.txt" gives "intro".
        return n.substring(0, n.length() - 4);
    }

    /** Lines without comments ('#' to the end of the line) and without blank lines. */
    static List<String> lines(Path p) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            // Only a '#' preceded by a space starts a trailing comment, so a '#' inside a word
            // stays. A line whose first non-blank character is '#' is dropped whole by the test
            // below.
            int hash = line.indexOf(" #");
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                // Leading indentation is kept because menu derives nesting depth from it.
                result.add(line.stripTrailing());
            }
        }
        return result;
    }

    /** One entry a line, kept as written: the file's '\' escapes are the table's own. */
    static byte[] texts(Path p) throws IOException {
        // Unlike lines, this keeps blank and '#' lines as entries, so entry i is line i of the
        // file.
        List<String> entries = Files.readAllLines(p, StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.size());
        for (String e : entries) {
            // The length counts UTF-16 chars and writeChars emits two bytes per char, so a reader
            // consumes twice this many bytes.
            out.writeShort(e.length());
            out.writeChars(e);
        }
        return bytes.toByteArray();
    }

    /** A node: its line's words and the nodes indented below it. */
    record Node(List<String> words, List<Node> children) {}

    static byte[] menu(Path p) throws IOException {
        List<Node> stack = new ArrayList<>();
        Node root = null;
        for (String line : lines(p)) {
            // Two spaces make one level. A depth-0 line replaces root, so only the last top-level
            // node is written. A line more than one level deeper than the one before it has no
            // parent on the stack, and get throws.
            int depth = (line.length() - line.stripLeading().length()) / 2;
            Node node = new Node(words(line.trim()), new ArrayList<>());
            if (depth == 0) {
                root = node;
            } else {
                stack.get(depth - 1).children().add(node);
            }
            // This trims the stack so the new node lands at index depth. For example, after depths
            // 0, 1 and 2, a line at depth 1 trims the stack to size 1, and later depth-2 lines
            // attach to that new node.
            while (stack.size() > depth) {
                stack.remove(stack.size() - 1);
            }
            stack.add(node);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A source with no lines leaves root null, and writeNode then fails.
        writeNode(new DataOutputStream(bytes), root);
        return bytes.toByteArray();
    }

    /** Splits on spaces; "quoted text" is one word. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == ' ') {
                i++;
            } else if (line.charAt(i) == '"') {
                // Quotes count only at the start of a word. A quoted word may hold spaces or be
                // empty, and a missing closing quote makes end -1, so substring throws.
                int end = line.indexOf('"', i + 1);
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = line.indexOf(' ', i);
                end = end < 0 ? line.length() : end;
                words.add(line.substring(i, end));
                i = end;
            }
        }
        return words;
    }

    /** Writes a node in the order MenuScreen.readFrom reads it. */
    static void writeNode(DataOutputStream out, Node node) throws IOException {
        List<String> w = node.words();
        String kind = w.get(0);
        // The position in this list is the type byte, from button at 0 to list at 4.
        int type = List.of("button", "switch", "input", "form", "list").indexOf(kind);
        if (type < 0) {
            throw new IOException("unknown node: " + kind);
        }
        out.writeByte(type);
        out.writeInt(Integer.parseInt(w.get(1)));
        switch (kind) {
            case "button" -> {
                out.writeUTF(w.get(2));
                out.writeInt(Integer.parseInt(w.get(3)));
            }
            case "switch" -> {
                out.writeUTF(w.get(2));
                // The words are kind, id, label, selected, then label and value pairs. For
                // example, 8 words give (8 - 4) / 2 = 2 options. An unpaired trailing word is
                // dropped by both the division and the loop bound.
                out.writeByte((w.size() - 4) / 2);
                out.writeByte(Integer.parseInt(w.get(3)));
                for (int i = 4; i + 1 < w.size(); i += 2) {
                    out.writeUTF(w.get(i));
                    out.writeInt(Integer.parseInt(w.get(i + 1)));
                }
            }
            case "input" -> {
                out.writeUTF(w.get(2));
                out.writeByte(Integer.parseInt(w.get(3)));
                out.writeBoolean(Boolean.parseBoolean(w.get(4)));
            }
            case "form" -> {
                out.writeUTF(w.get(2));
                out.writeUTF(w.get(3));
                out.writeUTF(w.get(4));
                out.writeInt(Integer.parseInt(w.get(5)));
                out.writeUTF(w.get(6));
            }
            // Only "list" reaches here after the check above. Only lists write their children, so
            // nodes indented under any other kind are silently left out.
            default -> {
                out.writeUTF(w.get(2));
                out.writeUTF(w.get(3));
                out.writeUTF(w.get(4));
                out.writeInt(Integer.parseInt(w.get(5)));
                // writeByte keeps the low 8 bits, so the child count wraps past 255.
                out.writeByte(node.children().size());
                for (Node child : node.children()) {
                    writeNode(out, child);
                }
            }
        }
    }

    /** Frame rectangles (frame x y w h fill), then a PNG just large enough to hold them. */
    static byte[] gfx(Path p) throws IOException {
        List<int[]> rects = new ArrayList<>();
        List<String> fills = new ArrayList<>();
        // The size starts at 1 so a file with no frames still yields a valid 1 by 1 image.
        int width = 1, height = 1;
        for (String line : lines(p)) {
            String[] f = line.trim().split("\\s+");
            // Frame numbers must run 0, 1, 2 and so on in file order.
            if (Integer.parseInt(f[0]) != rects.size()) {
                throw new IOException(p + ": frames out of order at " + line);
            }
            int[] r = {Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])};
            rects.add(r);
            fills.add(f[5]);
            // The image grows to the furthest right and bottom edges. For example, frames 0 0 8 8
            // and 8 0 4 16 give a 12 by 16 image.
            width = Math.max(width, r[0] + r[2]);
            height = Math.max(height, r[1] + r[3]);
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rects.size());
        for (int i = 0; i < rects.size(); i++) {
            int[] r = rects.get(i);
            for (int v : r) {
                // The layout is the count, then x, y, w and h as shorts per frame. The PNG follows
                // with no length prefix, so it runs to the end of the data.
                out.writeShort(v);
            }
            fill(img, r[0], r[1], r[2], r[3], fills.get(i));
        }
        out.write(png(img));
        return bytes.toByteArray();
    }

    /** Header, the sorted characters, then one width each (all glyphs equally wide). */
    static byte[] font(Path p) throws IOException {
        java.util.Map<String, String> keys = new java.util.HashMap<>();
        for (String line : lines(p)) {
            // The value is everything after the first space, and a repeated key keeps its last
            // value. A line without a space throws.
            int space = line.indexOf(' ');
            keys.put(line.substring(0, space), line.substring(space + 1));
        }
        // TreeSet sorts the characters and drops duplicates, so the count written matches the
        // characters actually emitted.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c : keys.get("chars").toCharArray()) {
            chars.add(c);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(Integer.parseInt(keys.get("lineHeight")));
        out.writeByte(Integer.parseInt(keys.get("lineGap")));
        out.writeByte(Integer.parseInt(keys.get("charSpacing")));
        out.writeByte(Integer.parseInt(keys.get("spaceWidth")));
        out.writeShort(chars.size());
        for (char c : chars) {
            out.writeChar(c);
        }
        for (int i = 0; i < chars.size(); i++) {
            out.writeByte(Integer.parseInt(keys.get("width")));
        }
        return bytes.toByteArray();
    }

    /** Version 1, the directory (name, offset after the directory, length), then the data. */
    static byte[] pak(List<String> names) throws IOException {
        // A silent MIDI file: one track holding only its end, a quarter note in.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
        // Every entry points at its own copy of the same clip.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            // writeUTF throws for a name whose encoding exceeds 65535 bytes.
            out.writeUTF(names.get(i).trim());
            // Entry i starts i clip lengths after the directory. The long cast keeps the product
            // from overflowing int.
            out.writeLong((long) i * midi.length);
            out.writeLong(midi.length);
        }
        for (int i = 0; i < names.size(); i++) {
            out.write(midi);
        }
        return bytes.toByteArray();
    }

    /** Fills a rectangle with RRGGBB, or leaves it transparent for "-". */
    static void fill(BufferedImage img, int x, int y, int w, int h, String fill) {
        if (!fill.equals("-")) {
            // The high byte is forced to opaque alpha, so "FF0000" becomes 0xFFFF0000. A rectangle
            // reaching outside the image makes setRGB throw.
            int argb = 0xFF000000 | Integer.parseInt(fill, 16);
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    img.setRGB(i, j, argb);
                }
            }
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
