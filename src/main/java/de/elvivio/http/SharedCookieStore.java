package de.elvivio.http;

import android.content.Context;
import android.content.SharedPreferences;

import de.elvivio.json.JsonUtils;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mirrors the manager's in-memory store into SharedPreferences as one string set per host key, with
 * each entry a JsonUtils-serialized cookie. Only add, remove and removeAll write through. Reads
 * use the in-memory store.
 */
public class SharedCookieStore implements CookieStore {
    /**
     * Changing this name starts with no persisted cookies, because entries under the old name are
     * never read.
     */
    private static final transient String PREFS_NAME = SharedCookieStore.class.getName() + "V1.1";

    private CookieStore store;
    private SharedPreferences prefs;

    public SharedCookieStore(Context context, CookieManager manager){
        this.store = manager.getCookieStore();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        readAll();
    }

    private void readAll(){
        Map<String, ?> map = prefs.getAll();

        // A non-set preference value aborts the whole loop, so entries after it are not restored.
        try{
            for(Map.Entry<String, ?> entry : map.entrySet()){
                for(String cookieValue : (Set<String>)entry.getValue()){

                    HttpCookie c = JsonUtils.readFromContent(cookieValue, HttpCookie.class);

                    URI uri = getUriFromKey(entry.getKey());

                    // Keys that are not valid URIs and cookies that fail to parse are skipped one
                    // at a time.
                    if(uri != null && c != null){
                        store.add(uri, c);
                    }
                }
            }
        }catch(ClassCastException e){
            // unexpected preference content is skipped
        }
    }

    /**
     * Rewrites this URI's entry from the store's current list, and an empty list removes the key.
     * apply() commits asynchronously.
     */
    private void writeBack(URI uri){
        List<HttpCookie> cookies = store.get(uri);

        SharedPreferences.Editor edit = prefs.edit();

        if(cookies == null || cookies.size() == 0){
            edit.remove(getKeyFromUri(uri));
        }else{
            String[] cookiesStr = new String[cookies.size()];
            int i = 0;
            for(HttpCookie c : cookies){
                cookiesStr[i++] = JsonUtils.createFrom(c);
            }
            // Cookies that serialize to identical strings collapse into one set entry.
            edit.putStringSet(getKeyFromUri(uri),
                    new HashSet<>(Arrays.asList(cookiesStr))
            );
        }

        edit.apply();
    }

    /**
     * Must stay the inverse of getUriFromKey, or readAll cannot map stored keys back to URIs. The
     * store lists cookies by scheme and host, whatever the path, so all paths share one key.
     */
    @SuppressWarnings("WeakerAccess")
    protected String getKeyFromUri(URI uri){
        return uri.getScheme() + "://" + uri.getHost();
    }

    @SuppressWarnings("WeakerAccess")
    protected URI getUriFromKey(String key){
        try {
            return new URI(key);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    @Override public void add(URI uri, HttpCookie httpCookie) {
        store.add(uri, httpCookie);
        writeBack(uri);
    }

    @Override public List<HttpCookie> get(URI uri) { return store.get(uri); }

    @Override public List<HttpCookie> getCookies() { return store.getCookies(); }

    @Override public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override public boolean remove(URI uri, HttpCookie httpCookie) {
        if(store.remove(uri, httpCookie)){
            writeBack(uri);
            return true;
        }
        return false;
    }

    @Override public boolean removeAll() {
        // Persisted cookies are cleared only when the store reports that something changed.
        if(store.removeAll()) {
            prefs.edit().clear().apply();
            return true;
        }

        return false;
    }
}
