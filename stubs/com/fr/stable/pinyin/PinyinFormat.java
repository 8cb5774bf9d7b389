// Stand-in for the host platform: output form of a pinyin syllable.
package com.fr.stable.pinyin;

public enum PinyinFormat {
    /** Tone as a digit after the syllable, e.g. "zhong1". */
    WITH_TONE_NUMBER
}
