/*
 * A catch-all rule, shown as an asterisk. Its serialized form is one marker byte with no other
 * content.
 */
package com.norvavel.postern;

public class RuleDefault extends Rule {

    public static final int DEFAULT_RULE_SERIALIZE_LEN = 1;
    public static final byte DEFAULT_RULE_SERIALIZE_DUMMY = (byte)0xFF;
    
    
    @Override
    public String toString() {
        return "*";
    }

    @Override
    public byte[] serialize() {
        byte[] data = new byte[DEFAULT_RULE_SERIALIZE_LEN];
        
        data[0] = DEFAULT_RULE_SERIALIZE_DUMMY;
        return data;
    }
    
    /**
     * Returns null when the payload is empty or its first byte is not the marker. Any bytes after
     * the first are ignored.
     */
    public static Rule deserialize(byte[] data, int offset, int len) {
        RuleDefault rule = null;
        if (len >= DEFAULT_RULE_SERIALIZE_LEN) {
            if (data[offset] == DEFAULT_RULE_SERIALIZE_DUMMY) {
                rule = new RuleDefault();
            }
        }
        
        return rule;
    }
    
    /**
     * The text is never read, so any string yields a default rule.
     */
    public static Rule buildRuleFromString(String s) {
        return new RuleDefault();
    }
}
