package emds.epi.decl.server.message;

import java.util.List;

/** A list of messages (a type that mapping scripts may use; imported by default). */
public interface MessageList extends List<Message> {
}
