/*
 * Wraps a Retrofit callback so every API response passes one check before subclass code sees it. A
 * response reaches onSuccessReponse only when the HTTP call succeeded and the body is an
 * ApiReponse reporting success. Otherwise the progress dialog is hidden and an error is toasted
 * through the engine.
 */
package com.torsania.khenshin.domain;

import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.LogWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallBack<T> implements Callback<T> {

    private String tag = ApiCallBack.class.getSimpleName();

    private KhenshinInterface engine;

    public ApiCallBack(KhenshinInterface engine) {
        this.engine = engine;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        LogWrapper.d(tag, call.request().toString() + " Response{code=" + response.code() + " , message=" + response.message() + "}");
        // An HTTP failure is rerouted through onFailure, so a 404 with message Not Found toasts
        // Error 404: Not Found and onFailureResponse is not called.
        if (!response.isSuccessful()) {
            onFailure(call, new Throwable("Error " + response.code() + ": " + response.message()));
        } else {

            T body = response.body();
            // A null body also fails this test and is reported as an invalid response.
            if (body instanceof ApiReponse) {
                ApiReponse baseResponse = (ApiReponse) body;
                if (baseResponse.getSuccess()) {
                    onSuccessReponse(call, response);
                    return;
                } else {
                    showErrorAsToast(baseResponse.getError());
                }
            } else {
                showErrorAsToast("Invalid response object");
            }
            onFailureResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        engine.hideProgressDialog();
        String message = t.getLocalizedMessage();
        showErrorAsToast(message);
    }

    /**
     * Empty hook, reached after the error toast; override it to react to a rejected body.
     */
    public void onFailureResponse(Call<T> call, Response<T> response) {
    }

    public abstract void onSuccessReponse(Call<T> call, Response<T> response);

    public void showErrorAsToast(String message) {

        engine.hideProgressDialog();
        if (message != null && !message.isEmpty()) {
            engine.toast(message);
        }
    }
}
