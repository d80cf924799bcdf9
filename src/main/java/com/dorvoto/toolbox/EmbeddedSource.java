/*
 * Classifies an embed snippet by substring tests on its iframe source, checked in a fixed order
 * where the first match wins; a missing source or no match gives UNKNOWN.
 */
package com.dorvoto.toolbox;

public enum EmbeddedSource {
    YOUTUBE, VIMEO, SPOTIFY, SOUNDCLOUD, UNKNOWN;

    public static EmbeddedSource parse(String linkDesc) {
        String src = StringUtil.parseIFrameSrc(linkDesc);
        return src == null ? UNKNOWN :
                src.contains("youtube") || src.contains("youtu.be") ? YOUTUBE :
                        src.contains("vimeo") ? VIMEO :
                                src.contains("spotify") ? SPOTIFY :
                                        src.contains("soundcloud") ? SOUNDCLOUD : UNKNOWN;
    }
}
