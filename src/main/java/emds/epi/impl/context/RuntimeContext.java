package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.impl.util.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context of the current run, one per thread: named context objects, the run's quality of
 * service and the resources to close when the run ends.
 */
public class RuntimeContext {
//****************************************************************************
  private static ThreadLocal<RuntimeContext> current = ThreadLocal.withInitial(RuntimeContext::new);
//****************************************************************************
  private Map<String, Object> objects = new HashMap<String, Object>();
  private List<ContentRepresentation> resources = new ArrayList<ContentRepresentation>();
  private QualityOfService qualityOfService = QualityOfService.VOLATILE;
  private boolean memoryManagement = true;
//****************************************************************************
  public static RuntimeContext obtainContext() {
    return current.get();
  }
//****************************************************************************
  /** Sets the quality of service of the current thread's run (host). */
  public static void setQualityOfService(QualityOfService qos) {
    obtainContext().qualityOfService = qos;
  }
//****************************************************************************
  public QualityOfService getQualityOfService() {
    return qualityOfService;
  }
//****************************************************************************
  public void addContextObject(String key, Object value) {
    objects.put(key, value);
  }
//****************************************************************************
  /** @return the object stored under key if it is of the given type, else null */
  public Object getContextObject(String key, Class<?> type) {
    Object value = objects.get(key);
    return type.isInstance(value) ? value : null;
  }
//****************************************************************************
  /**
   * Resources registered from now on in this run are no longer closed by release(); their
   * owner releases them.
   *
   * @return whether memory management was on before
   */
  public boolean disableMemoryManagement() {
    boolean before = memoryManagement;
    memoryManagement = false;
    return before;
  }
//****************************************************************************
  /** Registers a representation to close on release() (see MessageResourceManager). */
  public void addResource(ContentRepresentation resource) {
    if (memoryManagement && !resources.contains(resource)) {
      resources.add(resource);
    }
  }
//****************************************************************************
  /** Ends the run of the current thread: closes the registered resources and drops the context. */
  public void release() {
    try {
      for (ContentRepresentation resource : resources) {
        ResourceHelper.close(resource);
      }
    } finally {
      resources.clear();
      objects.clear();
      if (current.get() == this) {
        current.remove();
      }
    }
  }
//****************************************************************************
}
