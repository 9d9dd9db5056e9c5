/*
 * Builds keys from a path through three factories and uses the path's String hash for both equals
 * and hashCode, so the two agree in hash-based maps. getPath and toString return the stored path.
 */
package com.dorsaren.core.playlist;

import android.net.Uri;

import java.net.URL;

/**
 * Key of a resource, compared by the hash of its path. */
public class ResourceKey {

    private String path;
    private int hash;

    private ResourceKey(String path, int hash) {
        this.path = path;
        this.hash = hash;
    }

    public static ResourceKey fromUri(Uri uri) {
        // Uri.getPath returns the decoded path without scheme, host or query, so this key matches
        // one built by fromUrl for the same address.
        return fromPath(uri.getPath());
    }

    public static ResourceKey fromPath(String path) {
        // A null path throws NullPointerException from hashCode.
        return new ResourceKey(path, path.hashCode());
    }

    public static ResourceKey fromUrl(URL url) {
        // URL.getPath keeps percent-escapes, so they are decoded first; for example, '/a%20b'
        // becomes '/a b'.
        return fromPath(Uri.decode(url.getPath()));
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ResourceKey) && (this.hash == ((ResourceKey)obj).hash ) ;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return path;
    }
}
