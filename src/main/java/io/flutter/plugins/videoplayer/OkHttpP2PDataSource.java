/*
 * Serves media bytes to Media3 by one of two paths, chosen on each open() call. URLs that carry
 * the "yolep2p" marker are fetched with the OkHttp client. They are rewritten to a localhost URL,
 * and the original host is sent as the Host header. Any other URL, or a P2P attempt that fails
 * with an IOException, goes to the wrapped DefaultHttpDataSource. The opened flag and the recorded
 * uri are shared state: they route later read() and close() calls down the same path. Calls follow
 * the usual DataSource order: open, read until end of input, then close.
 */
package io.flutter.plugins.videoplayer;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;

import com.google.common.net.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@UnstableApi
public final class OkHttpP2PDataSource extends BaseDataSource {
    public final OkHttpClient client;
    public final UnixSocketFactory socketFactory;
    /**
     * Shared header map. Each P2P open writes its Host entry into this same object, so the entry
     * stays in place for later opens.
     */
    public final HashMap httpHeaders;
    public final DefaultHttpDataSource fallbackDataSource;

    @Nullable
    public Uri uri;

    /**
     * Bytes left in the current P2P response, or C.LENGTH_UNSET when neither the DataSpec nor the
     * response gives a length; read() reports end of input once this reaches zero.
     */
    public long bytesRemaining;

    @Nullable
    public InputStream responseStream;

    @Nullable
    public Response response;

    /**
     * True from a successful P2P open until its close. Together with the uri, read() and close()
     * use it to choose the P2P path over the fallback.
     */
    public boolean opened;

    public OkHttpP2PDataSource(OkHttpClient client, UnixSocketFactory socketFactory, DefaultHttpDataSource fallbackDataSource, HashMap httpHeaders) {
        // Marks this as a network source for the transfer listener callbacks.
        super(true);
        this.client = client;
        this.socketFactory = socketFactory;
        this.fallbackDataSource = fallbackDataSource;
        this.httpHeaders = httpHeaders;
    }

    /**
     * Takes the path the last open() took: P2P only while a P2P connection is open. Clearing the
     * opened flag sends a repeated close to the fallback, so transferEnded fires once per started
     * transfer.
     */
    @Override
    public void close() throws HttpDataSourceException {
        // Handle P2P close
        if (opened && uri != null && uri.toString().contains("yolep2p")) {
            opened = false;
            transferEnded();
            closeQuietly();
            return;
        }

        // Delegate to fallback for non-P2P
        fallbackDataSource.close();
    }

    /**
     * Releases the stream before the response and swallows errors from either. It then nulls both,
     * so a second call does nothing. It leaves the opened flag and the transfer events untouched.
     */
    public void closeQuietly() {
        try {
            if (responseStream != null) {
                responseStream.close();
            }
        } catch (Exception ignore) {
        }

        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception ignore) {
        }

        responseStream = null;
        response = null;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // Recorded for getUri(). read() and close() follow the branch this open takes through the
        // opened flag, which only a P2P open sets.
        uri = dataSpec.uri;
        final String uriStr = dataSpec.uri.toString();

        // Check if this URL should use custom socket factory
        if (uriStr.contains("yolep2p")) {
            // HttpDataSourceException is an IOException, so a non-success reply or a missing body
            // in openP2PConnection also lands in the catch below and falls through to the
            // fallback.
            try {
                // Handle P2P connection
                return openP2PConnection(dataSpec);
            } catch (IOException e) {
                // If P2P fails, try direct connection
                closeQuietly();
            }
        }

