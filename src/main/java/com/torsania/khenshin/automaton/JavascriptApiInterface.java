/*
 * Retrofit endpoint that fetches a script library's source by id as a string, optionally minified
 * and for a given ECMAScript version.
 */
package com.torsania.khenshin.automaton;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface JavascriptApiInterface {
    @GET("version/{id}")
    Call<String> download(@Path("id") String libraryId, @Query("min") boolean min,
            @Query("es") String ecmaScriptVersion);

}
