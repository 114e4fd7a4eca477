/*
 * Stores a set of chars as bits in a BitSet indexed by char code, filled from a string and from
 * ranges.
 */
package emds.util;

import java.util.BitSet;

/**
 * A set of characters, given as a list and as ranges.
 */
public class CharacterClass {
//****************************************************************************
  private BitSet chars = new BitSet();
//****************************************************************************
  public CharacterClass(String chars) {
    for (int idx = 0; idx < chars.length(); ++idx) {
      this.chars.set(chars.charAt(idx));
    }
  }
//****************************************************************************
  public void addRange(char from, char to) {
    // BitSet.set excludes its upper bound, so to + 1 makes the range inclusive: addRange('a', 'c')
    // sets a, b and c.
    chars.set(from, to + 1);
  }
//****************************************************************************
  public boolean contains(char c) {
    return chars.get(c);
  }
//****************************************************************************
}
