package ru.zenrenix.tmtaxicaller.api.payment;

/**
 * One answer of the payment gateway: either an ApiResultSuccess with the parsed object or an
 * ApiResultError with the gateway's error text.
 */
public abstract class ApiResult<T> {
}
