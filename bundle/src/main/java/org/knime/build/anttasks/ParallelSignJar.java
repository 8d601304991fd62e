package org.knime.build.anttasks;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.AbstractJarSignerTask;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.condition.IsSigned;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * An Ant task to sign JAR files in parallel.
 *
 */
public class ParallelSignJar extends AbstractJarSignerTask {
	private boolean m_signAll;

	private String m_sigAlg;
	private String m_digestAlg;
	private String[] m_tsaServers;
	private AtomicInteger m_tsaIndex = new AtomicInteger();

	public static final String ERROR_NO_ALIAS = "alias attribute must be set";
	public static final String ERROR_NO_STOREPASS = "storepass attribute must be set";

	/**
	 * Sets whether jar files that are already signed should be signed again
	 * @param b default is false, you may want to sign files twice if they have a
	 * different signature algorithm / digest algorithm
	 */
	public void setSignAll(final boolean b) {
		m_signAll = b;
	}

	/**
	 * @param alg signature algorithm (e.g. SHA256withDSA), default not set
	 */
	public void setSigAlg(final String alg) {
		m_sigAlg = alg;
	}

	/**
	 * @param alg digest algorithm (e.g. SHA256), default not set
	 */
	public void setDigestAlg(final String alg) {
		m_digestAlg = alg;
	}

	/**
	 * @param tsa list of TSA URLs separated by spaces, tabs, commas or semicolons, default not set
	 */
	public void setTsa(final String tsa) {
		// A string of only separators names no TSA either.
		if (tsa == null || tsa.trim().replaceAll("[ \t,;]", "").isEmpty()) {
			m_tsaServers = null;
		} else {
			m_tsaServers = tsa.split("[ \t,;]+");
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("resource")
	@Override
	public void execute() throws BuildException {
		final boolean hasJar = jar != null;
		if (!hasJar && !hasResources()) {
			throw new BuildException("jar must be set through jar attribute or nested filesets");
		}
		if (this.alias == null) {
			throw new BuildException(ERROR_NO_ALIAS);
		}
		if (this.storepass == null) {
			throw new BuildException(ERROR_NO_STOREPASS);
		}
		final ExecutorService executor;
		/* If TSA are set we create a thread pool with one thread more than the
		 * number of TSA servers, which are used round robin.
		 * Otherwise, when no TSA are used, we create one thread per CPU.
		 */
		if (m_tsaServers != null) {
			// One extra thread beyond the TSA count, as the block comment above describes.
			executor = Executors.newFixedThreadPool(m_tsaServers.length + 1);
		} else {
			executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		}
		beginExecution();
		try {
			if (hasJar) {
				signOneJar(jar);
			} else {
				final Path sources = createUnifiedSourcePath();
				final Iterator<?> iter = sources.iterator();
				final Queue<Future<?>> futures = new LinkedList<>();
				while (iter.hasNext()) {
					final FileResource fr = (FileResource) iter.next();
					// Already signed JARs are skipped unless signAll is set, so reruns only sign
					// new files.
					if (!m_signAll && IsSigned.isSigned(fr.getFile(), null)) {
						continue;
					}
					futures.add(executor.submit(new Runnable() {
						@Override
						public void run() {
							// Up to three attempts per JAR, but retries only happen when TSA
							// servers are set; each retry picks the next TSA in rotation.
							for (int i = 0; i < 3; i++) {
								try {
									signOneJar(fr.getFile());
									break;
								} catch (BuildException ex) {
									// On the last attempt, or without TSA, the BuildException
									// propagates and surfaces as an ExecutionException from the
									// future.
									if (i == 2 || m_tsaServers == null) {
										throw ex;
									}
									log("Retrying " + fr.getFile() + ", probably due to an TSA error.");
								}
							}
						}
					}));
				}
				while (!futures.isEmpty()) {
					// Futures are awaited in submission order, so the first failing JAR found in
					// that order aborts the build even if later ones also failed.
					futures.poll().get();
				}
			}
		} catch (final IOException e) {
			throw new BuildException(e);
		} catch (final InterruptedException e) {
			throw new BuildException(e);
		} catch (final ExecutionException e) {
			throw new BuildException(e);
		} finally {
			endExecution();
			// shutdownNow interrupts still-running signings once one has failed, so no JAR keeps
			// signing after the task ends.
			executor.shutdownNow();
		}
	}

	private void signOneJar(final File jarSource) throws BuildException {
		final ExecTask cmd = createJarSigner();
		if (m_sigAlg != null && !m_sigAlg.isEmpty()) {
			addValue(cmd, "-sigalg");
			addValue(cmd, m_sigAlg);
		}
		if (m_digestAlg != null && !m_digestAlg.isEmpty()) {
			addValue(cmd, "-digestalg");
			addValue(cmd, m_digestAlg);
		}
		if (m_tsaServers != null) {
			// The counter is shared across worker threads, so consecutive signings rotate through
			// the TSA list; the modulo keeps the index in range. Over many calls the int wraps
			// negative, which would give a negative index.
			final String currentTsa = m_tsaServers[m_tsaIndex.incrementAndGet() % m_tsaServers.length];
			// An empty entry, left by a leading separator, signs without a timestamp.
			if (!currentTsa.isEmpty()) {
				addValue(cmd, "-tsa");
				addValue(cmd, currentTsa);
			}
		}
		setCommonOptions(cmd);
		bindToKeystore(cmd);
		addValue(cmd, jarSource.getPath());
		addValue(cmd, this.alias);
		log("Starting signing JAR " + jarSource.getAbsolutePath() + " as " + this.alias);
		cmd.execute();
		log("Finished signing JAR " + jarSource.getAbsolutePath());
	}
}
