package emds.epi.impl.mappingengine.lookup;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.FileConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.mapping.LookupTableHandler;
import emds.epi.impl.landscapedirectory.OrchestraFile;
import emds.epi.impl.util.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This handler performs its operations based on the configuration
 * of a {@link LookupTable}.
 * <p/>
 * It will access a file system location to load properties.
 * Those will be used to lookup the specified key.
 * <p/>
 * <p/>
 * This is a read-only component that may be accessed by various threads.
 * It's public API is therefore thread-safe, but not its internals.
 * <p/>
 */
public class PropertyLookupHandler implements LookupTableHandler {

    /**
     * The properties will be stored in this field. A reload replaces them as a whole.
     */
    private volatile Properties data = new Properties();

    private LookupTable table;
    private String defaultValue;

    /**
     * Caches the last modification time of the optional properties file.
     */
    private long lastModified;

    /**
     * Caches the last file size of the optional properties file.
     */
    private long lastFileSize;

    /**
     * If true, then the properties are loaded per request, not just
     * upon component creation.
     */
    private boolean reloadDynamically;

    /**
     * If set to <code>true</code> then this handler raises an error
     * whenever a lookup entry isn't found.
     */
    private boolean throwExceptionOnMiss;

    /**
     * Creates a table handler instance.
     *
     * @param table specifies which type of lookup should be performed.
     *
     * @throws EpiBaseException in case the properties could not be loaded.
     */
    public PropertyLookupHandler (LookupTable table) throws EpiBaseException {
        this.table = table;
        defaultValue = table.getDefaultValue();

        // -1 marks that nothing has been loaded yet.
        lastModified = -1;
        lastFileSize = -1;

        reloadDynamically = table.isReloadDynamically();
        throwExceptionOnMiss = !table.isUseDefaultWhenMissing();
        // Loads straight away, so a missing or unreadable file fails the construction rather than
        // the first lookup.
        reloadProperties(true);
    }

    private void reloadProperties (boolean forceLoad) throws EpiBaseException {
        OrchestraFile orcFile = getFilePath();
        OrchestraFile propFile = null;
        InputStream in = null;
        // Without dynamic reload only the forced call from the constructor loads. Later lookups
        // keep the first contents.
        if (!forceLoad && !reloadDynamically) {
            return;
        }
        try {
            propFile = orcFile.createEntry(table.getFileName());
            // A change is detected by modification time and size together. A rewrite that keeps
            // both values the same is not picked up.
            if (lastModified == propFile.getLastModified() && lastFileSize == propFile.getSize()) {
                // nothing changed on the file system side
                return;
            } else {
                // Checked again under the lock, so threads that saw the same change load the file
                // only once.
                synchronized (this) {
                    // in between synchronization, check again, whether the
                    // file was reloaded concurrently by another thread
                    if (lastModified == propFile.getLastModified() && lastFileSize == propFile.getSize()) {
                        return;
                    }
                    in = propFile.getInputStream();
                    // Loaded into a new table that replaces the old one only when complete, so a
                    // lookup running meanwhile without the lock never sees it emptied or half loaded.
                    Properties loaded = new Properties();
                    // A file name ending in "xml" (case-sensitive, no dot required) selects the
                    // XML properties format; any other name uses the key=value format.
                    if (table.getFileName().endsWith("xml")) {
                        loaded.loadFromXML(in);
                    } else {
                        loaded.load(in);
                    }
                    data = loaded;
                    // The stamps are recorded only after a successful load, so a failed load is
                    // tried again on the next lookup.
                    lastModified = propFile.getLastModified();
                    lastFileSize = propFile.getSize();
                }
            }
        } catch (IOException e) {
            throw new TechnicalException("Failed to load properties", e, true);
        } finally {
            ResourceHelper.close(in);
        }
    }

    private OrchestraFile getFilePath () throws EpiBaseException {
        LandscapeDirectory landscape = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        FileConnectionFactory connectionFactory = landscape.getConnectionFactory(table.getDirectoryReference(), FileConnectionFactory.class);
        return connectionFactory.getFile(null);
    }

    public String lookup (String key) throws EpiBaseException {
        reloadProperties(false);
        Properties current = data;

        // containsKey makes a key present with an empty value return "" rather than the default
        // value.
        if (current.containsKey(key)) {
            return current.getProperty(key);
        } else {
            if (throwExceptionOnMiss) {
                throw new TechnicalException("Failed to resolve value for key " + key, false);
            } else
            // "no error found"
            {
                return defaultValue;
            }
        }
    }

}
