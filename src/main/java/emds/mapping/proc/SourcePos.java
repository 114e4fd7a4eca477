/*
 * Moves a cursor forward through a script text, updating line and column on every consumed
 * character so that errors point at script positions. Every movement goes through readChar, which
 * keeps the counts in step. Lookahead with at() never moves the cursor. The scanning methods
 * respect an end limit that setRestLen can pull in before the text's end. copy takes a snapshot
 * for later comparison or error reporting, and until returns the text between two positions.
 */
package emds.mapping.proc;

import emds.epi.decl.exceptions.SyntaxException;
import emds.util.CharacterClass;

/**
 * Cursor over a script text that counts lines (1-based) and columns (0-based).
 * Copies are independent, including the end limit set by setRestLen.
 */
public class SourcePos {
//****************************************************************************
  private final String text;
  private final String sourceName;
  /**
   * pos indexes text and stays at or below end, since readChar stops at end.
   */
  private int pos;
  /**
   * The exclusive limit for reading. It starts at the text length and only setRestLen changes it.
   */
  private int end;
  private int line;
  private int column;
//****************************************************************************
  public SourcePos(String text, String sourceName, int firstLineNr) {
    // A null script is read as empty text and starts at its end.
    this.text = text == null ? "" : text;
    this.sourceName = sourceName;
    this.end = this.text.length();
    this.line = firstLineNr;
  }
//****************************************************************************
  public SourcePos copy() {
    // The constructor copies the line, and the fields set after it complete the state, so the copy
    // moves independently.
    SourcePos copy = new SourcePos(text, sourceName, line);
    copy.pos = pos;
    copy.end = end;
    copy.column = column;
    return copy;
  }
//****************************************************************************
  /** @return the text from here up to the later position */
  public String until(SourcePos later) {
    // When later lies before this position, the result is empty rather than an exception.
    return text.substring(pos, Math.max(pos, later.pos));
  }
//****************************************************************************
  public boolean atEnd() {
    return pos >= end;
  }
//****************************************************************************
  public boolean at(char c) {
    return pos < end && text.charAt(pos) == c;
  }
//****************************************************************************
  public boolean at(String s) {
    return pos + s.length() <= end && text.startsWith(s, pos);
  }
//****************************************************************************
  public boolean at(CharacterClass cls) {
    return pos < end && cls.contains(text.charAt(pos));
  }
//****************************************************************************
  /** @return the current character, then moves on ('\0' at the end) */
  public char readChar() {
    if (atEnd()) {
      return '\0';
    }
    char c = text.charAt(pos++);
    // Only '\n' starts a new line, so with "\r\n" the '\r' just adds a column.
    if (c == '\n') {
      line++;
      column = 0;
    } else {
      column++;
    }
    return c;
  }
//****************************************************************************
  public void skip(int count) {
    // Stops early at the end, so a count past the limit is harmless.
    for (int idx = 0; idx < count && !atEnd(); idx++) {
      readChar();
    }
  }
//****************************************************************************
  /** Skips blanks on the current line (not the line break). */
  public void skipSpace() {
    // Line breaks stop this loop, unlike skipWhitespace below.
    while (pos < end && " \t\r\f".indexOf(text.charAt(pos)) >= 0) {
      readChar();
    }
  }
//****************************************************************************
  private void skipWhitespace() {
    while (pos < end && Character.isWhitespace(text.charAt(pos))) {
      readChar();
    }
  }
//****************************************************************************
  /** Reads a Java name after "$" and the blanks behind it. */
  public String expectName() throws SyntaxException {
    int start = pos;
    // The first character must be able to start an identifier, and the rest may be any identifier
    // part. So "$1a" fails while "$a1" reads "a1".
    while (pos < end && (pos == start ? Character.isJavaIdentifierStart(text.charAt(pos))
                                      : Character.isJavaIdentifierPart(text.charAt(pos)))) {
      readChar();
    }
    if (pos == start) {
      // Nothing was consumed, so the error points at the character that cannot start a name.
      throw error("expected a variable name");
    }
    String name = text.substring(start, pos);
    skipSpace();
    return name;
  }
//****************************************************************************
  /** @return the longest run of characters of the class after white space, or null */
  public String readName(CharacterClass cls) {
    skipWhitespace();
    int start = pos;
    while (at(cls)) {
      readChar();
    }
    return pos > start ? text.substring(start, pos) : null;
  }
//****************************************************************************
  /** Reads the keyword only when it stands here as a whole word. */
  public boolean readKeyword(String keyword) {
    // No white space is skipped first, so the keyword must start exactly at the cursor.
    int after = pos + keyword.length();
    // The characters on both sides must not be identifier parts. So "if" does not match inside
    // "iff" or "elif". A keyword ending exactly at the limit still counts.
    if (!at(keyword) || pos > 0 && Character.isJavaIdentifierPart(text.charAt(pos - 1))
        || after < end && Character.isJavaIdentifierPart(text.charAt(after))) {
      return false;
    }
    skip(keyword.length());
    return true;
  }
//****************************************************************************
  public boolean readConstCharToken(char c) {
    skipWhitespace();
    if (at(c)) {
      readChar();
      return true;
    }
    return false;
  }
//****************************************************************************
  public void expectChar(char c, String message) throws SyntaxException {
    if (!readConstCharToken(c)) {
      throw error(message);
    }
  }
//****************************************************************************
  public void expectCharacterLiteral() throws SyntaxException {
    expectLiteral('\'');
  }
//****************************************************************************
  public void expectStringLiteral() throws SyntaxException {
    expectLiteral('"');
  }
//****************************************************************************
  private void expectLiteral(char quote) throws SyntaxException {
    SourcePos start = copy();
    // Consumes the opening quote without checking it, so the caller must stand on one.
    readChar();
    while (!atEnd() && !at(quote) && !at('\n')) {
      // A backslash also consumes the next character, so an escaped quote does not end the
      // literal.
      if (readChar() == '\\') {
        readChar();
      }
    }
    // Reaching a newline or the end first is an error, reported at the opening quote.
    if (!at(quote)) {
      throw start.error("unterminated literal");
    }
    readChar();
  }
//****************************************************************************
  /** Moves to the next c (not consumed) or to the end. */
  public void readUntil(char c) {
    // The character is left unread, so the caller can check it with at(c).
    while (!atEnd() && !at(c)) {
      readChar();
    }
  }
//****************************************************************************
  public void readUntil(String s) {
    while (!atEnd() && !at(s)) {
      readChar();
    }
  }
//****************************************************************************
  public String getRest() {
    return text.substring(pos, end);
  }
//****************************************************************************
  public void setRestLen(int length) {
    // The limit is measured from the cursor and never passes the text end: at pos 10, length 5
    // gives end 15.
    end = Math.min(text.length(), pos + length);
  }
//****************************************************************************
  public int getLineNr() {
    return line;
  }
//****************************************************************************
  public int getColumn() {
    return column;
  }
//****************************************************************************
  public String getSourceName() {
    return sourceName;
  }
//****************************************************************************
  private SyntaxException error(String message) {
    // The column is stored 0-based, so one is added for the 1-based position in the exception.
    return new SyntaxException(message, line, column + 1, sourceName);
  }
//****************************************************************************
}
