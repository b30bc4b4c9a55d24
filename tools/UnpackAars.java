import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * java tools/UnpackAars.java AAR_DIR OUT_DIR CLASSES_DIR
 * Unpacks each AAR_DIR/*.aar to OUT_DIR/NAME/ (AndroidManifest.xml, classes.jar, libs/, res/, assets/, R.txt),
 * merges every classes.jar and libs/*.jar into CLASSES_DIR (first wins), and writes
 * OUT_DIR/res-dirs.txt (res folders, one a line) and OUT_DIR/packages.txt (manifest packages of AARs with a non-empty R.txt).
 */
public class UnpackAars {
    public static void main(String[] a) throws Exception {
        Path aarDir = Path.of(a[0]), out = Path.of(a[1]), classes = Path.of(a[2]);
        Files.createDirectories(out); Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        try (var s = Files.list(aarDir)) { s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add); }
        List<String> resDirs = new ArrayList<>(), pkgs = new ArrayList<>();
        Set<String> seen = new HashSet<>(); int dups = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dest = out.resolve(name);
            List<byte[]> jars = new ArrayList<>();
            try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    boolean keep = n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.equals("classes.jar")
                        || n.startsWith("res/") || n.startsWith("assets/") || (n.startsWith("libs/") && n.endsWith(".jar"));
                    if (!keep) continue;
                    byte[] b = z.readAllBytes();
                    if (n.equals("classes.jar") || n.startsWith("libs/")) jars.add(b);
                    if (n.startsWith("res/values") && n.endsWith(".xml")) b = fixValues(new String(b, "UTF-8")).getBytes("UTF-8");
                    Path f = dest.resolve(n).normalize(); if (!f.startsWith(dest.normalize())) continue;
                    Files.createDirectories(f.getParent()); Files.write(f, b);
                }
            }
            for (byte[] jar : jars) {
                try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(jar))) {
                    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
                        if (!seen.add(n)) { if (n.endsWith(".class")) { dups++; System.err.println("duplicate class " + n + " in " + name); } continue; }
                        Path f = classes.resolve(n).normalize(); if (!f.startsWith(classes.normalize())) continue;
                        Files.createDirectories(f.getParent()); Files.write(f, z.readAllBytes());
                    }
                }
            }
            if (Files.isDirectory(dest.resolve("res"))) resDirs.add(dest.resolve("res").toAbsolutePath().toString());
            Path rtxt = dest.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String m = Files.readString(dest.resolve("AndroidManifest.xml"));
                var mt = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                if (mt.find()) pkgs.add(mt.group(1));
            }
        }
        Files.write(out.resolve("res-dirs.txt"), resDirs);
        Files.write(out.resolve("packages.txt"), new TreeSet<>(pkgs));
        System.out.println("UnpackAars: " + aars.size() + " AARs, " + resDirs.size() + " with res, " + pkgs.size() + " R packages, " + dups + " duplicate classes");
    }

    /** aapt 10 with API 29 framework-res: attrs newer than API 29 (android:lStar, API 31) cannot be referenced.
     *  In a declare-styleable, <attr name="android:lStar"/> becomes a local attr android_lStar, so the generated
     *  R.styleable field keeps its name (..._android_lStar) that the library's bytecode reads.
     *  aapt 1 also does not know the aapt2 shorthand <id name="x"/>. */
    static String fixValues(String s) {
        s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // aapt2 shorthand <id name="x"/> -> aapt 1 form
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        return s;
    }
}
