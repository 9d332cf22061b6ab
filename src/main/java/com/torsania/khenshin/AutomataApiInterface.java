/*
 * Retrofit service for the form-encoded POST calls that report an operation's events and handle
 * its payment. Each method returns a Call that does nothing until executed or enqueued. {id} in
 * the path is replaced by the id argument, and each @Field becomes a form field.
 */
package com.torsania.khenshin;

import com.torsania.khenshin.domain.ApiReponse;
import com.torsania.khenshin.domain.NotifyOperationResultResponse;
import com.torsania.khenshin.domain.Payment;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

@SuppressWarnings("unused")
public interface AutomataApiInterface {

    @FormUrlEncoded
    @POST("notifyAppEvent/{id}")
    Call<ApiReponse> notifyAppEvent(@Path("id") String id, @Field("data") String data);

    /**
     * The exception report is split into action, process and message fields.
     */
    @FormUrlEncoded
    @POST("notifyAppException/{id}")
    Call<ApiReponse> notifyAppException(@Path("id") String id,
                                        @Field("action") String action,
                                        @Field("process") String process,
                                        @Field("message") String message);

    @FormUrlEncoded
    @POST("notifyApplicationWentBackground/{id}")
    Call<ApiReponse> notifyApplicationWentBackground(@Path("id") String id, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyApplicationWentForeground/{id}")
    Call<ApiReponse> notifyApplicationWentForeground(@Path("id") String id, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyAutomatonError/{id}")
    Call<ApiReponse> notifyAutomatonError(@Path("id") String id, @Field("error") String error);

    @FormUrlEncoded
    @POST("notifyOperationCancel/{id}")
    Call<ApiReponse> notifyOperationCancel(@Path("id") String id, @Field("data") String data);

    /**
     * Unlike the other notify calls, its response is parsed as NotifyOperationResultResponse, and
     * it sends the certificate fingerprint and hash alongside data.
     */
    @FormUrlEncoded
    @POST("notifyOperationComplete/{id}")
    Call<NotifyOperationResultResponse> notifyOperationComplete(@Path("id") String id,
                                                                @Field("data") String data,
                                                                @Field("certificateFingerprint") String certificateFingerprint,
                                                                @Field("hash") String hash);

    @FormUrlEncoded
    @POST("notifyOperationDelayed/{id}")
    Call<ApiReponse> notifyOperationDelayed(@Path("id") String id, @Field("data") String data);

    /**
     * Sends the automaton and state as two separate fields rather than one data field.
     */
    @FormUrlEncoded
    @POST("notifyOperationEvent/{id}")
    Call<ApiReponse> notifyOperationEvent(@Path("id") String id,
                                          @Field("automaton") String automaton,
                                          @Field("state") String state);

    @FormUrlEncoded
    @POST("notifyOperationFailure/{id}")
    Call<ApiReponse> notifyOperationFailure(@Path("id") String id, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyPreAuthorization/{id}")
    Call<ApiReponse> notifyPreAuthorization(@Path("id") String id, @Field("data") String data);

    // ######## PAYMENT ########
    @FormUrlEncoded
    @POST("payment")
    Call<Payment> payment(@Field("paymentId") String paymentId);

    /**
     * The form field is named literally "bank.id"; both payment calls post to fixed paths without
     * an id and return a Payment.
     */
    @FormUrlEncoded
    @POST("updatePayment")
    Call<Payment> updatePayment(@Field("paymentId") String paymentId,
                                @Field("bank.id") String bankId,
                                @Field("email") String email);

}
