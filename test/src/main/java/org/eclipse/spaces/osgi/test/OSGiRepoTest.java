/*
 * Runs a JUnit suite whose five tests share one OSGi publishing area, created in a fresh local
 * space under a temporary path. The tests depend on their order: the first expects an empty
 * repository, the next publishes one bundle, then a reload expects exactly one, another bundle is
 * added for two, and removing it leaves one. Each test loads the repository, changes it, stores it
 * and reloads it to check what was persisted. Bundle jars come from the PDE plugin registry's
 * external models, choosing the highest enabled version.
 */
package org.eclipse.spaces.osgi.test;

import java.io.File;
import java.net.URI;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.ModelEntry;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.spaces.core.PublishingArea;
import org.eclipse.spaces.core.Spaces;
import org.eclipse.spaces.core.Utils;
import org.eclipse.spaces.core.provider.spi.ISpace;
import org.eclipse.spaces.osgi.repository.IArtifact;
import org.eclipse.spaces.osgi.repository.IOSGiRepository;
import org.eclipse.spaces.osgi.repository.OSGiPublishingArea;
import org.osgi.framework.Version;

public class OSGiRepoTest extends TestCase {
  /**
   * Shared by every test instance that suite() creates, so state stored by one test is seen by the
   * next.
   */
  private final OSGiPublishingArea m_osgiArea;
  private final IProgressMonitor m_nullMon = new NullProgressMonitor();

  public OSGiRepoTest(final String methodName, final OSGiPublishingArea osgiArea) {
    super(methodName);
    m_osgiArea = osgiArea;
  }
  
  public static Test suite() throws Exception {
    // Creating and then deleting the temp file yields a unique path that does not yet exist, where
    // the space is then created.
    final File spaceTemp = File.createTempFile("space-", ".test");
    spaceTemp.delete();
    System.out.println("createSpace");
    // Only the path part of the temp file's URL is appended to the local spaces URI.
    URI address = URI.create("spaces:local://user@localhost" + spaceTemp.toURI().toURL().getPath());
    ISpace space = Spaces.createSpace(address, null);
    assertEquals(true, space.exists(null));
    OSGiPublishingArea osgiArea = (OSGiPublishingArea)PublishingArea.createArea("org.eclipse.updatesite", space, "updates", true, false);
    TestSuite suite = new TestSuite() {
      @Override
      public void run(TestResult result) {
        // Deletion of the space folder waits until every test in the suite has finished, because
        // the tests share its contents.
        super.run(result);
        Utils.deleteFileOrFolder(spaceTemp);
      }
    };
    // TestSuite runs tests in the order they are added; reordering these breaks the bundle counts
    // asserted below.
    suite.addTest(new OSGiRepoTest("testLoadFromNothing", osgiArea));
    suite.addTest(new OSGiRepoTest("testSimplePublishing", osgiArea));
    suite.addTest(new OSGiRepoTest("testLoadSimple", osgiArea));
    suite.addTest(new OSGiRepoTest("testAddSimpleBundle", osgiArea));
    suite.addTest(new OSGiRepoTest("testRemoveSimpleBundle", osgiArea));
    return suite;
  }
  
  public void testLoadFromNothing() throws Exception {
    IOSGiRepository storage = m_osgiArea.load(m_nullMon);
    assertTrue("Bundle groups not empty", storage.getBundleGroups().isEmpty());
    assertTrue("Bundles not empty", storage.getBundles().isEmpty());
    assertTrue("Categories not empty", storage.getCategories().isEmpty());
  }
  
  public void testSimplePublishing() throws Exception {
    IOSGiRepository storage = m_osgiArea.load(m_nullMon);
    storage.addBundle(storage.createBundle(getRuntimeBundleJar("org.eclipse.core.resources")));
    // Storing is required because testLoadSimple reloads from the area and expects this bundle.
    m_osgiArea.store(storage, m_nullMon);
  }

  public void testLoadSimple() throws Exception {
    IOSGiRepository storage = m_osgiArea.load(m_nullMon);
    assertTrue("Bundle groups not empty", storage.getBundleGroups().isEmpty());
    assertTrue("Not exactly one bundle", storage.getBundles().size()==1);
  }
  
  public void testAddSimpleBundle() throws Exception {
    IOSGiRepository storage = m_osgiArea.load(m_nullMon);
    storage.addBundle(storage.createBundle(getRuntimeBundleJar("org.eclipse.team.core")));
    m_osgiArea.store(storage, m_nullMon);

    storage = m_osgiArea.load(m_nullMon);
    assertTrue("Bundle groups not empty", storage.getBundleGroups().isEmpty());
    assertTrue("Not exactly two bundles", storage.getBundles().size()==2);
  }
  
  public void testRemoveSimpleBundle() throws Exception {
    // getBundle picks the same model as getRuntimeBundleJar did in testAddSimpleBundle, so the
    // symbolic name and version match the published artifact.
    BundleDescription desc = getBundle("org.eclipse.team.core").getBundleDescription();
    IOSGiRepository storage = m_osgiArea.load(m_nullMon);
    IArtifact bundle = storage.getArtifact(desc.getSymbolicName(), desc.getVersion());
    assertNotNull("org.eclipse.team.core not found in repository", bundle);
    storage.removeArtifact(bundle);
    m_osgiArea.store(storage, m_nullMon);
    
    storage = m_osgiArea.load(m_nullMon);
    assertTrue("Bundle groups not empty", storage.getBundleGroups().isEmpty());
    assertTrue("Not exactly one bundle", storage.getBundles().size()==1);
  }
  
  public static IPluginModelBase getBundle(final String bundleName) {
    ModelEntry entry = PluginRegistry.findEntry(bundleName);
    IPluginModelBase tpModels[] = entry.getExternalModels();
    assertTrue(bundleName + " not found", tpModels.length>0);
    IPluginModelBase best = null;
    Version bestVersion = null;
    for (int idx = 0; idx < tpModels.length; idx++) {
      final IPluginModelBase model = tpModels[idx];
      if (model.isEnabled()) {
        BundleDescription desc = model.getBundleDescription();
        if (desc != null) {
          Version v = desc.getVersion();
          // The first enabled model with a description is taken, and a later one replaces it only
          // if its version is strictly greater. For example, with 3.4.0 then 3.5.0 the 3.5.0 model
          // wins; with two 3.4.0 models the first is kept.
          if (bestVersion==null || (v!=null && v.compareTo(bestVersion)>0)) {
            best = model;
            bestVersion = v;
          }
        }
      }
    }
    assertNotNull(bundleName + " not found", best);
    return best;
  }

  public static File getRuntimeBundleJar(final String bundleName) {
    // Uses the chosen model's install location as the jar to publish, and asserts that it is
    // readable before returning it.
    File runtimeJar = new File(getBundle(bundleName).getInstallLocation());
    assertTrue("unable to read " + runtimeJar, runtimeJar.canRead());
    return runtimeJar;
  }
}
