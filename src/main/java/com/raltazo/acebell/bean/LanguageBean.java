/*
 * Pairs a language name with a select flag, both settable. Nothing here keeps only one row
 * selected, so the list must clear the other rows itself.
 */
package com.raltazo.acebell.bean;

/** A row of the language list. */
public class LanguageBean {
    private String language;
    private boolean select;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
