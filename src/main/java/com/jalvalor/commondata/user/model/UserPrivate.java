package com.jalvalor.commondata.user.model;

/**
 * The record that getUserPrivateById fills, from the same sources as User.
 */
public class UserPrivate extends User {
}
