package com.pelrinex.print.download;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit API interface for downloading a file from a URL via a stream
 */
public interface StreamingDownloadApi {
    /**
     * With Streaming the body is not buffered in memory, so the caller must read it and close it.
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
