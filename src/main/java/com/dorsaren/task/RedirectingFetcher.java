/*
 * Fetches a playlist URI with the request's params and hands the body to a PlaylistSource for
 * parsing, returning the parsed stream. When the response has a Location header, that target is
 * reported to the RedirectListener. It is then used as the base URI for parsing in place of the
 * response's own URI.
 */
package com.dorsaren.task;

import android.net.Uri;

import com.dorsaren.a.segment.UriRequest;
import com.dorsaren.core.http.FetchResponse;
import com.dorsaren.core.http.HttpDataFetcher;
import com.dorsaren.core.playlist.PlaylistSource;
import com.dorsaren.task.callback.RedirectListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class RedirectingFetcher implements Callable {

    private HttpDataFetcher httpClient;
    private UriRequest request;
    private RedirectListener redirectListener;
    private PlaylistSource streamSource;

    public RedirectingFetcher(UriRequest request, PlaylistSource streamSource, RedirectListener redirectListener) {
        this.request = request;
        this.streamSource = streamSource;
        this.redirectListener = redirectListener;
        this.httpClient = new HttpDataFetcher();
    }

    /**
     * Looks only for a "Location" key in the header map, whatever the status code.
     */
    private boolean hasRedirect(FetchResponse response) {
        return response.headers.containsKey("Location");
    }

    public InputStream open() throws IOException {
        FetchResponse fetchResponse = httpClient.fetch(request.getUri(), request.getParams());
        Uri responseUri = fetchResponse.uri;
        if (hasRedirect(fetchResponse)) {
            responseUri = Uri.parse(fetchResponse.headers.get("Location"));
            redirectListener.onRedirect(responseUri);
        }
        return streamSource.parsePlaylist(fetchResponse.stream, responseUri);
    }

    /**
     * Implements Callable so the fetch can run on an executor; the result is the InputStream
     * returned by open.
     */
    @Override
    public Object call() throws IOException {
        return open();
    }
}
