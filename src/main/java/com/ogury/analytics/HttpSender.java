/*
 * Runs one HTTP request per AsyncTask on a supplied TaskExecutor and reports the outcome through a
 * two-method callback. send is the entry point: it builds a task with default timeouts and starts
 * it, or reports an error directly if that is not possible. In the background the task opens the
 * connection, copies the request params into headers, and writes the optional body,
 * gzip-compressed when the params ask for it. It then reads the whole response, unzipping it when
 * the server declares gzip. The task's fields carry the response, error and status code from
 * doInBackground to onPostExecute, which updates the executor before calling back.
 */
package com.ogury.analytics;

import android.os.AsyncTask;

import com.safedk.android.internal.partials.AdinCubeNetworkBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpSender {

    public static final String contentEncodingHeader = HttpConstants.CONTENT_ENCODING;
    public static final String gzipValue = HttpConstants.GZIP;

    public interface RequestCallback {
        void onSuccess(HttpRequest request, HttpResponse response);

        void onError(HttpRequest request, Exception error, int code);
    }

    /**
     * Holds the state of one request. AsyncTask runs doInBackground before onPostExecute, so the
     * fields written in the first are complete when the second reads them. Because an AsyncTask
     * can be executed only once, each instance serves a single request.
     */
    public static class HttpRequestTask extends AsyncTask<Void, Void, Boolean> {

        public HttpRequest request;
        public RequestCallback callback;
        public HttpResponse response;
        public HttpURLConnection connection;
        public Exception error;
        public int statusCode;
        public HttpConfig settings;
        public TaskExecutor executor;
        public boolean releaseExecutor;

        public static final String acceptEncodingHeader = RequestHeaders.ACCEPT_ENCODING;
        public static final String acceptEncodingValue = RequestHeaders.GZIP;

        public HttpRequestTask(HttpConfig settings, HttpRequest request, RequestCallback callback) {
            // A null settings or request reports an error with code 1 at once, but construction
            // still completes.
            if (settings == null || request == null) {
                dispatchError(callback, request, new HttpError(), 1);
            }
            this.settings = settings;
            this.request = request;
            this.callback = callback;
            statusCode = 0;
        }

        /**
         * A shut-down executor and any exception from executeOnExecutor, such as AsyncTask's
         * IllegalStateException on a second start, both leave this method as
         * QueueRejectedException. The exception thrown for shutdown is itself caught below and
         * wrapped once more.
         */
        public AsyncTask<Void, Void, Boolean> startOn(TaskExecutor executor, boolean release, Void... params) throws QueueRejectedException {
            try {
                this.executor = executor;
                this.releaseExecutor = release;

                if (executor.delegate.isShutdown()) {
                    throw new QueueRejectedException();
                }

                return executeOnExecutor(this.executor, params);
            } catch (Exception e) {
                throw new QueueRejectedException(e);
            }
        }

        /**
         * Runs only after openConnection, which sets doOutput when a body exists. Writing is
         * skipped entirely when the body is null.
         */
        public final void writeBody() throws HttpError, IOException {
            if (request.body != null) {

                RequestParams params = request.params;
                if (params == null || connection == null) {
                    throw new HttpError();
                }

                OutputStream stream;
                // The body is compressed only when the params hold a content-encoding entry equal
                // to gzipValue exactly. Any other value, or no entry, sends the body as is.
                if (params.getValues().containsKey(contentEncodingHeader)
                        && request.params.values.get(contentEncodingHeader).equals(gzipValue)) {
                    stream = new GZIPOutputStream(AdinCubeNetworkBridge.urlConnectionGetOutputStream(connection));
                } else {
                    stream = AdinCubeNetworkBridge.urlConnectionGetOutputStream(connection);
                }

                IoUtils.copy(request.body, stream, true, true);
            }
        }

        /**
         * Every param entry becomes a request header. This has to happen after openConnection and
         * before writeBody, because HttpURLConnection rejects header changes once it has
         * connected.
         */
        public final void applyHeaders() throws HttpError {
            if (request == null || request.params == null || connection == null) {
                throw new HttpError();
            }

            for (Map.Entry<String, String> entry : request.params.getValues().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }


        public final HttpURLConnection openConnection() throws HttpError, IOException {
            if (request == null || request.url == null || request.method == null) {
                throw new HttpError();
            }

            this.connection = (HttpURLConnection) new URL(request.url).openConnection();
            // Advertising gzip here lets the server compress its reply, which doInBackground
            // unzips when the reply declares it.
            this.connection.setRequestProperty(acceptEncodingHeader, acceptEncodingValue);
            this.connection.setReadTimeout(settings.readTimeout);
            this.connection.setConnectTimeout(settings.connectTimeout);
            this.connection.setRequestMethod(request.method);
            if (request.body != null) this.connection.setDoOutput(true);
            return connection;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                connection = openConnection();

                applyHeaders();

                writeBody();

                int code = AdinCubeNetworkBridge.httpUrlConnectionGetResponseCode(connection);
                // A code of -1 is treated as having no response. The error is set with status 0
                // and the body is not read.
                if (code != -1) {
                    InputStream stream;
                    String encoding = connection.getHeaderField(contentEncodingHeader);
                    // The header is lower-cased before the comparison, so the response check
                    // ignores case, unlike the request-side check in writeBody.
                    if (encoding != null &&
                            encoding.toLowerCase().equals(gzipValue)) {
                        stream = new GZIPInputStream(AdinCubeNetworkBridge.urlConnectionGetInputStream(connection));
                    } else {
                        stream = AdinCubeNetworkBridge.urlConnectionGetInputStream(connection);
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        IoUtils.copy(stream, output, false, false);
                    } finally {
                        output.close();
                        stream.close();
                    }
                    // The whole response body is held in memory before being handed on.
                    response = new HttpResponse(code, output.toByteArray());
                    return true;
                } else {
                    error = new HttpError();
                    statusCode = 0;
                    return false;
                }
            } catch (Exception e) {
                // Any failure, for example a 404 whose input stream throws, leads here and the
                // code is read again. If a code exists, the task still counts as a success with a
                // response that holds only that code, so onSuccess must check the status.
                try {
                    if (connection != null) {
                        int code = AdinCubeNetworkBridge.httpUrlConnectionGetResponseCode(connection);
                        if (code != -1) {
                            response = new HttpResponse(code);
                            return true;
                        }
                    }
                } catch (IOException ex) {
                    // Ignore
                }
                error = e;
                // Every error path in the task sets statusCode to 0, so onError from a task always
                // receives 0.
                statusCode = 0;
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The executor is updated, and released if asked, before the callback runs, so this
            // happens even if the callback throws.
            executor.onTaskFinished();

            if (releaseExecutor) IoUtils.releaseExecutor(executor);

            if (result) {
                if (callback != null)
                    callback.onSuccess(
                            request,
                            response
                    );
            } else {
                if (callback != null)
                    callback.onError(
                            request,
                            error,
                            statusCode
                    );
            }
        }
    }

    /**
     * With a null callback the error is dropped without any other report.
     */
    public static void dispatchError(RequestCallback callback, HttpRequest request, Exception error, int code) {
        if (callback != null) callback.onError(request, error, code);
    }

    /**
     * A fresh HttpConfig is made for every call, so timeouts come from its defaults. With a null
     * executor or request the error is reported once with code 1; a rejected queue reports code 0.
     */
    public static void send(TaskExecutor executor, boolean releaseExecutor, HttpRequest request, RequestCallback callback) {
        Exception error;
        int code = 0;
        HttpConfig settings = new HttpConfig();

        if (executor != null && request != null) {
            try {
                // Success returns here, and the callback then comes from onPostExecute.
                new HttpRequestTask(settings, request, callback).startOn(executor, releaseExecutor);
                return;
            } catch (QueueRejectedException rejectedException) {
                // After a rejection onPostExecute never runs, so the executor is released here
                // instead. The code stays 0 for this case.
                if (releaseExecutor) IoUtils.releaseExecutor(executor);
                error = new HttpError(rejectedException);
            }
        } else {
            if (releaseExecutor) IoUtils.releaseExecutor(executor);
            error = new HttpError();
            code = 1;
        }

        dispatchError(callback, request, error, code);
    }
}
