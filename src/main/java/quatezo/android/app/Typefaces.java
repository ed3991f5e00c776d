/*
 * Loads typefaces from the app assets by path and keeps them in a nine-entry LRU cache. Callers
 * synchronize on the cache, so each path loads once even under concurrency.
 */
package quatezo.android.app;

import android.graphics.Typeface;

import androidx.collection.LruCache;

public class Typefaces {
    /**
     * Once a tenth distinct path is loaded, the least recently used typeface is evicted and
     * recreated on its next request.
     */
    private static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(9);

    public static Typeface get(String assetPath) {
        //prevent the worker thread to enter into the Function multiple times 
        synchronized(sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(assetPath);
            if(typeface == null) {
            	typeface = Typeface.createFromAsset(MobileClientApp.getInstance().getAssets(), assetPath);
            	sTypefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
