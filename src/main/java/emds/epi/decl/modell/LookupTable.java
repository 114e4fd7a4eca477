/*
 * Stores the settings of one lookup table as plain fields with getters and setters. Nothing here
 * reads these settings or checks that the mode fits the fields that are set. The fixed type name
 * gives lookup tables their part of every reference.
 */
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

/**
 * A lookup table. Mode: 0 internal table, 1 internal regular expressions, 2 properties file, 3 database table.
 */
public class LookupTable extends ScenarioElement {
  /**
   * Starts at 0, so a new table counts as an internal table until setMode is called. Any int is
   * accepted; no value is checked against the four modes.
   */
  private int mode;
  private String defaultValue;
  private boolean useDefaultWhenMissing;
  /**
   * Starts empty and has no setter, so rows are changed only through the list that
   * getInternalLookup returns. That list is the field itself, so adding to it changes this table.
   */
  private List<LookupElement> internalLookup = new ArrayList<>();
  private Reference<DatabaseEnvironmentEntry> databaseReference;
  private String tableName;
  private String keyColumn;
  private String valueColumn;
  private Reference<?> directoryReference;
  private String fileName;
  private boolean reloadDynamically;

  public LookupTable (String processScenarioID, long id) {
    super(processScenarioID, id);
  }

  @Override
  public String getType () {
    // ScenarioElement builds references from this text and the element id, for example
    // "{s1}LookupTable/5". Changing it changes every reference to a lookup table, so references
    // made before the change would no longer be equal.
    return "LookupTable";
  }

  public int getMode () {
    return mode;
  }

  public void setMode (int mode) {
    this.mode = mode;
  }

  public String getDefaultValue () {
    return defaultValue;
  }

  public void setDefaultValue (String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public boolean isUseDefaultWhenMissing () {
    return useDefaultWhenMissing;
  }

  public void setUseDefaultWhenMissing (boolean useDefaultWhenMissing) {
    this.useDefaultWhenMissing = useDefaultWhenMissing;
  }

  /** @return the rows of an internal table, in order */
  public List<LookupElement> getInternalLookup () {
    return internalLookup;
  }

  public Reference<DatabaseEnvironmentEntry> getDatabaseReference () {
    return databaseReference;
  }

  public void setDatabaseReference (Reference<DatabaseEnvironmentEntry> databaseReference) {
    this.databaseReference = databaseReference;
  }

  public String getTableName () {
    return tableName;
  }

  public void setTableName (String tableName) {
    this.tableName = tableName;
  }

  public String getKeyColumn () {
    return keyColumn;
  }

  public void setKeyColumn (String keyColumn) {
    this.keyColumn = keyColumn;
  }

  public String getValueColumn () {
    return valueColumn;
  }

  public void setValueColumn (String valueColumn) {
    this.valueColumn = valueColumn;
  }

  /** @return the landscape directory that holds the properties file */
  public Reference<?> getDirectoryReference () {
    return directoryReference;
  }

  public void setDirectoryReference (Reference<?> directoryReference) {
    this.directoryReference = directoryReference;
  }

  public String getFileName () {
    return fileName;
  }

  public void setFileName (String fileName) {
    this.fileName = fileName;
  }

  /** @return true when a changed properties file is read again */
  public boolean isReloadDynamically () {
    return reloadDynamically;
  }

  public void setReloadDynamically (boolean reloadDynamically) {
    this.reloadDynamically = reloadDynamically;
  }
}
