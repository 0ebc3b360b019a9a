// Build helper run by Maven (exec-maven-plugin) in generate-sources: the part of an Android build that Gradle's
// plugin would do. It unpacks the AARs named by dependency:list, puts their classes on the class paths, merges the
// manifest, runs Debian's aapt on the app's and the libraries' resources, writes R classes for the app and for each
// library, and writes Robolectric's test_config.properties.
// Usage: java build/AndroidBuild.java <basedir> <aapt> <framework-res.apk>

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    static final String APP_ID = "com.gallabex.matlab";
    /**
     * Set once at the start of main, and every helper resolves its paths against them, so no
     * helper may run before main has assigned them.
     */
    static Path base, target, android;

    /**
     * One AAR from aars.txt: file is the archive in the local repository and dir is where its kept
     * entries go, under android/aars/group/artifact/version. key() leaves out the version, so in
     * order a later AAR with the same group and artifact replaces an earlier one in byKey.
     */
    record Aar(String group, String artifact, String version, String scope, Path file, Path dir) {
        String key() { return group + ":" + artifact; }
    }

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String aapt = args[1], framework = args[2];
        target = base.resolve("target");
        android = target.resolve("android");
        // aars.txt is read from target/android, so the dependency listing must already be written
        // there when this runs.
        List<Aar> aars = readAars();
        for (Aar aar : aars) unpack(aar);
        // Non-test AARs feed the main classes directory and test-scoped ones the test classes.
        // Each set has its own stamp, so a change in one set does not re-extract the other.
        extractClasses(aars.stream().filter(a -> !a.scope.equals("test")).toList(), target.resolve("classes"), "compile");
        extractClasses(aars.stream().filter(a -> a.scope.equals("test")).toList(), target.resolve("test-classes"), "test");
        // Test-scoped AARs get no resources. resAars is in dependent-before-dependency order, and
        // that same order sets the -S directories passed to aapt, the assets copy, the manifest
        // merge and the library R classes.
        List<Aar> resAars = order(aars.stream().filter(a -> !a.scope.equals("test")).toList());
        Map<String, String> macros = new HashMap<>();
        // Macros are gathered from every library before any resource is copied, because rewrite in
        // any directory, the app's included, may use a macro defined in another library. A name
        // defined twice keeps the value from the later AAR.
        for (Aar aar : resAars) collectMacros(aar.dir.resolve("res"), macros);
        Path resRoot = android.resolve("res");
        // The resource tree is rebuilt from scratch on every run, so resources removed from a
        // source do not linger. copyRes also relies on this, since it copies without replacing.
        deleteTree(resRoot);
        Path appRes = resRoot.resolve("app");
        copyRes(base.resolve("src/main/res"), appRes, macros, true);
        // The app's directory is first in the list, and so it is the first of aapt's -S arguments.
        List<Path> resDirs = new ArrayList<>(List.of(appRes));
        for (Aar aar : resAars) {
            Path src = aar.dir.resolve("res");
            if (!Files.isDirectory(src)) continue;
            // Each library gets its own directory named group_artifact; for group a.b and artifact
            // c it is a.b_c.
            Path out = resRoot.resolve(aar.group + "_" + aar.artifact);
            copyRes(src, out, macros, false);
            resDirs.add(out);
        }
        Path assets = android.resolve("assets");
        deleteTree(assets);
        Files.createDirectories(assets);
        copyTree(base.resolve("src/main/assets"), assets);
        // copyTree replaces existing files, so a library asset with the same relative path
        // overwrites the app's, and a later library overwrites an earlier one.
        for (Aar aar : resAars) copyTree(aar.dir.resolve("assets"), assets);
        Path manifest = android.resolve("AndroidManifest.xml");
        mergeManifest(base.resolve("src/main/AndroidManifest.xml"), resAars, manifest);
        Path rDir = target.resolve("generated-sources/r");
        // Clearing the generated sources removes R classes of libraries that are no longer listed.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // -m makes aapt write R.java under -J in the manifest package's directory.
        // --auto-add-overlay lets later -S directories add resources that the first one lacks.
        // --output-text-symbols writes R.txt into the android directory, and that file is read
        // below.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework));
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        cmd.addAll(List.of("-A", assets.toString(), "-F", android.resolve("resources.ap_").toString(),
                "-J", rDir.toString(), "--output-text-symbols", android.toString()));
        // inheritIO forwards aapt's output to the build log. A nonzero exit stops the build before
        // any R file is changed.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> symbols = readSymbols(android.resolve("R.txt"));
        // The app's R.java sits at the path derived from APP_ID, so a.b.c gives a/b/c/R.java. The
        // navigation class is appended to that file.
        addNavigationType(rDir.resolve(APP_ID.replace('.', '/') + "/R.java"), symbols);
        // done starts with the app package, so a library that declares the same package never
        // replaces the app's R.
        Set<String> done = new HashSet<>(Set.of(APP_ID));
        // Library R classes are written in resAars order; when two AARs declare one package, the
        // first keeps it.
        for (Aar aar : resAars) writeLibraryR(aar, symbols, rDir, done);
        // The file sits under test-classes so that it is on the test class path. Its keys point
        // the tests at the merged manifest, the resource package aapt wrote, the merged assets and
        // the R package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + android.resolve("resources.ap_") + "\nandroid_merged_assets=" + assets
                + "\nandroid_custom_package=" + APP_ID + "\n");
    }

    // ---- AARs ----

    static List<Aar> readAars() throws IOException {
        List<Aar> out = new ArrayList<>();
        // Matches dependency:list lines that carry absolute file names, such as "
        // g:a:aar:1.0:compile:/repo/g/a/1.0/a-1.0.aar". The groups are group, artifact, version,
        // scope and path, and the lazy path group ends at the first .aar. Lines of other
        // packagings, such as jar, do not match.
        Pattern line = Pattern.compile("^\\s*([^:\\s]+):([^:]+):aar:([^:]+):(\\w+):(.+?\\.aar)");
        for (String l : Files.readAllLines(android.resolve("aars.txt"))) {
            Matcher m = line.matcher(l);
            // find is used rather than matches, so any text after the .aar path on a line is
            // ignored.
            if (!m.find()) continue;
            Path dir = android.resolve("aars").resolve(m.group(1)).resolve(m.group(2)).resolve(m.group(3));
            out.add(new Aar(m.group(1), m.group(2), m.group(3), m.group(4), Paths.get(m.group(5).trim()), dir));
        }
        return out;
    }

    static void unpack(Aar aar) throws IOException {
        // The stamp is written only after every entry has been extracted. An interrupted unpack
        // therefore leaves no stamp, and the next run deletes the partial directory and starts
        // again. A new version gets a new dir, so it is always unpacked afresh.
        Path stamp = aar.dir.resolve(".unpacked");
        if (Files.exists(stamp)) return;
        deleteTree(aar.dir);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar.file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // && binds tighter than ||, so only .jar files under libs/ are kept. Each kept
                // entry is used later: jars by extractClasses, res and assets by the copies, the
                // manifest by mergeManifest and writeLibraryR, and R.txt by writeLibraryR.
                boolean keep = n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")
                        || n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml")
                        || n.equals("R.txt");
                if (!keep || e.isDirectory()) continue;
                Path out = aar.dir.resolve(n);
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.writeString(stamp, "");
    }

    /**
     * Unpacks every jar of the given AARs into the into directory and merges their service files.
     * A stamp and a file listing, both kept per name, let a run with an unchanged AAR set do
     * nothing.
     */
    static void extractClasses(List<Aar> aars, Path into, String name) throws IOException {
        // id lists group:artifact:version for each AAR, sorted so that the input order does not
        // matter. A matching stamp plus an existing target directory skips extraction entirely.
        String id = aars.stream().map(a -> a.key() + ":" + a.version).sorted().collect(Collectors.joining("\n"));
        Path stamp = android.resolve("classes-" + name + ".stamp");
        Path listing = android.resolve("classes-" + name + ".files");
        if (Files.exists(stamp) && Files.readString(stamp).equals(id) && Files.isDirectory(into)) return;
        // Files written by the previous run are deleted first, so classes of a dropped AAR do not
        // stay behind. Other contents of the target directory are left alone.
        if (Files.exists(listing)) for (String f : Files.readAllLines(listing)) Files.deleteIfExists(into.resolve(f));
        List<String> written = new ArrayList<>();
        // Service files with the same name from several jars are joined, each followed by a
        // newline so that one file's last line cannot merge with the next file's first. TreeMap
        // writes them in a stable order.
        Map<String, StringBuilder> services = new TreeMap<>();
        for (Aar aar : aars) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(aar.dir.resolve("classes.jar"))) jars.add(aar.dir.resolve("classes.jar"));
            // libs holds only the .jar entries that unpack kept.
            if (Files.isDirectory(aar.dir.resolve("libs")))
                try (Stream<Path> s = Files.list(aar.dir.resolve("libs"))) { s.forEach(jars::add); }
            for (Path jar : jars) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.startsWith("META-INF/services/")) {
                            services.computeIfAbsent(n, k -> new StringBuilder())
                                    .append(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                            continue;
                        }
                        // Kotlin finds top-level declarations through META-INF/*.kotlin_module.
                        if (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")) continue;
                        Path out = into.resolve(n);
                        Files.createDirectories(out.getParent());
                        // A class present in two jars ends up as the copy from the later jar.
                        Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                        written.add(n);
                    }
                }
            }
        }
        for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
            Path out = into.resolve(s.getKey());
            Files.createDirectories(out.getParent());
            Files.writeString(out, s.getValue());
            written.add(s.getKey());
        }
        Files.createDirectories(android);
        // The listing is written before the stamp. A run interrupted between the two leaves no
        // matching stamp, so the next run extracts again.
        Files.write(listing, written);
        Files.writeString(stamp, id);
    }

    /** Dependents before their dependencies, from the POMs beside the AARs. */
    static List<Aar> order(List<Aar> aars) throws Exception {
        Map<String, Aar> byKey = new LinkedHashMap<>();
        for (Aar a : aars) byKey.put(a.key(), a);
        Map<String, List<String>> deps = new HashMap<>();
        for (Aar a : aars) {
            List<String> d = new ArrayList<>();
            // The POM is looked for beside the AAR with the same base name. An AAR without one
            // gets no edges.
            Path pom = a.file.resolveSibling(a.file.getFileName().toString().replaceAll("\\.aar$", ".pom"));
            if (Files.exists(pom)) {
                // This is a regex over the POM text, not an XML parse. It needs groupId to be
                // followed directly by artifactId inside each dependency element, and it does not
                // look at scope. Dependencies that are not among the listed AARs are dropped.
                Matcher m = Pattern.compile("<dependency>\\s*<groupId>([^<]+)</groupId>\\s*<artifactId>([^<]+)</artifactId>")
                        .matcher(Files.readString(pom));
                while (m.find()) {
                    String k = m.group(1).trim() + ":" + m.group(2).trim();
                    if (byKey.containsKey(k)) d.add(k);
                    else if (byKey.containsKey(k + "-android")) d.add(k + "-android");
                }
            }
            deps.put(a.key(), d);
        }
        // visit builds a postorder in which every dependency comes before the AARs that need it,
        // and reversing it puts dependents first. If A needs B and B needs C, post is C, B, A and
        // the result is A, B, C. seen also ends cycles, because a node reached a second time is
        // skipped.
        List<String> post = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String k : byKey.keySet()) visit(k, deps, seen, post);
        Collections.reverse(post);
        return post.stream().map(byKey::get).toList();
    }

    static void visit(String k, Map<String, List<String>> deps, Set<String> seen, List<String> post) {
        if (!seen.add(k)) return;
        for (String d : deps.getOrDefault(k, List.of())) visit(d, deps, seen, post);
        post.add(k);
    }

    // ---- resources ----

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    /**
     * Reads only .xml files whose parent directory name starts with values, and writes every macro
     * found into the shared map. A name seen again overwrites the earlier value.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).toList()) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    /**
     * Returns true for a qualifier with API level 31 or more, such as values-v31 or
     * drawable-night-v33. values-v21 and plain values give false. copyRes skips directories for
     * which this is true.
     */
    static boolean newerThanFramework(String dir) {
        Matcher m = Pattern.compile("-v(\\d+)").matcher(dir);
        return m.find() && Integer.parseInt(m.group(1)) >= 31;
    }

    /**
     * Copies each qualifier directory of src into out. XML files pass through rewrite and other
     * files are copied byte for byte. Files.copy does not replace, so out must be empty, as main
     * ensures by deleting the resource root first.
     */
    static void copyRes(Path src, Path out, Map<String, String> macros, boolean app) throws IOException {
        if (!Files.isDirectory(src)) return;
        try (Stream<Path> s = Files.list(src)) {
            for (Path dir : s.filter(Files::isDirectory).toList()) {
                String name = dir.getFileName().toString();
                if (newerThanFramework(name)) continue;
                // aapt v1 has no navigation type: the graph is compiled as xml and R.navigation added afterwards.
                String outName = name.startsWith("navigation") ? name.replaceFirst("navigation", "xml") : name;
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.toList()) {
                        Path o = out.resolve(outName).resolve(f.getFileName().toString());
                        Files.createDirectories(o.getParent());
                        if (!f.toString().endsWith(".xml")) { Files.copy(f, o); continue; }
                        // rewrite is given the original directory name, so a navigation graph is
                        // treated as a non-values file.
                        Files.writeString(o, rewrite(Files.readString(f), name, macros));
                    }
                }
            }
        }
    }

    /** Rewrites the aapt2-only syntax that aapt v1 rejects. */
    static String rewrite(String xml, String dir, Map<String, String> macros) {
        // Runs up to five passes so that macros whose values refer to other macros are expanded
        // too. With a set to @macro/b and b set to @string/x, "@macro/a" becomes "@macro/b" and
        // then "@string/x". An unknown name becomes @null, and a chain longer than five passes
        // leaves @macro/ text in place.
        for (int i = 0; i < 5 && xml.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(sb);
            xml = sb.toString();
        }
        // Matches the rename in copyRes, where navigation graphs are compiled as xml resources.
        xml = xml.replace("@navigation/", "@xml/");
        if (dir.startsWith("values")) {
            // Macro definitions are removed once every use has been expanded.
            xml = MACRO.matcher(xml).replaceAll("");
            // Self-closing and empty-bodied id elements both become typed items: <id name="a"/>
            // becomes <item type="id" name="a"/>.
            xml = xml.replaceAll("<id\\s+name=(\"[^\"]+\")\\s*/>", "<item type=\"id\" name=$1/>");
            xml = xml.replaceAll("<id\\s+name=(\"[^\"]+\")\\s*>\\s*</id>", "<item type=\"id\" name=$1/>");
            // A dimen whose text ends in %, such as <dimen name="w">50%</dimen>, becomes <item
            // type="dimen" name="w">50%</item>. Dimens without % are left as they are.
            xml = xml.replaceAll("<dimen\\s+name=(\"[^\"]+\")\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" name=$1>$2</item>");
            // Removes format from every attr tag that names an android: attribute, so <attr
            // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
            Matcher attr = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (attr.find()) attr.appendReplacement(sb, Matcher.quoteReplacement(attr.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            attr.appendTail(sb);
            xml = sb.toString();
            // After the format removal, a bare android:lStar attr reference is dropped entirely.
            xml = xml.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
        } else {
            // Outside values files every "@id/ reference becomes "@+id/, so an id first used in a
            // layout or graph is created there.
            xml = xml.replaceAll("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /**
     * Copies regular files and keeps their relative paths, replacing files that already exist. A
     * missing source does nothing.
     */
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                Path o = to.resolve(from.relativize(f).toString());
                Files.createDirectories(o.getParent());
                Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse-sorted paths put children before their parent (a/b/c, then a/b, then a), so
            // each directory is empty by the time it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }

    // ---- manifest ----

    static void mergeManifest(Path appManifest, List<Aar> aars, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS with the android namespace below.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(appManifest.toFile());
        Element root = doc.getDocumentElement();
        // The app manifest must contain an application element. Its children are indexed by tag
        // and android:name, for example "activity|.MainActivity".
        Element app = (Element) root.getElementsByTagName("application").item(0);
        Map<String, Element> components = new HashMap<>();
        Set<String> permissions = new HashSet<>();
        for (Element e : children(app)) components.put(e.getTagName() + "|" + e.getAttributeNS(ANDROID, "name"), e);
        for (Element e : children(root)) if (e.getTagName().equals("uses-permission")) permissions.add(e.getAttributeNS(ANDROID, "name"));
        for (Aar aar : aars) {
            Path m = aar.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element lib = f.newDocumentBuilder().parse(m.toFile()).getDocumentElement();
            for (Element e : children(lib)) {
                // add returns false for a permission already present. A new one is inserted before
                // application, so all permissions stay ahead of it.
                if (e.getTagName().equals("uses-permission") && permissions.add(e.getAttributeNS(ANDROID, "name")))
                    root.insertBefore(doc.importNode(e, true), app);
            }
            NodeList apps = lib.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Element e : children((Element) apps.item(0))) {
                // Only the four component kinds are merged; other children of a library's
                // application are not copied.
                if (!Set.of("activity", "service", "receiver", "provider").contains(e.getTagName())) continue;
                String key = e.getTagName() + "|" + e.getAttributeNS(ANDROID, "name");
                Element existing = components.get(key);
                // A new component is imported whole and indexed, so a later library declaring the
                // same one merges into it. An existing component gets the library's child elements
                // appended and keeps its own attributes.
                if (existing == null) {
                    Element copy = (Element) doc.importNode(e, true);
                    app.appendChild(copy);
                    components.put(key, copy);
                } else {
                    for (Element child : children(e)) existing.appendChild(doc.importNode(child, true));
                }
            }
        }
        // The placeholder is replaced in the serialized text, so it is substituted wherever it
        // appears.
        String xml = toString(doc).replace("${applicationId}", APP_ID);
        // Every tools: attribute is dropped from the text and none of them is acted on.
        xml = xml.replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "");
        Files.createDirectories(out.getParent());
        Files.writeString(out, xml);
    }

    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Returns only element children, in document order. The list is built before callers
        // change the tree.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element el) out.add(el);
        return out;
    }

    static String toString(Document doc) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        // Indentation only affects layout, since the merged file is read by aapt and the tests.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    // ---- R classes ----

    /** "type name" -> "int-or-int[]|value" from aapt's R.txt. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String l : Files.readAllLines(rTxt)) {
            String[] p = l.split(" ", 4);
            if (p.length == 4) out.put(p[1] + " " + p[2], p[0] + "|" + p[3]);
        }
        return out;
    }

    /**
     * Appends a navigation class to the app's R.java. For each graph in src/main/res/navigation it
     * holds the id aapt gave that graph as an xml resource, so R.navigation.nav_main equals
     * R.xml.nav_main.
     */
    static void addNavigationType(Path rJava, Map<String, String> symbols) throws IOException {
        StringBuilder nav = new StringBuilder("    public static final class navigation {\n");
        for (String graph : navigationGraphs())
            nav.append("        public static final int ").append(graph).append(" = ")
               .append(symbols.get("xml " + graph).split("\\|")[1]).append(";\n");
        nav.append("    }\n");
        String r = Files.readString(rJava);
        // The class is inserted before the file's last closing brace, which puts it inside class
        // R.
        int end = r.lastIndexOf('}');
        Files.writeString(rJava, r.substring(0, end) + nav + "}\n");
    }

    /**
     * Returns graph names as file names without .xml, sorted. There are none when the directory is
     * absent.
     */
    static List<String> navigationGraphs() throws IOException {
        Path dir = base.resolve("src/main/res/navigation");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString().replaceAll("\\.xml$", "")).sorted().toList();
        }
    }

    /**
     * Writes an R class in the library's manifest package that lists every symbol from the
     * library's own R.txt. Values come from the app's merged symbols, so library code sees the
     * same ids as the app. A symbol aapt did not produce becomes 0, or { } for int[].
     */
    static void writeLibraryR(Aar aar, Map<String, String> symbols, Path rDir, Set<String> done) throws Exception {
        Path rTxt = aar.dir.resolve("R.txt"), manifest = aar.dir.resolve("AndroidManifest.xml");
        if (!Files.exists(rTxt) || !Files.exists(manifest)) return;
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // The first package="…" anywhere in the manifest counts. done.add is false for a package
        // already written, either the app's or one from an earlier AAR.
        if (!pm.find() || !done.add(pm.group(1))) return;
        String pkg = pm.group(1);
        // TreeMap orders the nested classes by resource type name.
        Map<String, List<String>> types = new TreeMap<>();
        for (String l : Files.readAllLines(rTxt)) {
            String[] p = l.split(" ", 4);
            if (p.length < 4) continue;
            String known = symbols.get(p[1] + " " + p[2]);
            // known is "int|0x…" or "int[]|{ … }". Splitting only at the first | keeps the whole
            // value, commas included.
            String value = known != null ? known.split("\\|", 2)[1] : p[0].equals("int[]") ? "{ }" : "0";
            types.computeIfAbsent(p[1], k -> new ArrayList<>())
                 .add("        public static final " + p[0] + " " + p[2] + " = " + value + ";");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : types.entrySet()) {
            sb.append("    public static final class ").append(t.getKey()).append(" {\n");
            for (String f : t.getValue()) sb.append(f).append('\n');
            sb.append("    }\n");
        }
        sb.append("}\n");
        Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }
}
