/*
 * Serializable Lombok data bean holding a user's id, user name, name, token, refresh token and
 * versionClasses, which starts at -1.
 */
package com.calvelia.activities.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
public class User implements Serializable {
    /**
     * Sets only the user name; the rest keep their defaults.
     */
    public User(String userName) {
        this.user = userName;
    }

    private Long id;

    private String user;

    private String name;

    private String token;

    private String refreshToken;

    private Long versionClasses = -1L;
}
