/*
 * Gson model of the user profile that UserAPI parses and saves.
 */
package com.drabetec.vcloud.Models;

public class MUser {
    public String userId;
    public String name;
    public String surname;
}
