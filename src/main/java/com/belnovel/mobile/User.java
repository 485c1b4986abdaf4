/*
 * Holds the four immutable credential fields that Session stores and builds record requests from.
 * Two instances are equal when all four fields match.
 */
package com.belnovel.mobile;

import java.util.Objects;

/**
 * The Belnovel credentials that records are submitted under.
 */
public class User {

    /**
     * Set once in the constructor, with no setters, so a changed credential needs a new User.
     */
    private final String organizationId;
    private final String userId;
    private final String accessToken;
    private final String name;

    /**
     * @param name optional display name, may be null
     */
    public User(String organizationId, String userId, String accessToken, String name) {
        this.organizationId = organizationId;
        this.userId = userId;
        this.accessToken = accessToken;
        this.name = name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        User other = (User) o;
        // Objects.equals treats two null fields as equal, so users read back with missing stored
        // fields still compare by value. hashCode hashes the same four fields to stay consistent
        // with this.
        return Objects.equals(organizationId, other.organizationId) && Objects.equals(userId, other.userId)
                && Objects.equals(accessToken, other.accessToken) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(organizationId, userId, accessToken, name);
    }
}
