package emds.epi.decl.server.message;

import javax.xml.namespace.QName;

import emds.epi.decl.exceptions.EpiBaseException;

/** A mapping written in Java by the scenario's author (a class with a no-arg constructor in the scenario's JAR). */
public interface ExternalJavaMapping {
  /** Tells the mapping the root names of its source and target (either may be null). */
  void setMessageTypes (QName source, QName target) throws Exception;

  Message executeMessageMapping (Message input) throws EpiBaseException;
}
