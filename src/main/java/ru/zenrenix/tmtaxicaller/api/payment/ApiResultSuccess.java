// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.api.payment;

public class ApiResultSuccess<T> extends ApiResult<T> {
    public ApiResultSuccess(T result) {
    }

    public T getResult() {
        return null;
    }
}
