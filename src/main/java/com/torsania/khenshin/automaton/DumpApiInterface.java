/*
 * A Retrofit interface that POSTs a request body to uploadError or uploadOk, relative to the
 * client's base URL, and expects no response body.
 */
package com.torsania.khenshin.automaton;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DumpApiInterface {
    @POST("uploadError")
    Call<Void> uploadErrorXmlDump(@Body
                                  RequestBody finalDest);

    @POST("uploadOk")
    Call<Void> uploadOkXmlDump(@Body
                               RequestBody finalDest);
}
