/*
 * Represents a country rule as two letters, parsed from user text or from serialized bytes, and
 * written back as two uppercase bytes.
 */
package com.norvavel.postern;

/**
 * Country rule: a two-letter code of ASCII letters.
 */


public class RuleGeoip extends Rule {
    char[] ch = new char[2];
    String country = null;

    /**
     * Accepts exactly two ASCII letters in either case, such as "us"; anything else yields null.
     */
    public static Rule buildRuleFromString(String s) {
        if(s.length() != 2) {
            return null;
        }

        for(int i=0; i<2; i++) {
            char c = s.charAt(i);
            if(((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))) {
                return null;
            }
        }
        RuleGeoip rg = new RuleGeoip();
        rg.ch[0] = s.charAt(0);
        rg.ch[1] = s.charAt(1);
        rg.country = s;
        return rg;
    }

    public static Rule deserialize(byte[] b, int offset, int len) {
        if(b.length < 2) {
            return null;
        }
        RuleGeoip g = new RuleGeoip();
        // Each byte is cast straight to a char.
        g.ch[0] = (char)b[offset];
        g.ch[1] = (char)b[offset+1];
        g.country = new String(g.ch);
        return g;
    }



    @Override
    public byte[] serialize() {
        byte[] b = new byte[2];
        // Uppercasing writes "us" as the bytes 'U' and 'S', while toString still returns the text
        // as entered.
        b[0] = (byte)Character.toUpperCase(ch[0]);
        b[1] = (byte)Character.toUpperCase(ch[1]);

        return b;
    }

    @Override
    public String toString() {
        return country;
    }

}
