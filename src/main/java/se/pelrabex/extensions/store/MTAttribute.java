/*
 * One attribute value on one repository object, read in the current language and written either
 * there or in a given language.
 */
package se.pelrabex.extensions.store;

/**
 * The value of one attribute type on one object of the repository.
 */
public interface MTAttribute {

    MTAttributeTypeHeader getType();

    /**
     * @return the value in the current language
     */
    String getData();

    void setData(String data);

    void setData(MTLanguage language, String data);
}
