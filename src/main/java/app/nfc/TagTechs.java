package app.nfc;

import android.nfc.Tag;

import java.util.Arrays;

/**
 * Which technologies a tag offers.
 */
final class TagTechs {

    private TagTechs() {
    }

    /** Whether tag lists the technology class name (e.g. android.nfc.tech.Ndef). */
    static boolean contains(Tag tag, String techClassName) {
        return tag != null && Arrays.asList(tag.getTechList()).contains(techClassName);
    }
}
