package com.syrevan.Academia20.library;

import java.text.Normalizer;

public class StringUtils {

    /**
     * Removes the diacritics of every letter, e.g. "Conceição" gives "Conceicao". Null stays null.
     */
    public static String stripAccents(String input) {
        if (input == null)
            return null;
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
