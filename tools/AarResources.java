/*
 * Makes library archives usable in JVM tests: each .aar under target/aar/all has its jars unpacked
 * into target/classes if the same name is under target/aar/main, otherwise into
 * target/test-classes, its res copied with values XML patched, and its package recorded when its
 * R.txt is non-empty. One aapt run then packages src/main/res with every copied res folder and
 * generates R sources for the app and those packages, which javac compiles into target/classes.
 * The properties file is written last and points Robolectric at the packaged resources and the
 * manifest.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Build step (generate-sources): puts each AAR's classes.jar and libs/*.jar into target/classes
 * (test-only AARs: target/test-classes), gathers the AARs' res folders, runs Debian's aapt once over
 * src/main/res and them, compiles the generated R classes, and writes the test_config.properties
 * through which Robolectric finds the resource APK and the manifest.
 *
 * Usage: java tools/AarResources.java PROJECT_DIR
 */
public class AarResources {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path aar = target.resolve("aar");
        Path resRoot = target.resolve("aar-res");
        // Every archive in all is processed in sorted order; names also found in main go to the
        // main class folder.
        Set<String> mainAars = list(aar.resolve("main"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String name : list(aar.resolve("all"))) {
            Path classes = target.resolve(mainAars.contains(name) ? "classes" : "test-classes");
            Path out = resRoot.resolve(name.replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar.resolve("all").resolve(name).toFile())) {
                String pkg = null;
                boolean hasR = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        Path dest = out.resolve(n);
                        Files.createDirectories(dest.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only values XML is rewritten, through fixValues; other resources are
                        // copied byte for byte.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(data);
                        Files.write(dest, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        // The package is taken by regex from the manifest's package attribute; an
                        // archive without one contributes no package.
                        Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (mm.find()) pkg = mm.group(1);
                    } else if (n.equals("R.txt")) {
                        // Only packages whose R.txt has content are passed on to get their own R
                        // class.
                        hasR = zip.getInputStream(e).readAllBytes().length > 0;
                    }
                }
                if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
                if (hasR && pkg != null && !packages.contains(pkg)) packages.add(pkg);
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(gen);
        // -m with -J writes R sources and -F the packaged resources; --auto-add-overlay lets later
        // -S folders add resources the first lacks, and --extra-packages, joined with ':', repeats
        // R under each library package.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any R source is compiled or the properties file
        // is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        javac.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R failed");
        }

        // Robolectric reads this file from the test classpath under com/android/tools.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=cn.altevel\n");
    }

    /** File names in a folder, sorted; empty when the folder is missing. */
    private static Set<String> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar"))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Extracts the class files and resources of a jar into a class folder. */
    private static void unjar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Jar manifests are skipped, so one library's manifest does not replace another's
                // in the shared folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
                Path f = dest.resolve(e.getName());
                Files.createDirectories(f.getParent());
                // Files.write replaces an existing file, so of two jars with the same class path,
                // the one unpacked later wins.
                Files.write(f, z.readAllBytes());
            }
        }
    }

    /** aapt 10 reads neither {@code <id name="x"/>} nor android:lStar (API 31). */
    private static byte[] fixValues(byte[] data) {
        // For example <id name="x"/> becomes <item type="id" name="x"/>, and every line mentioning
        // android:lStar is dropped whole, line break included.
        String s = new String(data, StandardCharsets.UTF_8)
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("(?m)^.*android:lStar.*\\R", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