        // Use fallback TCP connection
        try {
            return fallbackDataSource.open(dataSpec);
        } catch (IOException e) {
            // Every fallback failure, including the fallback's own HttpDataSourceException, is
            // rewrapped with code -2 and TYPE_OPEN.
            throw new HttpDataSourceException(
                    "Fallback open failed: " + e.getMessage(),
                    e,
                    dataSpec,
                    -2,
                    HttpDataSourceException.TYPE_OPEN
            );
        }
    }

    public long openP2PConnection(DataSpec dataSpec) throws IOException {
        // Listeners hear about the transfer before the request goes out; transferStarted follows
        // only once a body stream is in hand.
        transferInitializing(dataSpec);

        String relativeUrl = dataSpec.uri.toString();
        final String uriStr = dataSpec.uri.toString();
        if (uriStr.contains("yolep2p")) {
            // Transform to relative URL
            try {
                java.net.URI fullUri = new java.net.URI(uriStr);
                relativeUrl = "http://localhost" + (fullUri.getPath() != null ? fullUri.getPath() : "")
                        + (fullUri.getQuery() != null ? "?" + fullUri.getQuery() : "");
            } catch (Exception e) {
                // If conversion fails, keep original
                relativeUrl = uriStr;
            }
        }
        // Stays empty if the URL cannot be parsed.
        String host = "";
        try {
            if (uriStr.contains("yolep2p")) {
                java.net.URI fullUri = new java.net.URI(uriStr);
                host = fullUri.getHost();
            }
        } catch (Exception ignore) {
        }

        httpHeaders.put("Host",host);

        Request.Builder requestBuilder = new Request.Builder().url(relativeUrl);
        // Build OkHttp request
        requestBuilder.headers(Headers.of(httpHeaders));

        // Set cache control
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

        // Add byte range if specified
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            // "bytes=<first>-<last>", open-ended when the length is unknown
            String rangeHeader = "bytes=" + dataSpec.position + "-";
            // Position 100 with length 50 gives bytes=100-149. Position 100 with an unset length
            // gives the open-ended bytes=100-.
            if (dataSpec.length != C.LENGTH_UNSET) {
                rangeHeader += (dataSpec.position + dataSpec.length - 1);
            }
            // header() replaces any Range entry copied in from httpHeaders.
            requestBuilder.header(HttpHeaders.RANGE, rangeHeader);
        }

        // Execute request
        Request request = requestBuilder.build();

        Call call = client.newCall(request);

        // Execute the call
        response = call.execute();

        // The message is read before closeQuietly releases the response. The thrown exception is
        // an IOException, so open() moves on to the fallback.
        if (!response.isSuccessful()) {
            String message = response.message();
            closeQuietly();
            throw new HttpDataSourceException(
                    "HTTP error code: -2, message: " + message,
                    new IOException("HTTP error code: -2, message: " + message),
                    dataSpec,
                    -2,
                    HttpDataSourceException.TYPE_OPEN
            );
        }

        // Get response body and input stream
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Response body is null");
        }

        responseStream = body.byteStream();
        // Set before transferStarted, so from here on read() and close() route to this response.
        opened = true;
        transferStarted(dataSpec);

        // Calculate content length
        long contentLength = dataSpec.length;
        // OkHttp reports -1 for an unknown body length, which equals C.LENGTH_UNSET, so read()
        // then runs until the stream itself ends.
        if (contentLength == C.LENGTH_UNSET) {
            contentLength = body.contentLength();
        }
        bytesRemaining = contentLength;

        return contentLength;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Handle P2P read
        if (opened && uri != null && uri.toString().contains("yolep2p")) {
            // A known length counted down to zero ends the read without touching the stream.
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }

            int bytesToRead = length;
            if (bytesRemaining != C.LENGTH_UNSET) {
                // Clamps the request to what remains: with 10 bytes left, a 4096-byte request
                // reads at most 10. The cast cannot overflow because the minimum is at most
                // length.
                bytesToRead = (int) Math.min(bytesRemaining, length);
            }

            int bytesRead = responseStream.read(buffer, offset, bytesToRead);

            if (bytesRead == -1) {
                // A stream that ends while bytes are still owed is an error. With an unknown
                // length, end of stream is the normal finish.
                if (bytesRemaining != C.LENGTH_UNSET) {
                    // We should stop reading here
                    throw new HttpDataSourceException(
                            "Unexpected end of stream",
                            new IOException("Unexpected end of stream"),
                            new DataSpec(uri),
                            -2,
                            HttpDataSourceException.TYPE_READ
                    );
                }
                return C.RESULT_END_OF_INPUT;
            }

            if (bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= bytesRead;
            }

            // Reported for each read that does not hit end of stream, so listeners can track
            // progress.
            bytesTransferred(bytesRead);
            return bytesRead;
        }

        // Delegate to fallback for non-P2P
        return fallbackDataSource.read(buffer, offset, length);
    }
}
