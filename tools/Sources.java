import java.nio.file.*;
import java.util.*;

/**
 * java tools/Sources.java SRC_DIR EXCLUDE_LIST OUT_DIR
 * Copies SRC_DIR to OUT_DIR, leaving out every file that a line of EXCLUDE_LIST names (a glob relative to SRC_DIR;
 * '#' starts a comment; a line '!GLOB' takes files back in that an earlier line left out). The build compiles OUT_DIR:
 * the list is the one place that names the sources not yet in it.
 */
public class Sources {
    public static void main(String[] a) throws Exception {
        Path src = Path.of(a[0]), list = Path.of(a[1]), out = Path.of(a[2]);
        List<PathMatcher> globs = new ArrayList<>(), back = new ArrayList<>();
        for (String l : Files.readAllLines(list)) {
            l = l.replaceFirst("#.*", "").trim();
            if (l.startsWith("!")) back.add(FileSystems.getDefault().getPathMatcher("glob:" + l.substring(1)));
            else if (!l.isEmpty()) globs.add(FileSystems.getDefault().getPathMatcher("glob:" + l));
        }
        if (Files.exists(out)) try (var w = Files.walk(out)) { w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        int kept = 0, left = 0;
        if (!Files.isDirectory(src)) Files.createDirectories(out);
        else try (var w = Files.walk(src)) {
            for (Path f : (Iterable<Path>) w.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(f);
                if (globs.stream().anyMatch(g -> g.matches(rel)) && back.stream().noneMatch(g -> g.matches(rel))) { left++; continue; }
                Path t = out.resolve(rel.toString());
                Files.createDirectories(t.getParent());
                Files.copy(f, t);
                kept++;
            }
        }
        System.out.println("Sources: " + kept + " files in the build, " + left + " on the exclude list");
    }
}
