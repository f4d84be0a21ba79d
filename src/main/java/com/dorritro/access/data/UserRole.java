/*
 * One role assignment of a user, holding the role kind and the id of the property it is scoped to.
 */
package com.dorritro.access.data;

public final class UserRole {
    /**
     * GraphQLDataUtils converts roles with valueOf on the GraphQL raw value, so constant names
     * must match those values exactly.
     */
    public enum Role {
        ADMIN,
        CONTACT_CENTER_AGENT,
        CONTACT_CENTER_SUPERVISOR,
        PROPERTY_MANAGER,
        MAINTENANCE,
        INTEGRATOR
    }

    public String userId;
    public String userRoleId;
    public Role role;
    public String propertyId;

    public UserRole(String userId, String userRoleId, Role role, String propertyId) {
        this.userId = userId;
        this.userRoleId = userRoleId;
        this.role = role;
        this.propertyId = propertyId;
    }
}
