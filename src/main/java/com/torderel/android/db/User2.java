/*
 * Implements BaseUser's storage as plain fields and serves as the entity that UserDao persists.
 * The overriding setters are public, which widens BaseUser's protected abstract ones. getOwnerId
 * and getPosition are extra accessors outside BaseUser, and fullName can be written but has no
 * getter here.
 */
package com.torderel.android.db;

public class User2 extends BaseUser {

    /**
     * Holds the id of the signed-in user who owns this row, as written by fillFrom.
     */
    private String ownerId;
    private String uid;
    private Integer isTeam;
    /**
     * Holds a thumbnail URL under BaseUser's mapping, not a department name.
     */
    private String department;
    private String alias;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * Written only when fillFrom sees a non-empty last name.
     */
    private String fullName;
    /**
     * Holds 2 for active and 1 for inactive, the values fillFrom writes and isActive reads.
     */
    private Integer status;
    /**
     * Holds the list position passed to fillFrom.
     */
    private Integer position;

    /**
     * Leaves every field null until set.
     */
    public User2() {
    }

    /**
     * Stores each argument exactly as given, with no defaults or checks.
     */
    public User2(String ownerId, String uid, Integer isTeam, String department,
            String alias, String email, String firstName, String lastName,
            String fullName, Integer status, Integer position) {
        this.ownerId = ownerId;
        this.uid = uid;
        this.isTeam = isTeam;
        this.department = department;
        this.alias = alias;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.fullName = fullName;
        this.status = status;
        this.position = position;
    }

    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public Integer getIsTeam() {
        return isTeam;
    }

    @Override
    public void setIsTeam(Integer isTeam) {
        this.isTeam = isTeam;
    }

    @Override
    public String getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(String department) {
        this.department = department;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public Integer getStatus() {
        return status;
    }

    @Override
    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getPosition() {
        return this.position;
    }

    @Override
    public void setPosition(Integer position) {
        this.position = position;
    }
}
