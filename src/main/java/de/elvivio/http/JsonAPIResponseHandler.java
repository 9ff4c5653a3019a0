package de.elvivio.http;

import com.google.gson.JsonElement;

import de.elvivio.json.JsonUtils;

/**
 * Reads the object under the root key of a JSON response (the whole response for a null key)
 * into the given class.
 */
public class JsonAPIResponseHandler<T> extends JsonHttpResponseHandler<T> {

    private final String rootKey;
    private final Class<T> clazz;

    public JsonAPIResponseHandler(String rootKey, Class<T> clazz, APIResultHandler<T> apiHandler) {
        super(apiHandler);
        this.rootKey = rootKey;
        this.clazz = clazz;
    }

    @Override
    public T retrieveObject(int statusCode, JsonElement json) throws Exception {
        JsonElement element = rootKey == null ? json : json.getAsJsonObject().get(rootKey);
        return JsonUtils.readFromElement(element, clazz);
    }
}
