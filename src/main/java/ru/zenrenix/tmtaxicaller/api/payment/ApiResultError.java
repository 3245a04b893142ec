// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.api.payment;

public class ApiResultError<T> extends ApiResult<T> {
    public String getDetailString() {
        return null;
    }
}
