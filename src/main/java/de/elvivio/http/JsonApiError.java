package de.elvivio.http;

import android.text.TextUtils;

import de.elvivio.json.JsonUtils;

/**
 * Helper class to generate a user readable error message from JSON object
 * @param <T> interface to abstract different error architectures to {@link ApiErrorResponse}
 */
public class JsonApiError<T extends ApiErrorResponse> {

    /**
     * Only one response is kept. For an array, that is its first element.
     */
    private final T errorResponse;

    private JsonApiError(T errorResponse) {
        this.errorResponse = errorResponse;
    }

    private JsonApiError(T[] errorResponses) {
        // createFromArray only calls this with a non-empty array.
        this.errorResponse = errorResponses[0];
    }

    /**
     * Builds a user readable error message from JSON string inside a {@link java.lang.Throwable}
     * @param throwable  {@link java.lang.Throwable} that holds error message as {@link java.lang.String}
     * @param tClass  class of  object to generate
     * @return user friendly JSON error message
     */
    public static <T extends ApiErrorResponse> String getMessage(final Throwable throwable, final Class<T> tClass) {
        // Returns null both when nothing could be parsed and when the message is empty, so callers
        // need only one check.
        final JsonApiError<T> jsonApiError = createFrom(throwable, tClass);
        if (jsonApiError == null || TextUtils.isEmpty(jsonApiError.getMessage())) {
            return null;
        }

        return jsonApiError.getMessage();
    }

    /**
     * Builds a user readable error message from JSON string inside a {@link java.lang.Throwable}
     * Using this method if object is somehow wrapped in an array
     * @param throwable  {@link java.lang.Throwable} that holds error message as {@link java.lang.String}
     * @param tClass  class of  object to generate
     * @return user friendly JSON error message
     */
    public static <T extends ApiErrorResponse> String getMessageFromArray(final Throwable throwable, final Class<T[]> tClass) {
        final JsonApiError<T> jsonApiError = createFromArray(throwable, tClass);
        if (jsonApiError == null || TextUtils.isEmpty(jsonApiError.getMessage())) {
            return null;
        }

        return jsonApiError.getMessage();
    }

    private String getMessage() {
        return this.errorResponse.getErrorMessage();
    }

    /**
     * Expects the throwable's message to be a JSON body, as with the Error HttpClient builds from
     * an error stream. Any exception while parsing or mapping yields null instead of propagating.
     */
    private static <T extends ApiErrorResponse> JsonApiError createFrom(final Throwable error, final Class<T> tClass) {
        if (error == null) {
            return null;
        }

        try {
            final T response = JsonUtils.readFromElement(JsonUtils.getParser().parse(error.getMessage()), tClass);
            if (response != null) {
                return new JsonApiError<>(response);
            }

        } catch (Exception ex) {
            return null;
        }

        return null;
    }

    /**
     * Same as createFrom, but for a top-level JSON array. An empty array yields null.
     */
    private static <T extends ApiErrorResponse> JsonApiError createFromArray(final Throwable error, final Class<T[]> tClass) {
        if (error == null) {
            return null;
        }

        try {
            final T[] responses = JsonUtils.readFromElement(JsonUtils.getParser().parse(error.getMessage()), tClass);
            if (responses != null && responses.length > 0) {
                return new JsonApiError<>(responses);
            }

        } catch (Exception ex) {
            return null;
        }

        return null;
    }

}
