import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper run by the pom (JDK only): unpacks the classes of the library AARs that Maven copied
 * into the build folder, then has Debian's aapt compile the app's and the libraries' resources into
 * com.elvovel.R (plus each library's R) and a resource package that Robolectric reads.
 * Usage: java tools/AarPrep.java <project dir> <build dir> <api port>
 */
public class AarPrep {
	static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	public static void main(String[] args) throws Exception {
		Path project = Paths.get(args[0]), build = Paths.get(args[1]);
		List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
		unpack(build.resolve("aar/test"), build.resolve("test-classes"), build, null, null);
		unpack(build.resolve("aar/main"), build.resolve("classes"), build, resDirs, packages);

		List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", project.resolve("src/main/AndroidManifest.xml").toString()));
		if (!"8089".equals(args[2])) {
			// a build of its own may point the app at another port of this machine
			Path values = build.resolve("port-res/values");
			Files.createDirectories(values);
			Files.writeString(values.resolve("port.xml"), "<resources><string name=\"config_api_base_url\">http://127.0.0.1:"
					+ args[2] + "</string></resources>\n");
			cmd.addAll(Arrays.asList("-S", build.resolve("port-res").toString()));
		}
		cmd.addAll(Arrays.asList("-S", project.resolve("src/main/res").toString()));
		for (String res : resDirs) cmd.addAll(Arrays.asList("-S", res));
		Path r = build.resolve("generated-sources/r");
		Files.createDirectories(r);
		cmd.addAll(Arrays.asList("-A", project.resolve("src/main/assets").toString(), "-I", FRAMEWORK,
				"-J", r.toString(), "-F", build.resolve("app.ap_").toString()));
		if (!packages.isEmpty()) cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages)));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
	}

	/** Extracts classes.jar and libs/*.jar of each AAR into classes; collects its res folder and package. */
	static void unpack(Path aars, Path classes, Path build, List<String> resDirs, List<String> packages) throws IOException {
		if (!Files.isDirectory(aars)) return;
		Files.createDirectories(classes);
		List<Path> files = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(files::add); }
		Collections.sort(files);
		for (Path aar : files) {
			String name = aar.getFileName().toString().replace(".aar", "");
			Path resOut = build.resolve("aar-res/" + name + "/res");
			boolean hasRes = false;
			String pkg = null;
			try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
				for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
					String n = e.getName();
					if (e.isDirectory()) continue;
					if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
						extractJar(zin.readAllBytes(), classes);
					} else if (n.startsWith("res/") && resDirs != null) {
						Path out = resOut.getParent().resolve(n);
						Files.createDirectories(out.getParent());
						Files.write(out, zin.readAllBytes());
						hasRes = true;
					} else if (n.equals("AndroidManifest.xml")) {
						Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zin.readAllBytes(), "UTF-8"));
						if (m.find()) pkg = m.group(1);
					}
				}
			}
			if (hasRes) {
				resDirs.add(resOut.toString());
				if (pkg != null) packages.add(pkg);
			}
		}
	}

	static void extractJar(byte[] jar, Path classes) throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
				if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
				Path out = classes.resolve(e.getName());
				Files.createDirectories(out.getParent());
				Files.write(out, zin.readAllBytes());
			}
		}
	}
}
