/*
 * Holds an exact domain name and stores it as its bytes followed by one zero terminator, so
 * "a.com" serializes to six bytes.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;

public class RuleDomain extends Rule {
    String domain;

    @Override
    public String toString() {
        return domain;
    }

    @Override
    public byte[] serialize() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        byte[] data = domain.getBytes();
        
        os.write(data, 0, data.length);
        os.write(0);
        
        return os.toByteArray();
    }
    
    /**
     * Scans at most len bytes for the terminator. Returns null if none is found or the name is
     * empty. Otherwise each byte before the terminator becomes one char; for "a.com" followed by
     * zero, i ends at 5.
     */
    public static Rule deserialize(byte[] data, int offset, int len) {
        RuleDomain rule = new RuleDomain();
        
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
        
        rule.domain = new String(d);
        return rule;
    }
    
    /**
     * Accepts at most 255 characters; longer text yields null.
     */
    public static Rule buildRuleFromString(String s) {
        if (s.length() >= 256) {
            return null;
        }
        RuleDomain rule = new RuleDomain();
        
        rule.domain = s;
        return rule;
    }
}
