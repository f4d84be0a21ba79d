/*
 * Plain holder for a user's id, contact details and roles.
 */
package com.dorritro.access.data;

import java.util.List;

public class User {
    public String userId;
    public String email;
    public String firstName;
    public String lastName;
    public String phoneNumber;

    public List<UserRole> roles;
}
