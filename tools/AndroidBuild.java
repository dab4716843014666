// The Android part of the Maven build, JDK only (run by exec-maven-plugin in generate-sources):
// unpacks the AARs' classes into target/classes, links the resources with Debian's aapt (R for the
// app and every library package, and the resource package Robolectric loads), writes a ViewBinding
// class per layout, compiles R and the bindings, and tells Robolectric where the app is.
// Usage: java tools/AndroidBuild.java <project dir> <compile class path>

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Each run empties generated-sources/android but only adds to or overwrites target/classes and
 * target/aar-res; the steps depend on their order, since aapt reads the res step 1 writes and
 * javac needs step 2's R files and step 1's library classes.
 */
public class AndroidBuild {
    /**
     * The generated bindings name PACKAGE.R.id and PACKAGE.R.layout, so this must equal the
     * manifest package that aapt gives the app's R class.
     */
    static final String PACKAGE = "com.britelin.dsaixz";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[1] is used only as javac's class path in step 4.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path main = base.resolve("src/main");
        Path gen = target.resolve("generated-sources/android");
        Files.createDirectories(classes);

        // 1. AARs: classes (and libs/*.jar) into target/classes, patched res for aapt
        List<Path> libRes = new ArrayList<>();
        // A TreeSet drops duplicate packages and keeps them sorted, so the --extra-packages value
        // is the same on every run.
        Set<String> libPackages = new TreeSet<>();
        try (Stream<Path> aars = Files.list(target.resolve("aars"))) {
            // The AARs are handled in file-name order, so when two AARs hold the same class file
            // the later one wins, since unjar replaces existing files.
            for (Path aar : aars.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path res = target.resolve("aar-res").resolve(name);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            Path out = res.resolve(n.substring(4));
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            if (n.endsWith(".xml")) bytes = patchXml(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                            Files.write(out, bytes);
                        } else if (n.equals("AndroidManifest.xml") && hasRes(zip)) {
                            // The package is taken from the first package="..." in the raw text,
                            // with no XML parsing.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) libPackages.add(m.group(1));
                        }
                    }
                }
                if (Files.isDirectory(res)) libRes.add(res);
            }
        }

        // 2. aapt: R.java for the app and the libraries, and target/resources.ap_
        deleteTree(gen);
        // Emptied first because step 4 compiles every .java under gen, so R files or bindings of a
        // removed library or layout would otherwise still compile.
        Files.createDirectories(gen);
        // -m makes package folders under -J and -f overwrites resources.ap_; with several -S
        // folders aapt takes the first match, so the app's res outranks library res, and
        // --auto-add-overlay lets later folders add resources the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", libPackages),
                "-S", main.resolve("res").toString()));
        // Library folders follow in AAR name order, so an earlier AAR also outranks a later one on
        // a shared resource name.
        for (Path r : libRes) { aapt.add("-S"); aapt.add(r.toString()); }
        if (Files.isDirectory(main.resolve("assets"))) { aapt.add("-A"); aapt.add(main.resolve("assets").toString()); }
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // A non-zero exit stops the build before any binding is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // 3. ViewBinding classes from res/layout
        Path bindingDir = gen.resolve(PACKAGE.replace('.', '/') + "/databinding");
        Files.createDirectories(bindingDir);
        // Only files directly in res/layout are read, so qualified folders such as layout-land get
        // no binding.
        try (Stream<Path> layouts = Files.list(main.resolve("res/layout"))) {
            for (Path layout : layouts.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String file = layout.getFileName().toString().replace(".xml", "");
                String cls = camel(file, true) + "Binding";
                Files.writeString(bindingDir.resolve(cls + ".java"), binding(file, cls, layout));
            }
        }

        // 4. compile R and the bindings straight into target/classes
        List<File> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        // This is null when no JDK compiler is present, so the build needs a JDK, not a bare JRE.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            List<String> options = List.of("-nowarn", "-encoding", "UTF-8", "-d", classes.toString(),
                    "-cp", classes + File.pathSeparator + args[1], "-proc:none");
            // With no writer or listener given, javac errors go to System.err and call() returns
            // false.
            if (!javac.getTask(null, fm, null, options, null, fm.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("R / binding compilation failed");
        }

        // 5. where Robolectric finds the app
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + main.resolve("AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + main.resolve("assets") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + PACKAGE + "\n");
    }

    static boolean hasRes(ZipFile zip) {
        return zip.stream().anyMatch(e -> e.getName().startsWith("res/") && !e.isDirectory());
    }

    /**
     * The nested jar is read as a stream, not extracted to disk; module-info.class and the jar
     * manifest never reach target/classes.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** aapt v1 reads no aapt2-only syntax. */
    static String patchXml(String xml) {
        // Replacements run in order: <id name= becomes <item type="id" name=, @id/ references
        // become @+id/ so aapt creates the id, and format is removed from an <attr> that
        // redeclares an android: attribute on either side of name, e.g. <attr format="color"
        // name="android:textColor"/> becomes <attr name="android:textColor"/>.
        return xml.replace("<id name=", "<item type=\"id\" name=")
                .replace("\"@id/", "\"@+id/")
                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
    }

    /**
     * Empty parts from doubled or leading underscores are skipped; with upper false the first part
     * stays as is, e.g. ("tv_title", false) gives tvTitle and ("activity_main", true) gives
     * ActivityMain.
     */
    static String camel(String s, boolean upper) {
        StringBuilder b = new StringBuilder();
        for (String part : s.split("_")) {
            if (part.isEmpty()) continue;
            b.append(b.length() == 0 && !upper ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return b.toString();
    }

    /**
     * A tag with a dot is a full class name; e.g. ViewStub gives android.view.ViewStub and Button
     * gives android.widget.Button.
     */
    static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + tag;
        }
    }

    /**
     * The generated inflate always passes attach false to the inflater and adds the view itself
     * when attach is true, so parent must then be non-null.
     */
    static String binding(String layout, String cls, Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed so collect can read android:id by namespace URI; getTagName still gives the tag
        // as written.
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        // Keeps ids in document order; an id used twice keeps its first position but takes the
        // type of its last element.
        Map<String, String> fields = new LinkedHashMap<>();
        collect(root, fields);
        String rootType = viewClass(root.getTagName());
        StringBuilder s = new StringBuilder("// Generated by tools/AndroidBuild.java from res/layout/" + layout + ".xml\n")
                .append("package ").append(PACKAGE).append(".databinding;\n\n")
                .append("public final class ").append(cls).append(" implements androidx.viewbinding.ViewBinding {\n")
                .append("  private final ").append(rootType).append(" $root;\n");
        fields.forEach((id, type) -> s.append("  public final ").append(type).append(' ').append(camel(id, false)).append(";\n"));
        s.append("  private ").append(cls).append("(android.view.View root) {\n")
                .append("    $root = (").append(rootType).append(") root;\n");
        fields.forEach((id, type) -> s.append("    ").append(camel(id, false)).append(" = root.findViewById(")
                .append(PACKAGE).append(".R.id.").append(id).append(");\n"));
        s.append("  }\n")
                .append("  @Override public ").append(rootType).append(" getRoot() { return $root; }\n")
                .append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n")
                .append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attach) {\n")
                .append("    android.view.View root = inflater.inflate(").append(PACKAGE).append(".R.layout.").append(layout).append(", parent, false);\n")
                .append("    if (attach) parent.addView(root);\n    return bind(root);\n  }\n")
                .append("  public static ").append(cls).append(" bind(android.view.View root) { return new ").append(cls).append("(root); }\n}\n");
        return s.toString();
    }

    static void collect(Element e, Map<String, String> fields) {
        String id = e.getAttributeNS("http://schemas.android.com/apk/res/android", "id");
        Matcher m = Pattern.compile("^@\\+?id/(\\w+)$").matcher(id);
        if (m.find()) fields.put(m.group(1), viewClass(e.getTagName()));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) collect((Element) n, fields);
    }

    /**
     * Reverse path order deletes each file before the folder that holds it, since a child's path
     * sorts after its parent's.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
