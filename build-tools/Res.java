/*
 * Unpacks the AARs given on the command line, patches their resource XML, builds a small extra
 * "android" package, links everything into one resource apk, and writes the R classes. main runs
 * the steps in a fixed order. unpack collects the macro map and each library's R.txt lines.
 * rewrite needs that complete map. aapt linking needs the extra package from extPackage. writeR
 * needs the R.txt that linking writes. The static paths base, target, aar and gen are set at the
 * top of main and read by every later method.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).
 * Args: basedir, android-all jar, AAR paths (main, then test), each list joined by the path separator.
 * 1. AAR classes.jar + libs/*.jar are extracted to target/aar/{main,test}-classes (added to the class paths in pom.xml).
 * 2. A copy of each AAR's res/ is rewritten for Debian's aapt 10 (API 29) into target/aar/res/.
 * 3. An extra "android" package (attr lStar, color/system_*) is built from android-all's ids: target/aar/ext.apk.
 * 4. aapt links src/main/res + the AAR res into target/resources.apk and writes R.java for the app.
 * 5. Each library's R.java is written from its R.txt with the ids of the app's R.txt.
 * 6. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the apk and manifest are.
 */
public class Res {
    /**
     * Both aapt's -I and frameworkColorCount's dump read this apk, so they see the same framework
     * ids.
     */
    static final String FW = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * These paths are set only in main, so the other methods work only after main has started.
     */
    static Path base, target, aar, gen;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]).toAbsolutePath();
        target = base.resolve("target");
        aar = target.resolve("aar");
        gen = target.resolve("generated-sources/r");
        // Outputs of an earlier run are removed first, so no stale classes, res or R files remain.
        // Without this, unpack's Files.copy, which runs without REPLACE_EXISTING, would also throw
        // on files already present.
        delete(aar);
        delete(gen);
        delete(target.resolve("src")); // the filtered copy of src/main/java, made again in process-sources
        Files.createDirectories(gen);
        Map<String, String> macros = new HashMap<>();
        // The TreeMap writes library R classes in package order; each value set collects the R.txt
        // lines of one package.
        Map<String, Set<String>> libR = new TreeMap<>();
        List<Path> resDirs = new ArrayList<>();
        // i = 2 is the main AAR list and i = 3 is the test list. A missing argument becomes "",
        // which splits into one blank entry that is skipped.
        for (int i = 2; i < 4; i++) {
            String kind = i == 2 ? "main" : "test";
            for (String f : (args.length > i ? args[i] : "").split(File.pathSeparator)) {
                if (!f.isBlank()) unpack(Path.of(f), aar.resolve(kind + "-classes"), resDirs, macros, libR);
            }
        }
        // rewrite runs only after every AAR is unpacked, because a file in one AAR may use a macro
        // defined in another.
        for (Path d : resDirs) rewrite(d, macros);
        Path ext = extPackage(args[1]);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", "24", "--target-sdk-version", "35",
                "-M", manifest.toString()));
        Path appRes = base.resolve("src/main/res"), assets = base.resolve("src/main/assets");
        // The app's res comes before any library dir; aapt takes the first match from left to
        // right, so app values win over library values with the same name.
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        for (Path d : resDirs) cmd.addAll(List.of("-S", d.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        cmd.addAll(List.of("-I", ext.toString(), "-I", FW, "-J", gen.toString(),
                "--output-text-symbols", aar.toString(), "-F", target.resolve("resources.apk").toString()));
        run(cmd, "0x01010647|entry count inconsistent"); // lStar lies past framework-res 29's attrs: harmless

        Map<String, String> ids = new HashMap<>();
        // A line such as "int color primary 0x7f050000" is stored under the key "color primary".
        // The limit of 4 keeps an int[] value like "{ 0x7f010000, 0x7f010001 }" whole in the last
        // field, and shorter lines are skipped.
        for (String l : Files.readAllLines(aar.resolve("R.txt"))) {
            String[] p = l.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], l);
        }
        String appPkg = pkg(Files.readString(manifest));
        // aapt's -m/-J has already written R.java for the app's own package into gen. A library
        // with that package would otherwise overwrite it with a smaller class.
        libR.remove(appPkg);
        for (var e : libR.entrySet()) writeR(e.getKey(), e.getValue(), ids);

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The file goes under test-classes so it is on the test class path; both paths in it are
        // absolute because base is.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + target.resolve("resources.apk") + "\nandroid_custom_package=" + appPkg + "\n");
    }

    static void unpack(Path file, Path classes, List<Path> resDirs, Map<String, String> macros,
                       Map<String, Set<String>> libR) throws IOException {
        // The res directory is named after the AAR file. Two AARs with the same file name share
        // it, and the second Files.copy then throws FileAlreadyExistsException.
        String name = file.getFileName().toString().replaceFirst("\\.aar$", "");
        Path res = aar.resolve("res").resolve(name);
        String manifest = "", rtxt = "";
        try (ZipFile z = new ZipFile(file.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Only classes.jar and jars directly under libs/ are taken; jars in deeper folders
                // are ignored.
                if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                    extractJar(z.getInputStream(e), classes);
                } else if (n.startsWith("res/")) {
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, out); }
                    // Only XML in values* folders is scanned for macros; a later definition of the
                    // same name replaces an earlier one.
                    if (n.matches("res/values[^/]*/.*\\.xml")) {
                        Matcher m = MACRO.matcher(Files.readString(out));
                        while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    }
                } else if (n.equals("AndroidManifest.xml")) {
                    // An AAR without a manifest leaves "", so pkg throws below if that AAR has an
                    // R.txt.
                    manifest = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                } else if (n.equals("R.txt")) {
                    rtxt = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        if (Files.isDirectory(res)) resDirs.add(res);
        // AARs with the same package merge their R.txt lines into one sorted set, and duplicate
        // lines collapse.
        if (!rtxt.isBlank()) libR.computeIfAbsent(pkg(manifest), k -> new TreeSet<>()).addAll(rtxt.lines().toList());
    }

    static void extractJar(InputStream raw, Path dir) throws IOException {
        ZipInputStream in = new ZipInputStream(raw);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            // Entries whose normalized path leaves dir are skipped.
            Path out = dir.resolve(e.getName()).normalize();
            if (!out.startsWith(dir)) continue;
            Files.createDirectories(out.getParent());
            // With REPLACE_EXISTING, a class found in several jars ends up as the copy from the
            // jar extracted last. Files.copy reads only up to the end of the current entry.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * DOTALL and the lazy body let a macro span lines while ending at the first </macro>; unpack
     * trims group 2.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    /**
     * Matches the whole opening attr tag when its name starts with "android:".
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");
    /**
     * Group 1 keeps the name attribute with its leading whitespace, so the replacement reinserts
     * it unchanged.
     */
    static final Pattern FRACTION = Pattern.compile("<dimen(\\s+name=\"[^\"]+\")\\s*>([^<]*%)</dimen>");

    /** Rewrites what aapt 10 rejects in today's library resources. */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".xml")).toList()) {
                // dir is the immediate folder name, such as "values-v21" or "layout"; o keeps the
                // original text for the change check.
                String dir = f.getParent().getFileName().toString(), s = Files.readString(f), o = s;
                if (dir.startsWith("values")) {
                    // Macro definitions are dropped here; their bodies were already stored in
                    // macros by unpack.
                    s = MACRO.matcher(s).replaceAll("");
                    // <id name="x"/> becomes <item type="id" name="x"/>, and a </id> close becomes
                    // </item>.
                    s = s.replaceAll("<id\\b", "<item type=\"id\"").replace("</id>", "</item>");
                    // <attr name="android:textColor" format="color"/> becomes <attr
                    // name="android:textColor"/>.
                    s = ANDROID_ATTR.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                            m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                    // <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
                    // name="w">50%</item>.
                    s = FRACTION.matcher(s).replaceAll("<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
                } else if (!dir.startsWith("raw")) {
                    // In layout, drawable and similar folders, each quoted @id/ reference becomes
                    // @+id/, which also declares the id; raw files skip this step.
                    s = s.replace("\"@id/", "\"@+id/");
                }
                if (s.contains("@macro/")) {
                    // This runs in every folder, raw included. An unknown macro name stays as
                    // written, and quoteReplacement keeps $ or \ in a body literal.
                    s = MACRO_REF.matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                }
                // A file is written only when some rule changed it.
                if (!s.equals(o)) Files.writeString(f, s);
            }
        }
    }

    /** Package "android" with the API 31+ ids that framework-res 29 lacks, given to aapt before it. */
    static Path extPackage(String androidAll) throws Exception {
        Path dir = aar.resolve("ext"), values = dir.resolve("res/values");
        Files.createDirectories(values);
        StringBuilder valuesXml = new StringBuilder("<resources>\n"), publicXml = new StringBuilder("<resources>\n");
        // With a null parent, android.R is loaded only from the android-all jar and not from the
        // build's own class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Path.of(androidAll).toUri().toURL()}, null)) {
            int lStar = Class.forName("android.R$attr", false, cl).getField("lStar").getInt(null);
            valuesXml.append("<attr name=\"lStar\" format=\"float\"/>\n");
            // public.xml fixes each resource to the id that android-all gives it, so references
            // resolve to the same ids.
            publicXml.append(String.format("<public type=\"attr\" name=\"lStar\" id=\"0x%08x\"/>\n", lStar));
            int maxColor = 0;
            for (Field f : Class.forName("android.R$color", false, cl).getFields()) {
                if (!f.getName().startsWith("system_")) continue;
                valuesXml.append("<color name=\"").append(f.getName()).append("\">#ff000000</color>\n");
                publicXml.append(String.format("<public type=\"color\" name=\"%s\" id=\"0x%08x\"/>\n", f.getName(), f.getInt(null)));
                // The low 16 bits are the entry index inside the color type.
                maxColor = Math.max(maxColor, f.getInt(null) & 0xffff);
            }
            // For example, if framework-res's highest color entry is 0x00a0, pad is 160. If no
            // system_ color reaches 160, awg_ext_pad takes id 0x010600a0, the last entry.
            int pad = frameworkColorCount() - 1;
            if (pad > maxColor) {
                valuesXml.append("<color name=\"awg_ext_pad\">#ff000000</color>\n");
                publicXml.append(String.format("<public type=\"color\" name=\"awg_ext_pad\" id=\"0x%08x\"/>\n", 0x01060000 + pad));
            }
        }
        Files.writeString(values.resolve("values.xml"), valuesXml + "</resources>\n");
        Files.writeString(values.resolve("public.xml"), publicXml + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = aar.resolve("ext.apk");
        run(List.of("aapt", "package", "-x", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), null);
        return apk;
    }

    /** Entries of framework-res's color type: the extra package's color type must be as long. */
    static int frameworkColorCount() throws Exception {
        // stderr is merged, and the output is read fully before waitFor, so the process cannot
        // block on a full pipe.
        Process pr = new ProcessBuilder("aapt", "dump", "resources", FW).redirectErrorStream(true).start();
        int max = 0;
        Matcher m = Pattern.compile("spec resource 0x0106([0-9a-f]{4}) android:color/").matcher(
                new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) max = Math.max(max, Integer.parseInt(m.group(1), 16));
        pr.waitFor();
        return max + 1;
    }

    /** R.java for a library package: its own R.txt entries, with the values aapt gave them in the app. */
    static void writeR(String pkg, Set<String> lines, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String l : lines) {
            String[] fields = l.split(" ", 4);
            // Lines with fewer than four fields, and names the app's R.txt lacks, get no field.
            if (fields.length < 4) continue;
            String appLine = ids.get(fields[1] + " " + fields[2]);
            if (appLine == null) continue;
            String[] appFields = appLine.split(" ", 4);
            // An app value of "{ 0x7f010000, 0x7f010001 }" becomes "{0x7f010000, 0x7f010001}";
            // other values are used as they are.
            String val = appFields[0].equals("int[]") ? "{" + appFields[3].replaceAll("[{}]", "").trim() + "}" : appFields[3];
            // The type (int or int[]) and the value come from the app's line; only the name comes
            // from the library.
            types.computeIfAbsent(fields[1], k -> new StringBuilder()).append("    public static final ")
                    .append(appFields[0]).append(' ').append(fields[2]).append(" = ").append(val).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // The TreeMap orders the nested classes by name, and the TreeSet orders the fields inside
        // them.
        types.forEach((t, b) -> java.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
        // A package such as com.example.lib is written to gen/com/example/lib/R.java, replacing
        // any earlier file there.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }

    static String pkg(String manifest) {
        // Takes the first package="..." anywhere in the text.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        // Called from unpack with "", this throws for an AAR that has an R.txt but no manifest.
        if (!m.find()) throw new IllegalStateException("no package in manifest");
        return m.group(1);
    }

    static void run(List<String> cmd, String quiet) throws Exception {
        // stderr is merged into stdout, so both reach the filter below.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // Lines matching the quiet regex are hidden; a null quiet prints every line.
            r.lines().filter(l -> quiet == null || !Pattern.compile(quiet).matcher(l).find()).forEach(System.out::println);
        }
        // The exit code is read only after all output is consumed; a non-zero code throws with the
        // whole command.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parent directories; a missing path
            // returns early.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
