package com.jgoodies.looks.plastic.theme;

import java.awt.Font;

import com.jgoodies.looks.FontSet;
import com.jgoodies.looks.FontSets;

/**
 * Stand-in (not JGoodies code): an older JGoodies Looks had this theme, the
 * served Looks 2.0.4 does not. The SkyBluer theme of 2.0.4 with Tahoma fonts.
 */
public class SkyBluerTahoma extends SkyBluer {

    public String getName() {
        return "Sky Bluer - Tahoma";
    }

    protected FontSet getFontSet() {
        return FontSets.createDefaultFontSet(new Font("Tahoma", Font.PLAIN, 11));
    }
}
