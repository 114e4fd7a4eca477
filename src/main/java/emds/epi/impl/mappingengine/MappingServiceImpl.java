/*
 * Runs the mapping engine as a stateful service. It keeps one resource pool of ExecutableMapping
 * instances for each installed message mapping and one LookupTableHandler for each lookup table.
 * Deployment calls onInstall and onUnInstall, which pick the mapping or lookup-table variant by
 * element type name. Installing a mapping sizes its pool, reserves the same capacity at the queue
 * engine when one is registered, and then stores the pool. Callers borrow a mapping with
 * getExclusiveMappingReference and hand it back with releaseMappingReference. Each pool is given
 * this class as its ResourceFactory, which loads the definition from the persistence service and
 * picks a handler class by the mapping's runtime type.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.JavaMessageMapping;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.XSLTMessageMapping;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.StatefulServiceImpl;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.LookupTableHandler;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.impl.mappingengine.lookup.LookupTableHandlerProxy;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.mapping.proc.MappingScript;
import emds.util.LocalizedStringRepository;
import emds.util.ResourceFactory;
import emds.util.ResourcePoolImpl;
import emds.util.collection.ConcurrentHashMapEmptyKey;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MappingServiceImpl extends StatefulServiceImpl  implements
    MappingEngine, ResourceFactory<ExecutableMapping, Reference<MessageMapping>> 
{
//*************************************************************************
    private static Logger logger = Logger.getLogger ("emds.runtime"); 
    /**
     * The two scenario element kinds handed to the base class; onInstall and onUnInstall dispatch
     * on the matching type names "MessageMapping" and "LookupTable".
     */
    static @SuppressWarnings("unchecked") Class<? extends ScenarioElement> [] elementTypes = 
        new Class[] { MessageMapping.class, LookupTable.class };

    /**
     * Default pool size for mappings that allow parallel execution, and also the fallback when the
     * configured value is below 1.
     */
    private static int MAX_INSTANCES_PER_MAPPING = 10;
    private static String ELEMENT_SCHEDULING = "scheduling";
    private static String ATTRIBUTE_MAX_INSTANCE = "maxinstance";
//*************************************************************************
    private int maxMappingInstances = MAX_INSTANCES_PER_MAPPING;
    /**
     * One pool per installed mapping, keyed by its reference. onInstallMapping fills it,
     * onUnInstallMapping empties it, and every acquire and release reads it.
     */
    protected Map<Reference<MessageMapping>, ResourcePoolImpl<ExecutableMapping,Reference<MessageMapping>>> registeredMappings = 
      new ConcurrentHashMapEmptyKey<Reference<MessageMapping>, ResourcePoolImpl <ExecutableMapping,Reference<MessageMapping>>>();

    /**
     * Lookup table handlers by reference, filled both on install and lazily by
     * getLookupTableHandler on a cache miss.
     */
    private Map<Reference<LookupTable>, LookupTableHandler> handlerMap = new ConcurrentHashMapEmptyKey<>();
//*************************************************************************
    public MappingServiceImpl () {
        super(elementTypes);
    }
//*************************************************************************
    public void loadConfiguration(ConfigurationElement element) throws Exception {
      logger.log(Level.INFO,"Loading configuration for mapping service");
      // Example: a scheduling child with maxinstance "4" gives pools of up to 4 instances, while
      // "0" or "-3" is parsed and then replaced by 10 below. Without a scheduling child the
      // current value is kept.
      ConfigurationElement schedule = element.getChild(ELEMENT_SCHEDULING);
      if (schedule != null) {
        maxMappingInstances = Integer.parseInt(schedule.getAttribute(ATTRIBUTE_MAX_INSTANCE));
      }
      if (maxMappingInstances<1) {
        maxMappingInstances = MAX_INSTANCES_PER_MAPPING;
      }
    }
//*************************************************************************
    @Override
    public ExecutableMapping createResource(Reference<MessageMapping> ref, boolean isInit) throws EpiBaseException {
      // browse for mapping definition
      PersistenceService ps = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
          PersistenceService.class);
      // Resolves the stored mapping definition from its process scenario, then delegates to the
      // overload that chooses a handler by type.
      ProcessScenarioReader psReader = ps.getProcessScenario(ref.getProcessScenarioID()); 
      MessageMapping mappingElement = (MessageMapping) psReader.load(ref);

      return createResource(mappingElement, isInit);
    }
