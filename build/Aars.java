/*
 * Reads aapt's R.java into one map from "type name" to id before any AAR is opened, because writeR
 * both reads and extends that same map for every main AAR, so a resource name that two AARs share
 * gets a single id. Main AARs are then unpacked into the classes folder and each gets R sources,
 * while test AARs are unpacked into test-classes only and get no R.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by the pom): Maven puts no AAR on a class path, so this unpacks each AAR's
 * classes.jar and libs/*.jar into the class folders and writes the R class that an AAR leaves to
 * the app build. R ids are made up (0x7f400000 and up), except where the app's own resources,
 * from aapt's R.java, define the same type and name.
 * Arguments: main-aars test-aars classes test-classes r-sources aapt-R.java
 */
public final class Aars {
    /**
     * args[5] must name an existing file, since Files.readAllLines fails otherwise; the two AAR
     * folders may be missing, and then they count as empty.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> ids = new HashMap<>();
        String type = null;
        for (String line : Files.readAllLines(Path.of(args[5]))) {
            // One pattern has two branches: "class X {" sets the current type, and "int
            // name=0x..;" records the id under "type name". For example, "int
            // app_name=0x7f0b0001;" inside class string is stored as "string app_name".
            Matcher field = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x\\w+);").matcher(line);
            if (!field.find()) continue;
            if (field.group(1) != null) type = field.group(1);
            else ids.put(type + " " + field.group(2), field.group(3));
        }
        List<Path> main = aars(Path.of(args[0]));
        for (Path aar : main) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpack(zip, Path.of(args[2]));
                writeR(zip, ids, Path.of(args[4]));
            }
        }
        for (Path aar : aars(Path.of(args[1]))) {
            // Test AARs are matched to main AARs by file name alone, so a main AAR is never
            // unpacked a second time into test-classes.
            if (main.stream().anyMatch(known -> known.getFileName().equals(aar.getFileName()))) continue;
            try (ZipFile zip = new ZipFile(aar.toFile())) { unpack(zip, Path.of(args[3])); }
        }
    }

    private static List<Path> aars(Path folder) throws Exception {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            // Sorting fixes the order, which decides both the made-up ids and which AAR's file
            // wins when two AARs ship the same class path.
            return files.filter(file -> file.toString().endsWith(".aar")).sorted().toList();
        }
    }

    private static void unpack(ZipFile aar, Path target) throws Exception {
        for (ZipEntry jar : aar.stream().toList()) {
            // Only the top-level classes.jar and jars directly under libs/ are taken; "[^/]+"
            // keeps out jars in deeper folders.
            if (!jar.getName().equals("classes.jar") && !jar.getName().matches("libs/[^/]+\\.jar")) continue;
            try (ZipInputStream classes = new ZipInputStream(aar.getInputStream(jar))) {
                for (ZipEntry entry; (entry = classes.getNextEntry()) != null; ) {
                    if (entry.isDirectory()) continue;
                    Path file = target.resolve(entry.getName()).normalize();
                    // An entry whose normalized path ends up outside target stops the build with
                    // an exception instead of being written.
                    if (!file.startsWith(target)) throw new IllegalStateException("Unsafe entry " + entry);
                    Files.createDirectories(file.getParent());
                    // readAllBytes on a ZipInputStream returns only the current entry's bytes, and
                    // Files.write replaces any file an earlier jar or AAR wrote there.
                    Files.write(file, classes.readAllBytes());
                }
            }
        }
    }

    private static void writeR(ZipFile aar, Map<String, String> ids, Path sources) throws Exception {
        ZipEntry table = aar.getEntry("R.txt");
        // An AAR without R.txt gets no R class.
        if (table == null) return;
        String manifest;
        try (InputStream in = aar.getInputStream(aar.getEntry("AndroidManifest.xml"))) {
            manifest = new String(in.readAllBytes());
        }
        Matcher name = Pattern.compile("package=\"([\\w.]+)\"").matcher(manifest);
        // If the manifest text has no package attribute, there is no package to put R in, so
        // nothing is written.
        if (!name.find()) return;
        String pkg = name.group(1);
        // LinkedHashMap keeps the nested type classes in the order R.txt first names them.
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        try (InputStream in = aar.getInputStream(table)) {
            for (String line : new String(in.readAllBytes()).split("\n")) {
                // The limit of 4 keeps an array body whole. "int[] styleable Foo { 0x1, 0x2 }"
                // splits to part[3] = "{ 0x1, 0x2 }", which is also valid Java as an initializer.
                String[] part = line.trim().split(" ", 4);
                if (part.length < 4) continue;
                // Arrays and styleable indexes keep R.txt's value. Any other entry reuses the
                // app's id or gets 0x7f400000 plus the map's size before insertion: with 120
                // entries already present, the next id is 0x7f400078.
                String value = part[0].equals("int[]") || part[1].equals("styleable") ? part[3]
                        : ids.computeIfAbsent(part[1] + " " + part[2],
                                key -> String.format("0x%08x", 0x7f400000 + ids.size()));
                types.computeIfAbsent(part[1], key -> new StringBuilder())
                        .append("        public static ").append(part[0]).append(' ').append(part[2])
                        .append(" = ").append(value).append(";\n");
            }
        }
        if (types.isEmpty()) return;
        StringBuilder source = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> source.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source.append("}\n"));
    }
}
