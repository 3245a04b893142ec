/*
 * A successful gateway answer carrying the object its parser produced, possibly null.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

public class ApiResultSuccess<T> extends ApiResult<T> {
    private final T mResult;

    public ApiResultSuccess(T result) {
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }
}
