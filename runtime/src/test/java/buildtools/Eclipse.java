package buildtools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs applications in the Eclipse runtime that the build lays out, and writes the files of the
 * working copies they run on.
 */
final class Eclipse {

    /** Exit code and output of a run. */
    record Result(int exitCode, String output) {
    }

    private Eclipse() {
    }

    /**
     * Starts runtime/eclipse with the given arguments in a new workspace below the folder.
     *
     * @param dir the test's folder
     * @param input what the application reads from standard input
     * @param args leading -D settings, the application id and its arguments
     * @return exit code and output
     */
    static Result run(final File dir, final String input, final String... args)
        throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(List.of(System.getProperty("eclipse.start")));
        command.addAll(List.of(args));
        final ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("WORKSPACE", new File(dir, "workspace-" + System.nanoTime()).getPath());
        final Process p = pb.start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        final String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(output);
        return new Result(p.waitFor(), output);
    }

    /** Writes a file, creating its folders. */
    static File write(final File dir, final String path, final String contents) throws IOException {
        final File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), contents);
        return f;
    }

    /** Reads a file. */
    static String read(final File dir, final String path) throws IOException {
        return Files.readString(new File(dir, path).toPath());
    }

    /** Writes the .project file of a project with the given natures and returns the project's folder. */
    static File project(final File wc, final String name, final String... natures) throws IOException {
        final StringBuilder buf = new StringBuilder("<projectDescription><name>" + name + "</name><natures>");
        for (final String n : natures) {
            buf.append("<nature>").append(n).append("</nature>");
        }
        write(wc, name + "/.project", buf.append("</natures></projectDescription>").toString());
        return new File(wc, name);
    }

    /** Runs git in the folder and fails on a non-zero exit code. */
    static void git(final File dir, final String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c",
            "user.email=test@example.org", "-c", "init.defaultBranch=master"));
        command.addAll(List.of(args));
        final Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        final String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("git " + command + " failed: " + output);
        }
    }

    /**
     * Makes a bare repository "origin.git" in the folder and returns a clone "wc" of it whose files are
     * committed and pushed by {@link #commit}.
     */
    static File cloneOrigin(final File dir) throws IOException, InterruptedException {
        git(dir, "init", "--bare", "-q", "origin.git");
        git(dir, "clone", "-q", "origin.git", "wc");
        return new File(dir, "wc");
    }

    /** Commits everything in the clone and pushes it to origin. */
    static void commit(final File clone) throws IOException, InterruptedException {
        git(clone, "add", "-A");
        git(clone, "commit", "-q", "-m", "change");
        git(clone, "push", "-q", "-u", "origin", "HEAD");
    }

    /** Pushes a new file to origin from another clone. */
    static void pushFromElsewhere(final File dir, final String path) throws IOException, InterruptedException {
        git(dir, "clone", "-q", "origin.git", "elsewhere");
        final File other = new File(dir, "elsewhere");
        write(other, path, "pushed");
        commit(other);
    }

    static final String PLUGIN = "org.eclipse.pde.PluginNature";

    static final String FEATURE = "org.eclipse.pde.FeatureNature";

    static final String NO_PULL = "-Dgit.update.disabled=true";

    /** A splash screen with the version and build-date texts that SplashTool changes. */
    static final String SPLASH = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"60\" height=\"30\">"
        + "<text id=\"KNIME-Version\" x=\"1\" y=\"10\"><tspan>Version 1.0.0</tspan></text>"
        + "<text id=\"KNIME-Builddate\" x=\"1\" y=\"25\"><tspan>(Build old)</tspan></text></svg>";
}
