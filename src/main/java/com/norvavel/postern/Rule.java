/*
 * Abstract base for routing rules. Each subclass keeps its match value, renders it with toString
 * and writes it as a raw payload with serialize. The static factories map an integer type code to
 * the matching subclass, rebuilding a rule either from a byte range of a stored buffer or from
 * entered text. The type code must be stored beside the payload, since the bytes alone do not say
 * which subclass wrote them.
 */
package com.norvavel.postern;

public abstract class Rule {
	public static final int RULE_TYPE_GEOIP			= 0;
    public static final int RULE_TYPE_IPCIDR        = 1;
    public static final int RULE_TYPE_DOMAIN_KEYWORD= 2;
    public static final int RULE_TYPE_DOMAIN_SUFFIX = 3;
    public static final int RULE_TYPE_DOMAIN        = 4;
    public static final int RULE_TYPE_DEFAULT       = 5;
    /**
     * The codes run without gaps from 0 to 5, so MIN and MAX bound every valid code for range
     * checks.
     */
    public static final int RULE_TYPE_MIN           = RULE_TYPE_GEOIP;
    public static final int RULE_TYPE_MAX           = RULE_TYPE_DEFAULT;
    
    
    
	@Override
	public abstract String toString();
	
	/* Must return a byte array without length information. Caller will 
	 * handle the length  
	 */
	public abstract byte[] serialize();
	
	/**
	 * Reads only the length bytes starting at offset. Returns null for a code outside the six
	 * types, and also passes on the null a subclass returns for a malformed payload.
	 */
	public static Rule deserialize(int type, byte[] data, int offset, int length) {
        Rule     r = null;
		
		switch (type) 
		{
        case RULE_TYPE_IPCIDR:
            r = RuleIpcidr.deserialize(data, offset, length);
            break;
            
        case RULE_TYPE_GEOIP:
            r = RuleGeoip.deserialize(data, offset, length);
            break;
            
        case RULE_TYPE_DEFAULT:
            r = RuleDefault.deserialize(data, offset, length);
            break;
            
        case RULE_TYPE_DOMAIN:
            r = RuleDomain.deserialize(data, offset, length);
            break;
            
        case RULE_TYPE_DOMAIN_KEYWORD:
            r = RuleDomainKeyword.deserialize(data, offset, length);
            break;
            
        case RULE_TYPE_DOMAIN_SUFFIX:
            r = RuleDomainSuffix.deserialize(data, offset, length);
            break;    
		}
		
		return r;
	}
    
    
    /**
     * Uses the same dispatch as deserialize, but starts from text. Returns null for an unknown
     * code or when the subclass rejects the string, such as a domain of 256 or more characters.
     */
    public static Rule buildRuleFromString(int type, String s)
    {
        Rule    r = null;
        
        switch (type)
        {
        case RULE_TYPE_IPCIDR:
            r = RuleIpcidr.buildRuleFromString(s);
            break;
            
        case RULE_TYPE_GEOIP:
            r = RuleGeoip.buildRuleFromString(s);
            break;
            
        case RULE_TYPE_DEFAULT:
            r = RuleDefault.buildRuleFromString(s);
            break;
            
        case RULE_TYPE_DOMAIN:
            r = RuleDomain.buildRuleFromString(s);
            break;
            
        case RULE_TYPE_DOMAIN_KEYWORD:
            r = RuleDomainKeyword.buildRuleFromString(s);
            break;
            
        case RULE_TYPE_DOMAIN_SUFFIX:
            r = RuleDomainSuffix.buildRuleFromString(s);
            break;    
        }
        
        return r;
    }
}
