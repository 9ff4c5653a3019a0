/*
 * Turns each raw response body into Gson JSON and passes it to the subclass's retrieveObject. The
 * typed value it returns goes to the APIResultHandler given at construction. On success, a parsing
 * exception becomes the reported error. On failure, the transport error is kept, and the body is
 * only used to try to recover a result.
 */
package de.elvivio.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class JsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {

    private final APIResultHandler<T> apiHandler;

    public JsonHttpResponseHandler(APIResultHandler<T> apiHandler){
        this.apiHandler = apiHandler;
    }

    @Override public void onSuccess(int statusCode, String content){
        onSuccess(statusCode, contentAsJsonElement(content));
    }

    @Override public void onFailure(int statusCode, Throwable error, String content){
        onFailure(statusCode, error, contentAsJsonElement(content));
    }

    /**
     * A body Gson cannot parse, such as a plain-text error page, is wrapped as {"content": body},
     * so retrieveObject still gets a JSON element.
     */
    private JsonElement contentAsJsonElement(String content){
        try{
            return new JsonParser().parse(content);
        }catch (Exception e){
            JsonObject message = new JsonObject();
            message.addProperty("content", content);
            return message;
        }
    }

    public void onSuccess(int statusCode, JsonElement content){
        T result = null;
        Exception error = null;
        if(content != null){
            try{
                result = retrieveObject(statusCode, content);
            }catch (Exception e){
                // An exception from retrieveObject is reported as the error, with a null result.
                error = e;
            }
        }
        apiHandler.done(statusCode, result, error);
    }

    public void onFailure(int statusCode, Throwable error, JsonElement content){
        T result = null;
        if(content != null){
            try{
                result = retrieveObject(statusCode, content);
            }catch (Exception e){
                // ignore
            }
        }
        // The original transport error is always the one reported; a failed parse here only leaves
        // the result null.
        apiHandler.done(statusCode, result, error);
    }

    public abstract T retrieveObject(int statusCode, JsonElement json) throws Exception;

}
