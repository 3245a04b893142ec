// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.api.payment;

public abstract class ApiResult<T> {
}
