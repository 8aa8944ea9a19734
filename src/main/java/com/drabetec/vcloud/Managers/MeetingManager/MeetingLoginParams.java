package com.drabetec.vcloud.Managers.MeetingManager;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped holder for the data used to start or join a meeting. parse() can also fill it from
 * an '&'-separated string.
 */
public class MeetingLoginParams {

    public String jwtToken;
    @SerializedName("userName")
    public String userName;
    /**
     * Maps the JSON key "userSuname" exactly as spelled. Changing the annotation changes which key
     * is read.
     */
    @SerializedName("userSuname")
    public String userSurname;
    @SerializedName("meetingId")
    public String meetingId;
    @SerializedName("password")
    public String password;
    @SerializedName("token")
    public String token;
    @SerializedName("topic")
    public String topic;
    @SerializedName("owner")
    public boolean isOwner;

    public String getJWTToken() {
        return jwtToken;
    }

    public void setJWTToken(String JWTToken) {
        this.jwtToken = JWTToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserSurname() {
        return userSurname;
    }

    public void setUserSurname(String userSurname) {
        this.userSurname = userSurname;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns null for null or empty input, or for too few fields. parse() never sets isOwner, so
     * the result is always a non-owner.
     */
    public static MeetingLoginParams parse(String params) {

        if (params == null || params.isEmpty()) {
            return null;
        }

        // Trailing empty fields are kept, so an empty surname does not change the layout.
        String[] loginParams = params.split("&", -1);

        MeetingLoginParams lParams = new MeetingLoginParams();

        // With six fields the layout is meetingId&password&token&_&userName&userSurname; for
        // example "m&p&t&x&n&s" gives token "t" and userName "n". Seven or more fields have the JWT
        // at index 2, the token at 3, and index 4 skipped. Fewer fields give null.
        if (loginParams.length == 6) {
            lParams.setMeetingId(loginParams[0]);
            lParams.setPassword(loginParams[1]);
            lParams.setToken(loginParams[2]);
            lParams.setUserName(loginParams[4]);
            lParams.setUserSurname(loginParams[5]);
        } else if (loginParams.length >= 7) {
            lParams.setMeetingId(loginParams[0]);
            lParams.setPassword(loginParams[1]);
            lParams.setJWTToken(loginParams[2]);
            lParams.setToken(loginParams[3]);
            lParams.setUserName(loginParams[5]);
            lParams.setUserSurname(loginParams[6]);
        } else {
            return null;
        }

        return lParams;
    }

}
