/*
 * Holds a keyword to look for within domain names. It is serialized as the keyword's bytes plus a
 * trailing zero, the same framing the other domain rules use.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;

public class RuleDomainKeyword extends Rule {
    String keyword;

    @Override
    public String toString() {
        return keyword;
    }

    @Override
    public byte[] serialize() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        byte[] data = keyword.getBytes();
        
        os.write(data, 0, data.length);
        os.write(0);
        
        return os.toByteArray();
    }
    
    /**
     * A payload with no zero within len bytes, or with zero as its first byte, gives null. For
     * "ad" followed by zero, i is 2, so the keyword is "ad".
     */
    public static Rule deserialize(byte[] data, int offset, int len) {
        RuleDomainKeyword rule = new RuleDomainKeyword();
        
        int i = 0;
        for (i = 0 ; i < len; i++) {
            if (data[offset + i] == 0) {
                break;
            }
        }
        
        if (i == len || i == 0) {
            return null;
        }
        
        char[] d = new char[i];
        for (int j = 0; j < i; j++) {
            d[j] = (char)data[offset+j];
        }
        
        rule.keyword = new String(d);
        return rule;
    }
    
    /**
     * Only the length is checked: 255 characters pass, 256 give null, and an empty string is
     * accepted here even though deserialize would reject its serialized form.
     */
    public static Rule buildRuleFromString(String s) {
        if (s.length() >= 256) {
            return null;
        }
        RuleDomainKeyword rule = new RuleDomainKeyword();
        
        rule.keyword = s;
        return rule;
    }
}
