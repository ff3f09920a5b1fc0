/*
 * Holds a display snapshot of one symbol for a search result list. The constructor copies the ID,
 * the title and the given icon from an MTSymbol, and flattens its status and categories into plain
 * strings. After that the values are only read back through the getters.
 */
package se.pelrabex.mt.gui.bubble;

import java.util.Collection;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSymbol;

/**
 * Represents a single result of a symbol search.
 * 
 */
public class SearchMatch {

    private final String title;

    private final long id;

    private final Icon icon;

    /**
     * Stays empty when the symbol has no status, so callers can test isEmpty instead of checking
     * for null.
     */
    private String status = "";

    private String categories = "";

    public SearchMatch(MTSymbol symbol, Icon icon) {
        this.id = symbol.getID();
        this.title = symbol.getTitle();
        this.icon = icon;
        MTStatusHeader stat = symbol.getStatus();
        if (stat != null) {
            status = stat.getTitle();
        }
        Collection<MTCategoryHeader> list = symbol.getCategories();
        // Category titles are joined with ", " in the collection's iteration order; categories A
        // and B give "A, B". With no categories the field keeps its empty default.
        if (!list.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (MTCategoryHeader cat : list) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(cat.getTitle());
            }
            categories = builder.toString();
        }
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getStatus() {
        return status;
    }

    public String getCategories() {
        return categories;
    }
}
