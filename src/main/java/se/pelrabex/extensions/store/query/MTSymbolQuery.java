/*
 * Narrows MTQuery to symbols. A chain selects all symbols, given ids or a list's result, then
 * keeps only some of them by type, title text, categories or status, may sort them, and ends with
 * execute from MTQuery. Each step returns MTSymbolQuery, so the chain needs no casts. withPattern
 * and sort each take their own MTLanguage, and sort also takes a Locale for collation. A query can
 * therefore filter on titles in one language and order by another. For example,
 * symbols().selectAll().withCategories(true, c).sort(MTQuery.SortColumn.TITLE, true, lang,
 * locale).execute() finds the symbols without category c, sorted by title in lang. TITLE is the
 * only sort column.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query on the symbols of a workspace: it selects all symbols, the symbols with given ids or
 * the result of a list, narrows them by type, title, categories and status, and sorts them.
 */
public interface MTSymbolQuery extends MTQuery {

    /**
     * Covariant override of selectAll, so the filters and sort of this interface can follow it
     * directly.
     */
    @Override
    MTSymbolQuery selectAll();

    /**
     * Selects the symbols with the given ids.
     *
     * @param ids the symbol ids
     * @return the query to go on with
     */
    MTSymbolQuery select(List<Long> ids);

    /**
     * Selects the symbols that a list (a stored query with symbols as its result) gives.
     *
     * @param list the list
     * @return the query to go on with
     */
    MTSymbolQuery select(MTList list);

    /**
     * Keeps only the symbols of one of the given types.
     *
     * @param types the symbol types
     * @return the query to go on with
     */
    MTSymbolQuery withTypes(SymbolType... types);

    /**
     * Keeps only the symbols whose title in a language contains a text, ignoring case.
     *
     * @param pattern  the text
     * @param language the language of the titles
     * @return the query to go on with
     */
    MTSymbolQuery withPattern(String pattern, MTLanguage language);

    /**
     * Keeps only the symbols that have at least one of the given categories, or only those that
     * have none of them.
     *
     * @param negate     false to keep the symbols with one of the categories, true to keep the
     *                   others
     * @param categories the categories
     * @return the query to go on with
     */
    MTSymbolQuery withCategories(boolean negate, MTCategoryHeader... categories);

    /**
     * Keeps only the symbols whose status is one of the given statuses, or only the others.
     *
     * @param negate   false to keep the symbols with one of the statuses, true to keep the others
     * @param statuses the statuses
     * @return the query to go on with
     */
    MTSymbolQuery withStatuses(boolean negate, MTStatusHeader... statuses);

    /**
     * Sorts the result.
     *
     * @param column    what to sort by
     * @param ascending true for ascending order
     * @param language  the language of the texts sorted by
     * @param locale    the locale whose collation orders the texts
     * @return the query to go on with
     */
    MTSymbolQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language,
            Locale locale);
}
