package emds.epi.impl.serverstate;

/**
 * Deployment state handed to the install hooks of stateful services; the mapping service reads
 * nothing from it.
 */
public class DeploymentManager {
}
