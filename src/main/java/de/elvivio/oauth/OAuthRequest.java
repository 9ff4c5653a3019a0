/*
 * Holds the fields of an OAuth token request as a plain bean with paired getters and setters. Gson
 * writes each field under its @SerializedName, so the JSON carries the snake_case OAuth names.
 * password and installationId have no annotation and keep their Java names. Unset fields stay
 * null, and Gson leaves nulls out by default, so one class can carry the password, refresh-token
 * or other grants with only the fields each one needs.
 */
package de.elvivio.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a token request, written as JSON with the OAuth field names (or as a form by
 * {@link OAuthAuthenticator}).
 */
public class OAuthRequest {

    /**
     * The grant type names which OAuth flow is asked for.
     */
    @SerializedName("grant_type")
    private String grantType;
    /**
     * Written as "username" in lower case, the name of the OAuth password-grant parameter, not the
     * field's camel case.
     */
    @SerializedName("username")
    private String userName;
    private String password;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("client_secret")
    private String clientSecret;
    @SerializedName("response_type")
    private String responseType;
    /**
     * Has no annotation, so it is written as "installationId" and not in snake_case like the
     * others.
     */
    private String installationId;

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }
}
