package com.splunk.commons.ast.matchers;

import org.apache.commons.net.util.SubnetUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Matches IP addresses against a CIDR block such as 10.0.0.0/8. Network and broadcast addresses
 * count as in range.
 */
public class CidrMatcher implements IMatcher {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final String cidr;

    public CidrMatcher(@NotNull String cidr) {
        this.cidr = cidr;
    }

    public static boolean isCidr(String value) {
        try {
            new SubnetUtils(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A value that is not an IP address does not match.
     */
    public boolean match(String value) {
        try {
            SubnetUtils utils = new SubnetUtils(cidr);
            utils.setInclusiveHostCount(true);
            return utils.getInfo().isInRange(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
