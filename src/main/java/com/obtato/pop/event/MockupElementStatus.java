/*
 * Pairs a mockup client id with a link flag; both fields are public and can be changed after
 * construction.
 */
package com.obtato.pop.event;

public class MockupElementStatus {
    public boolean hasLink = false;
    public String mockupClientId;

    public MockupElementStatus(String mockupClientId, boolean hasLink) {
        this.mockupClientId = mockupClientId;
        this.hasLink = hasLink;
    }

}
