package de.garrinor.core.security.oauth;

import org.apache.commons.lang.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The JSON answer of the OAuth token endpoint: a token, or an error.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenResponse {

    private String access_token;
    private String token_type;
    private String refresh_token;
    private Long expires_in;
    private String scope;
    private String error;
    private String error_description;

    /**
     * A token was issued.
     */
    @JsonIgnore
    public boolean isValid() {
        return StringUtils.isNotEmpty(access_token) && StringUtils.isEmpty(error);
    }
}
