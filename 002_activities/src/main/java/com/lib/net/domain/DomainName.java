package com.lib.net.domain;

import java.text.ParseException;

import com.google.common.net.InternetDomainName;

/**
 * A validated domain name.
 */
public final class DomainName {

    private final InternetDomainName name;

    private DomainName(InternetDomainName name) {
        this.name = name;
    }

    public static DomainName from(String domain) throws ParseException {
        try {
            return new DomainName(InternetDomainName.from(domain));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ParseException(domain + ": " + e.getMessage(), 0);
        }
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
