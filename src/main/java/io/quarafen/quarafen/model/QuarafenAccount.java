/*
 * Holds a user id with verified and app-user flags. All three are set once in the constructor and
 * there are no setters, so an instance never changes after creation.
 */
package io.quarafen.quarafen.model;

public class QuarafenAccount {

    private String userId;
    private boolean verified;
    private boolean appUser;

    public QuarafenAccount(String userId, boolean verified, boolean appUser) {
        this.userId = userId;
        this.verified = verified;
        this.appUser = appUser;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isAppUser() {
        return appUser;
    }
}
