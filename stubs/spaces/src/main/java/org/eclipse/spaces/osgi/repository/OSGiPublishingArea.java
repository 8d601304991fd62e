/*
 * Replacement for the Spaces API (not served by any registry): an update-site publishing area that
 * keeps its bundles as jars named <symbolic name>_<version>.jar in its folder.
 */
package org.eclipse.spaces.osgi.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.spaces.core.PublishingArea;
import org.osgi.framework.Version;

/**
 * A publishing area that holds an OSGi repository.
 */
public class OSGiPublishingArea extends PublishingArea {

    /**
     * @param folder the folder that holds the area
     */
    public OSGiPublishingArea(final File folder) {
        super(folder);
    }

    /**
     * Reads the repository that the area holds.
     *
     * @param monitor a progress monitor
     * @return the repository
     * @throws IOException if a bundle cannot be read
     */
    public IOSGiRepository load(final IProgressMonitor monitor) throws IOException {
        final Repository repository = new Repository();
        final File[] jars = getFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        for (final File jar : jars == null ? new File[0] : jars) {
            repository.addBundle(repository.createBundle(jar));
        }
        return repository;
    }

    /**
     * Stores the repository in the area: its bundles are copied in, others are deleted.
     *
     * @param repository the repository
     * @param monitor a progress monitor
     * @throws IOException if a bundle cannot be copied
     */
    public void store(final IOSGiRepository repository, final IProgressMonitor monitor) throws IOException {
        getFolder().mkdirs();
        final List<File> kept = new ArrayList<>();
        for (final IArtifact a : repository.getBundles()) {
            final Bundle b = (Bundle)a;
            final File target = new File(getFolder(), b.name() + "_" + b.version() + ".jar");
            if (!target.equals(b.file())) {
                Files.copy(b.file().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            kept.add(target);
        }
        for (final File jar : getFolder().listFiles((dir, name) -> name.endsWith(".jar"))) {
            if (!kept.contains(jar)) {
                jar.delete();
            }
        }
    }

    /** A bundle jar with its symbolic name and version. */
    private record Bundle(String name, Version version, File file) implements IArtifact {
    }

    private static final class Repository implements IOSGiRepository {

        private final List<IArtifact> m_bundles = new ArrayList<>();

        @Override
        public Collection<IArtifact> getBundleGroups() {
            return List.of();
        }

        @Override
        public Collection<IArtifact> getBundles() {
            return m_bundles;
        }

        @Override
        public Collection<IArtifact> getCategories() {
            return List.of();
        }

        @Override
        public IArtifact createBundle(final File bundleJar) throws IOException {
            try (JarFile jar = new JarFile(bundleJar)) {
                final Attributes attrs = jar.getManifest().getMainAttributes();
                final String name = attrs.getValue("Bundle-SymbolicName");
                if (name == null) {
                    throw new IOException(bundleJar + " is not a bundle");
                }
                return new Bundle(name.split(";")[0].trim(), Version.parseVersion(attrs.getValue("Bundle-Version")),
                    bundleJar);
            }
        }

        @Override
        public void addBundle(final IArtifact bundle) {
            m_bundles.add(bundle);
        }

        @Override
        public IArtifact getArtifact(final String name, final Version version) {
            return m_bundles.stream().map(a -> (Bundle)a)
                .filter(b -> b.name().equals(name) && b.version().equals(version)).findFirst().orElse(null);
        }

        @Override
        public void removeArtifact(final IArtifact artifact) {
            m_bundles.remove(artifact);
        }
    }
}
