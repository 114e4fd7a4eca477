// Stand-in for the server's queue engine ("QueueEngine"): records the quality of service reserved per name.
package emds.stub;

import emds.epi.decl.server.queuing.QueueFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueueStandIn implements QueueFactory {
//****************************************************************************
  private final Map<String, Integer> reserved = new ConcurrentHashMap<>();
  @Override
  public void acquireQualityOfService(String qualifiedName, int count) {
    reserved.put(qualifiedName, count);
  }
  @Override
  public void releaseQualityOfService(String qualifiedName) {
    reserved.remove(qualifiedName);
  }
//****************************************************************************
}
