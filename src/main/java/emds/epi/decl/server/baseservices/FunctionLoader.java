package emds.epi.decl.server.baseservices;

import java.lang.reflect.Method;

import emds.epi.decl.exceptions.EpiBaseException;

/** Finds a scenario's public static functions by signature text "pkg.Class.method(type,type)". */
public interface FunctionLoader {
  /** @return the method, or null when it is unknown */
  Method getFunction (String signature) throws EpiBaseException;
}
