package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Listens for the languages of the current repository being added, edited and removed, and for
 * the store switching its current language.
 */
public interface MTLanguageListener {

    /**
     * A language was added to the repository.
     *
     * @param language the new language
     */
    void languageAdded(MTLanguage language);

    /**
     * A language of the repository was edited (title, locale, default flag).
     *
     * @param language the edited language
     */
    void languageEdited(MTLanguage language);

    /**
     * A language was removed from the repository.
     *
     * @param language the removed language
     */
    void languageRemoved(MTLanguage language);

    /**
     * The store's current language changed.
     *
     * @param oldLanguage the language that was current, or null if there was none
     * @param newLanguage the language that is current now
     */
    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
