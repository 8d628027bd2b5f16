package com.app.rusmammals.services;

import com.app.rusmammals.dtos.EntryDTO;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The app's server. postEntry answers a JSON object with the id of the stored entry.
 */
public interface InternetClient {
    @Multipart
    @POST("api/photos")
    Call<Object> postPhoto(@Header("Authorization") String token, @Part MultipartBody.Part uuid,
                           @Part MultipartBody.Part photo);

    @POST("api/entries")
    Call<Object> postEntry(@Header("Authorization") String token, @Body EntryDTO entry);
}
