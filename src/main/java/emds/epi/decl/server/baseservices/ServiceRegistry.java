package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's services by name. The host registers them; the engine looks them up.
 */
public class ServiceRegistry {
  private static final Map<String, Object> services = new ConcurrentHashMap<>();

  private ServiceRegistry () {
  }

  /** @return the service registered under name, or null when unknown or not of the given type */
  public static Object getServiceInstance (String name, Class<?> type) {
    Object service = services.get(name);
    return type == null || type.isInstance(service) ? service : null;
  }

  public static void registerService (String name, Object service) {
    if (service == null) {
      services.remove(name);
    } else {
      services.put(name, service);
    }
  }
}
