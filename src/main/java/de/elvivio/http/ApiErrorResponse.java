package de.elvivio.http;

/**
 * Base Interface for error response objects of REST JSON endpoints.
 * 
 * Concrete error objects provide a message (see
 * {@link #getErrorMessage()}) that is meant to be shown to end-users.
 */
public interface ApiErrorResponse {
    /**
     * The error message for the user.
     * @return an error message
     */
    public String getErrorMessage();
}