//*************************************************************************
    @Override
    public void freeResource(ExecutableMapping resource) {
    }
//*************************************************************************
    public ExecutableMapping createResource(MessageMapping messageMapping, boolean isInit) throws EpiBaseException {
      // The first matching instanceof branch wins, so the order of these tests decides the handler
      // for a mapping that matches more than one type.
      if (messageMapping instanceof JavaMessageMapping) {
        logger.log(Level.INFO,"Creating JavaMessageMapping handler for {0}",messageMapping.getReference());
        return new JavaMessageMappingHandler((JavaMessageMapping)messageMapping);
      } else if (messageMapping instanceof XSLTMessageMapping) {
        logger.log(Level.INFO,"Creating XSLTMessageMapping handler for {0}",messageMapping.getReference());
        return new XSLTMessageMappingHandler((XSLTMessageMapping)messageMapping);
      } else if (messageMapping instanceof InternalMessageMapping) {
        logger.log(Level.INFO,"Creating InternalMessageMapping handler for {0}",messageMapping.getReference());
        return new OrchestraMessageMappingHandler((InternalMessageMapping)messageMapping);
      } else if (messageMapping instanceof MappingScript){
        logger.log(Level.INFO,"Creating MappingScript handler for {0}",messageMapping.getReference());
        return new MappingScriptHandler((MappingScript)messageMapping);
      }

      // Any other MessageMapping subtype is a configuration error that names the mapping.
      throw new ConfigurationException(LocalizedStringRepository.get("exception.no_mapping_handler_for_the_given_mapping_found._{0}", new Object[]{messageMapping.getName()}));
    }
//*************************************************************************
    public void onInstall(ScenarioElement element, DeploymentManager dummy)
            throws EpiBaseException {
        // Elements of any other type are ignored without error.
        if (element.getType().equals("MessageMapping")) {
            onInstallMapping(element, dummy);
        } else if (element.getType().equals("LookupTable")) {
            onInstallLookupTable(element, dummy);
        }
    }
    
    public void onInstallLookupTable(ScenarioElement element, DeploymentManager dummy)
            throws EpiBaseException {
        // Replaces any handler already cached for the same reference, including one that was
        // loaded lazily.
        handlerMap.put(element.getReference(), new LookupTableHandlerProxy((LookupTable) element));
    }
    
    public void onInstallMapping(ScenarioElement element, DeploymentManager dummy)
            throws EpiBaseException {
      logger.log(Level.INFO,"Installing mapping {0}",element.getReference());
      MessageMapping messageMapping = (MessageMapping) element;

      // Pool size and queue quality of service use the same number: for example 10 by default for
      // a parallel mapping, but 1 when the mapping forbids parallel execution, so its pool is
      // sized for a single instance.
      int maxSize = maxMappingInstances;
      if (messageMapping.isParallelExecution() == false) {
          maxSize = 1; 
      }

      // The pool receives this service as its ResourceFactory together with the mapping reference,
      // which createResource(Reference, boolean) needs to load the definition.
      ResourcePoolImpl<ExecutableMapping, Reference<MessageMapping>> pool =
        new ResourcePoolImpl<ExecutableMapping, Reference<MessageMapping>>(maxSize, 
            this, messageMapping.getReference());
      pool.initialize(1, messageMapping.getReference());

      QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", 
          QueueFactory.class);
      // The queue engine is optional; without it the pool is still registered.
      if (queueFactory !=null) {
        queueFactory.acquireQualityOfService(element.getReference().getQualifiedName(), maxSize);
      }

      // Stored last, so getExclusiveMappingReference sees the mapping only after its pool and
      // queue capacity are set up.
      registeredMappings.put(element.getReference(), pool);
    }
//*************************************************************************
    public void onUnInstall(Reference<? extends ScenarioElement> name, DeploymentManager deploymentManager)
            throws EpiBaseException {
        if (name.getTypeName().equals("MessageMapping")) {
            onUnInstallMapping(name, deploymentManager);
        } else if (name.getTypeName().equals("LookupTable")) {
            onUnInstallLookupTable(name, deploymentManager);
        }
    }
    
    public void onUnInstallLookupTable(Reference<? extends ScenarioElement> name, DeploymentManager dummy)
            throws EpiBaseException {
        handlerMap.remove(name);
    }
    
