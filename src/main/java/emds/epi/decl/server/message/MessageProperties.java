package emds.epi.decl.server.message;

import java.util.Map;

/** The properties of a message. */
public interface MessageProperties {
  Map<String, String> getUnmodifieableMap ();
}
