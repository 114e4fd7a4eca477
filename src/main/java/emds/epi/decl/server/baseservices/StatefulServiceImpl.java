package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.impl.serverstate.DeploymentManager;

/**
 * Base of a service that keeps state per deployed scenario element. The server forwards the
 * deployment of the element types named in the constructor to onInstall and onUnInstall.
 */
public abstract class StatefulServiceImpl {
  private final Class<? extends ScenarioElement>[] elementTypes;

  protected StatefulServiceImpl (Class<? extends ScenarioElement>[] elementTypes) {
    this.elementTypes = elementTypes;
  }

  /** @return the element classes whose deployment this service handles */
  public Class<? extends ScenarioElement>[] getElementTypes () {
    return elementTypes;
  }

  public abstract void loadConfiguration (ConfigurationElement element) throws Exception;

  public abstract void onInstall (ScenarioElement element, DeploymentManager manager) throws EpiBaseException;

  public abstract void onUnInstall (Reference<? extends ScenarioElement> ref, DeploymentManager manager) throws EpiBaseException;

  public abstract String getName ();

  public abstract void releaseService ();
}
