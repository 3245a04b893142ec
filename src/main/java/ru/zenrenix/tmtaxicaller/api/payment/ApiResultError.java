package ru.zenrenix.tmtaxicaller.api.payment;

/**
 * An error answer of the gateway; the detail is the text shown to the user.
 */
public class ApiResultError<T> extends ApiResult<T> {
    private final String mDetail;

    /**
     * Built from the gateway's answer; transport failures go to onError instead.
     */
    public ApiResultError(String detail) {
        mDetail = detail;
    }

    public String getDetailString() {
        return mDetail;
    }
}
