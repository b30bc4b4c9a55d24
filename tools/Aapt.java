import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * java tools/Aapt.java MANIFEST RES_DIR ASSETS_DIR AARS_DIR HAND_R_JAVA OUT_DIR GEN_DIR CUSTOM_PACKAGE [FRAMEWORK_APK]
 * 1. copies RES_DIR to OUT_DIR/res-app and writes res-app/values/public.xml pinning every id of the hand-written
 *    R.java (HAND_R_JAVA, package = manifest package) to the value written there;
 * 2. runs aapt 1 (Debian's) over the app res then every AAR res (AARS_DIR/res-dirs.txt), makes OUT_DIR/resources.ap_
 *    (with ASSETS_DIR), and R.java for CUSTOM_PACKAGE + every AAR package (AARS_DIR/packages.txt) into GEN_DIR,
 *    with non-final ids; the manifest package gets no generated R (the hand-written one stays);
 * 3. checks the hand-written R.java against aapt's symbol table (OUT_DIR/R.txt): any difference fails the build.
 * Before 2, the libraries' manifests are merged into the app's as Android's build would (OUT_DIR/AndroidManifest.xml,
 * which aapt and Robolectric read): their permissions and components, ${applicationId} set to the app's package.
 */
public class Aapt {
    public static void main(String[] a) throws Exception {
        Path manifest = Path.of(a[0]), res = Path.of(a[1]), assets = Path.of(a[2]), aars = Path.of(a[3]), handR = Path.of(a[4]);
        Path out = Path.of(a[5]), gen = Path.of(a[6]); String customPkg = a[7];
        String framework = a.length > 8 ? a[8] : "/usr/share/android-framework-res/framework-res.apk";
        Path resApp = out.resolve("res-app");
        deleteTree(resApp); deleteTree(gen);
        Files.createDirectories(gen);
        copyTree(res, resApp);
        Map<String, Integer> hand = readHandR(handR);           // "type/name" -> id
        Files.createDirectories(resApp.resolve("values"));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from " + handR.getFileName() + " -->\n<resources>\n");
        Set<String> dotted = styleNames(resApp);
        // aapt 1 does not see ids made by @+id in layouts when it checks public.xml: declare them as values
        for (String k : hand.keySet()) if (k.startsWith("id/")) pub.append("  <item type=\"id\" name=\"" + k.substring(3) + "\"/>\n");
        for (var e : hand.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(type.length() + 1);
            if (type.equals("style")) for (String s : dotted) if (s.replace('.', '_').equals(name)) name = s;
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, e.getValue()));
        }
        Files.writeString(resApp.resolve("values/public.xml"), pub.append("</resources>\n").toString());

        manifest = mergeManifests(manifest, aars, out.resolve("AndroidManifest.xml"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
            "-M", manifest.toString(), "-I", framework, "-F", out.resolve("resources.ap_").toString(),
            "-J", gen.toString(), "--custom-package", customPkg, "--output-text-symbols", out.toString(), "-S", resApp.toString()));
        for (String d : Files.readAllLines(aars.resolve("res-dirs.txt"))) { cmd.add("-S"); cmd.add(d); }
        List<String> pkgs = new ArrayList<>(Files.readAllLines(aars.resolve("packages.txt")));
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new RuntimeException("aapt failed; command in " + out.resolve("aapt-command.txt"));

        // aapt writes the symbol table as R.txt named after the custom package's R; compare with the hand-written ids
        Map<String, Integer> table = new HashMap<>();
        for (String l : Files.readAllLines(out.resolve("R.txt"))) {
            String[] f = l.split(" ");
            if (f[0].equals("int") && !f[1].equals("styleable")) table.put(f[1] + "/" + f[2], Integer.decode(f[3]));
        }
        List<String> bad = new ArrayList<>();
        for (var e : hand.entrySet()) if (!e.getValue().equals(table.get(e.getKey())))
            bad.add(e.getKey() + " hand=" + Integer.toHexString(e.getValue()) + " aapt=" + (table.get(e.getKey()) == null ? "missing" : Integer.toHexString(table.get(e.getKey()))));
        if (!bad.isEmpty()) throw new RuntimeException("hand-written R differs from resources:\n" + String.join("\n", bad));
        System.out.println("Aapt: " + hand.size() + " hand-written ids match; R for " + customPkg + " + " + pkgs.size() + " library packages in " + gen);
    }

    /** Adds each AAR's uses-permission and application components that the app's manifest lacks (a provider that
     *  both declare gets the library's meta-data), drops tools: attributes, and writes the result to OUT. */
    static Path mergeManifests(Path app, Path aars, Path out) throws Exception {
        var f = javax.xml.parsers.DocumentBuilderFactory.newInstance(); f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(app.toFile());
        org.w3c.dom.Element root = doc.getDocumentElement(), appl = (org.w3c.dom.Element) root.getElementsByTagName("application").item(0);
        String pkg = root.getAttribute("package"), ns = "http://schemas.android.com/apk/res/android";
        List<Path> libs = new ArrayList<>();
        try (var s = Files.list(aars)) { s.map(d -> d.resolve("AndroidManifest.xml")).filter(Files::exists).sorted().forEach(libs::add); }
        for (Path lib : libs) {
            String text = Files.readString(lib).replace("${applicationId}", pkg);
            org.w3c.dom.Element lr = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
            for (org.w3c.dom.Node n = lr.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof org.w3c.dom.Element e)) continue;
                if (e.getTagName().equals("uses-permission") && named(root, "uses-permission", e.getAttributeNS(ns, "name")) == null)
                    root.insertBefore(clean(doc.importNode(e, true)), appl);
                if (!e.getTagName().equals("application")) continue;
                for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (!(c instanceof org.w3c.dom.Element ce)) continue;
                    org.w3c.dom.Element have = named(appl, ce.getTagName(), ce.getAttributeNS(ns, "name"));
                    if (have == null) { appl.appendChild(clean(doc.importNode(ce, true))); continue; }
                    for (org.w3c.dom.Node m = ce.getFirstChild(); m != null; m = m.getNextSibling())
                        if (m instanceof org.w3c.dom.Element me && me.getTagName().equals("meta-data") && named(have, "meta-data", me.getAttributeNS(ns, "name")) == null)
                            have.appendChild(clean(doc.importNode(me, true)));
                }
            }
        }
        var t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out.toFile()));
        return out;
    }
    static org.w3c.dom.Element named(org.w3c.dom.Element parent, String tag, String name) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element e && e.getTagName().equals(tag) && e.getAttributeNS("http://schemas.android.com/apk/res/android", "name").equals(name)) return e;
        return null;
    }
    static org.w3c.dom.Node clean(org.w3c.dom.Node n) {
        if (n instanceof org.w3c.dom.Element e) {
            var attrs = e.getAttributes();
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                var at = attrs.item(i);
                if ("http://schemas.android.com/tools".equals(at.getNamespaceURI()) || at.getNodeName().equals("xmlns:tools")) e.removeAttributeNode((org.w3c.dom.Attr) at);
            }
            for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) clean(c);
        }
        return n;
    }

    static Map<String, Integer> readHandR(Path r) throws IOException {
        Map<String, Integer> m = new TreeMap<>(); String type = null;
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{"), fld = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        for (String l : Files.readAllLines(r)) {
            Matcher c = cls.matcher(l); if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher f = fld.matcher(l); if (f.find() && type != null) m.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
        }
        return m;
    }
    static Set<String> styleNames(Path res) throws IOException {
        Set<String> s = new HashSet<>(); Pattern p = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
        try (var w = Files.walk(res)) { for (Path f : (Iterable<Path>) w.filter(x -> x.toString().endsWith(".xml"))::iterator) {
            Matcher m = p.matcher(Files.readString(f)); while (m.find()) s.add(m.group(1)); } }
        return s;
    }
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (var w = Files.walk(from)) { for (Path f : (Iterable<Path>) w::iterator) {
            Path t = to.resolve(from.relativize(f).toString());
            if (Files.isDirectory(f)) Files.createDirectories(t); else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); } }
    }
    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (var w = Files.walk(d)) { w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
