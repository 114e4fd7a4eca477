package emds.epi.impl.mappingengine.lookup;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupElement;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.server.mapping.LookupTableHandler;
import emds.util.LocalizedStringRepository;
import emds.util.PatternReplacement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Entries are tested in table order and the first match wins, so the order of the entries decides
 * the result when patterns overlap.
 */
public class InternalLookupRegExpHandler implements LookupTableHandler {

    
    private List<PatternReplacement> replacements = new ArrayList<PatternReplacement>();
    
    /**
     * Determines whether to use the default behavior when no value is found for a given key.
     */
    private boolean useDefaultWhenMissing;
    
    /**
     * Determines the default value to be returned when no match is found. This is only taken into account
     * if the <code>useDefaultWhenMissing</code> is set to <code>true</code>.
     */
    private String defaultValue;

    /**
     * Creates a new instance of internal table for performing regular expressions.
     */
    public InternalLookupRegExpHandler(LookupTable table) {
        for (LookupElement nameMapping : table.getInternalLookup()) {
            replacements.add(new PatternReplacement(nameMapping.getSource(), nameMapping.getTarget()));
        }
        useDefaultWhenMissing = table.isUseDefaultWhenMissing();
        defaultValue = table.getDefaultValue();
    }

    /**
     * Performs the lookup operation.
     * 
     * @param sourceExpression the source expression against which a replacement must be performed.
     * @return the replacement of the first matching pattern, or the default value if none matches.
     */
    public String lookup(String sourceExpression) throws EpiBaseException {
        try {
            Iterator<PatternReplacement> iterator = replacements.iterator();
            PatternReplacement replacer = null;
            while (iterator.hasNext()) {
                replacer = iterator.next();
                if (replacer.matches(sourceExpression)) {
                    // Returns whatever getReplacement gives for the first matching entry; later
                    // entries are not tested.
                    return replacer.getReplacement();
                }
            }
        } catch (Exception exception) {
            // Any exception raised while matching, including runtime ones, is wrapped with the
            // input expression in the message.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_execute_pattern_mapping_for_{0}", new Object[] { sourceExpression }), exception, false);
        }
        // all alternatives were exhausted
        if (useDefaultWhenMissing) {
            return defaultValue;
        } else {
            throw new TechnicalException(LocalizedStringRepository.get("exception.no_pattern_found_for_expression_{0}", new Object[] { sourceExpression }), false);
        }
    }

}
