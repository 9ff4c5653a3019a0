package de.elvivio.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's answer: access token, its type, refresh token and validity in seconds.
 */
public class OAuthResponse {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private long validityDuration;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * @return how long the access token is valid, in seconds
     */
    public long getValidityDuration() {
        return validityDuration;
    }
}
