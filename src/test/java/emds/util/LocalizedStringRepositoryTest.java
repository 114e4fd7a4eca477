/*
 * Checks that LocalizedStringRepository.get fills {0} with the argument for a known key, and that
 * an unknown key comes back unchanged with its placeholder unfilled.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LocalizedStringRepositoryTest {

  @Test
  void fillsArgumentsAndReturnsUnknownKeyItself() {
    assertEquals("The variable X is not a message",
        LocalizedStringRepository.get("exception.the_variable_{0}_is_not_a_message", new Object[] {"X"}));
    assertEquals("exception.unknown_{0}", LocalizedStringRepository.get("exception.unknown_{0}", new Object[] {"X"}));
  }
}
