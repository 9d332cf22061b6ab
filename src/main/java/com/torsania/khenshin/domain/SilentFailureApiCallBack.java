/*
 * An ApiCallBack for notifications the user need not see: a failed call or a rejected answer is
 * only logged, and no progress dialog is touched.
 */
package com.torsania.khenshin.domain;

import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.LogWrapper;

import retrofit2.Call;

public abstract class SilentFailureApiCallBack<T> extends ApiCallBack<T> {

    private static final String TAG = SilentFailureApiCallBack.class.getSimpleName();

    public SilentFailureApiCallBack(KhenshinInterface engine) {
        super(engine);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        LogWrapper.w(TAG, call.request() + " failed: " + t.getLocalizedMessage());
    }

    @Override
    public void showErrorAsToast(String message) {
        LogWrapper.w(TAG, "Rejected: " + message);
    }
}
