package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates and frees the resources of a {@link ResourcePoolImpl}.
 *
 * @param <R> resource type
 * @param <K> key naming what the resources are made from
 */
public interface ResourceFactory<R, K> {
//****************************************************************************
  /** @param isInit true when the pool creates its initial instances */
  R createResource(K key, boolean isInit) throws EpiBaseException;
//****************************************************************************
  void freeResource(R resource);
}