//*************************************************************************
    public void onUnInstallMapping(Reference<? extends ScenarioElement> name, DeploymentManager deploymentManager)
            throws EpiBaseException {
      logger.log(Level.INFO,"UnInstall mapping {0}",name);

      // Unknown or already uninstalled references are a no-op, so a repeated uninstall does not
      // release queue capacity twice.
      if (!registeredMappings.containsKey(name)) {
        return;
      }

      ResourcePoolImpl<ExecutableMapping, Reference<MessageMapping>> pool = 
        registeredMappings.remove(name);

      // The pool is removed from the map before it is closed, so new acquire calls already find no
      // pool and return null.
      pool.close();

      QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", 
          QueueFactory.class);
      if (queueFactory !=null) {
          // Gives back the capacity reserved with acquireQualityOfService at install.
          queueFactory.releaseQualityOfService(name.getQualifiedName());
      }
    }
//*************************************************************************
    public String getName() {
        return "MappingService";
    }
//*************************************************************************
    public void releaseService() { 
      // onUnInstallMapping does not use the deployment manager, so a fresh one is passed only to
      // satisfy the signature.
      DeploymentManager dummy = new DeploymentManager();

      // The keys are copied first because each uninstall removes its entry from registeredMappings
      // during the loop. Lookup table handlers are not touched here.
      HashSet<Reference<MessageMapping>> mappingRefs = 
        new HashSet<Reference<MessageMapping>>(registeredMappings.keySet());
      
      for(Reference<MessageMapping> mappingRef: mappingRefs) {
        try {
          // A failure on one mapping is swallowed so that the remaining mappings are still
          // uninstalled.
          onUnInstall(mappingRef,dummy);
        } catch (EpiBaseException ebe) { 
          // ignore
        }
      }
    }
//*************************************************************************
    /**
     * @see emds.epi.decl.server.mapping.MappingEngine#getExclusiveMappingReference(emds.epi.decl.modell.Reference, long)
     */
    @Override
    public ExecutableMapping getExclusiveMappingReference(Reference<MessageMapping> referenceToMapping, long millis)
            throws EpiBaseException {
        ResourcePoolImpl<ExecutableMapping, Reference<MessageMapping>> pool = registeredMappings
                .get(referenceToMapping);
        // null means the mapping is not installed. A pool that yields nothing within millis is an
        // error instead.
        if (pool == null) {
            return null;
        }
        ExecutableMapping mapping = pool.acquireResource(millis);
        if (mapping == null) {
            throw new TechnicalException(LocalizedStringRepository.get ("exception.failed_to_acquire_resource."), true);
        }
        return mapping;
    }
//*************************************************************************
    /**
     * @see emds.epi.decl.server.mapping.MappingEngine#releaseMappingReference(emds.epi.decl.server.mapping.ExecutableMapping)
     */
    @Override
    public void releaseMappingReference(ExecutableMapping mappingToRelease) {
        ResourcePoolImpl<ExecutableMapping, Reference<MessageMapping>> pool = registeredMappings
                .get(mappingToRelease.getReference());
        if (pool == null) {
            return;
        }
        pool.releaseResource(mappingToRelease);
    }

    @Override
    public LookupTableHandler getLookupTableHandler(
            Reference<LookupTable> lookupTableRef) throws ConfigurationException {
        // On a cache miss the table is loaded from its process scenario and a proxy is cached. A
        // missing table, or any EpiBaseException raised while loading, ends in a
        // ConfigurationException.
        LookupTableHandler handler = handlerMap.get(lookupTableRef);
        if (handler == null) {
            PersistenceService ps = (PersistenceService) ServiceRegistry
                    .getServiceInstance("PersistenceService", PersistenceService.class);
            try {
                ProcessScenarioReader scenario = ps.getProcessScenarioReader(lookupTableRef.getProcessScenarioID());
                LookupTable lookupTable = (LookupTable) scenario.load(lookupTableRef);
                if (lookupTable == null) {
                    throw new ConfigurationException("The required lookup table " + lookupTableRef
                            + " doesn't exist");
                }
                handler = new LookupTableHandlerProxy(lookupTable);
                handlerMap.put(lookupTableRef, handler);
            } catch (EpiBaseException e) {
                throw new ConfigurationException("Failed to load lookup table " + lookupTableRef);
            }
        }
        return handler;
    }
}
