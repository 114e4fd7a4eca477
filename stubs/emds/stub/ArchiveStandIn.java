// Stand-in for the server's archive service: a class loader per scenario, loaders over JAR files/class folders, function lookup.
package emds.stub;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ScenarioClassLoader;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.mapping.expr.ExternalFunctionCall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One ScenarioClassLoader per scenario over its class path entries; a URLClassLoader per JarFile
 * element below it; functions found by signature text "pkg.Class.method(type,type)".
 */
public class ArchiveStandIn implements ArchiveService {
//****************************************************************************
  private final Map<String, ScenarioLoader> loaders = new ConcurrentHashMap<>();
  private final Map<Reference<JarFile>, ClassLoader> jars = new ConcurrentHashMap<>();
  @Override
  public synchronized ScenarioClassLoader getScenarioClassLoader(String scenarioId) throws EpiBaseException {
    ScenarioLoader loader = loaders.get(scenarioId);
    if (loader == null) {
      loader = new ScenarioLoader(scenarioId, urls(scenario(scenarioId).getClassPath()), ArchiveStandIn.class.getClassLoader());
      loaders.put(scenarioId, loader);
    }
    return loader;
  }
//****************************************************************************
  /** A loader over the JarFile element's path (jar or class folder); without a reference the scenario's loader. */
  @Override
  public synchronized ClassLoader getClassLoaderFromJar(String scenarioId, Reference<JarFile> ref) throws EpiBaseException {
    if (ref == null) return getScenarioClassLoader(scenarioId);
    ClassLoader loader = jars.get(ref);
    if (loader == null) {
      JarFile jar = (JarFile) scenario(scenarioId).load(ref);
      if (jar == null) throw new ConfigurationException("No JAR file " + ref);
      loader = new URLClassLoader(urls(List.of(jar.getPath())), getScenarioClassLoader(scenarioId));
      jars.put(ref, loader);
    }
    return loader;
  }
//****************************************************************************
  @Override
  public FunctionLoader getFunctionLoader(String scenarioId) throws EpiBaseException {
    ClassLoader loader = getScenarioClassLoader(scenarioId);
    // the signature is resolved as an internal mapping's call resolves it
    return signature -> new ExternalFunctionCall(signature, List.of(), loader).getFunction();
  }
//****************************************************************************
  private static ProcessScenario scenario(String scenarioId) throws EpiBaseException {
    PersistenceService persistence = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    ProcessScenario scenario = persistence.getProcessScenario(scenarioId);
    if (scenario == null) throw new ConfigurationException("Unknown scenario " + scenarioId);
    return scenario;
  }
  private static URL[] urls(List<String> paths) throws EpiBaseException {
    URL[] urls = new URL[paths.size()];
    try {
      for (int i = 0; i < urls.length; i++) urls[i] = new File(paths.get(i)).toURI().toURL();
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
    return urls;
  }
//****************************************************************************
  /** Child-first over the scenario's class path; java.* and emds.* always come from the parent. */
  static class ScenarioLoader extends ScenarioClassLoader {
    private final String scenarioId;
    private final URLClassLoader entries;

    ScenarioLoader(String scenarioId, URL[] urls, ClassLoader parent) {
      super(parent);
      this.scenarioId = scenarioId;
      this.entries = new URLClassLoader(urls, null);
    }

    @Override
    public String inferScenarioIdentifier() {
      return scenarioId;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null && !name.startsWith("java.") && !name.startsWith("emds.")) {
          try {
            c = findClass(name);
          } catch (ClassNotFoundException e) {
            // not the scenario's own class
          }
        }
        if (c == null) c = getParent().loadClass(name);
        if (resolve) resolveClass(c);
        return c;
      }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      // findResource: only the class path entries, not the JDK classes behind the null parent
      URL url = entries.findResource(name.replace('.', '/') + ".class");
      if (url == null) throw new ClassNotFoundException(name);
      try (InputStream in = url.openStream()) {
        byte[] code = in.readAllBytes();
        return defineClass(name, code, 0, code.length);
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }

    @Override
    protected URL findResource(String name) {
      return entries.findResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
      return entries.findResources(name);
    }
  }
//****************************************************************************
}
