/*
 * Holds one payment record parsed from a payment gateway response, and reports which state the
 * payment is in. parseFromJson reads the id from the data object and every other field from
 * data.attributes, turning JSON null into Java null. All fields are kept as strings, including the
 * amount and the commission. The four status checks compare the stored status with fixed strings,
 * and they are meant to be called after parsing has set the status.
 */
package ru.zenrenix.tmtaxicaller.domain.payment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PaymentResult {
    /**
     * The status checks use case-sensitive equals, so "Success" matches none of these constants.
     */
    private static final String PENDING_STATUS = "pending";
    private static final String SUCCESS_STATUS = "success";
    private static final String FAILED_STATUS = "failed";
    private static final String WAITING_CONFIRM_STATUS = "waiting_confirm";

    private String id;
    private String cardId;
    private String amount;
    /**
     * Filled from the attributes key spelled "comission", not "commission".
     */
    private String commission;
    private String currency;
    private String description;
    private String orderId;
    private String status;
    private String failedReason;
    private String created;
    private String finished;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String value) {
        this.cardId = value;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String value) {
        this.amount = value;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String value) {
        this.commission = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String value) {
        this.orderId = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String value) {
        this.failedReason = value;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public String getFinished() {
        return finished;
    }

    public void setFinished(String value) {
        this.finished = value;
    }

    /**
     * The expected shape is {"data": {"id": ..., "attributes": {...}}}. A key that is present but
     * null becomes null. A missing key makes get return null, and calling isJsonNull on it throws
     * NullPointerException. getAsString turns a JSON number into its text, so amount 150.5 becomes
     * "150.5". A nested object or array in a field makes getAsString throw.
     */
    public static PaymentResult parseFromJson(JsonObject jsonObject) {
        PaymentResult result = new PaymentResult();

        // If data is missing, the next get throws NullPointerException; if data is not an object,
        // the cast inside getAsJsonObject throws ClassCastException.
        JsonObject data = jsonObject.getAsJsonObject("data");

        JsonElement idElement = data.get("id");
        result.setId(idElement.isJsonNull() ? null : idElement.getAsString());

        JsonObject attributes = data.getAsJsonObject("attributes");

        JsonElement amountElement = attributes.get("amount");
        result.setAmount(amountElement.isJsonNull() ? null : amountElement.getAsString());

        JsonElement cardIdElement = attributes.get("card_id");
        result.setCardId(cardIdElement.isJsonNull() ? null : cardIdElement.getAsString());

        JsonElement commissionElement = attributes.get("comission");
        result.setCommission(commissionElement.isJsonNull() ? null : commissionElement.getAsString());

        JsonElement currencyElement = attributes.get("currency");
        result.setCurrency(currencyElement.isJsonNull() ? null : currencyElement.getAsString());

        JsonElement descriptionElement = attributes.get("description");
        result.setDescription(descriptionElement.isJsonNull() ? null : descriptionElement.getAsString());

        JsonElement orderIdElement = attributes.get("order_id");
        result.setOrderId(orderIdElement.isJsonNull() ? null : orderIdElement.getAsString());

        JsonElement statusElement = attributes.get("status");
        result.setStatus(statusElement.isJsonNull() ? null : statusElement.getAsString());

        JsonElement failedReasonElement = attributes.get("failed_reason");
        result.setFailedReason(failedReasonElement.isJsonNull() ? null : failedReasonElement.getAsString());

        JsonElement createdElement = attributes.get("created");
        result.setCreated(createdElement.isJsonNull() ? null : createdElement.getAsString());

        JsonElement finishedElement = attributes.get("finished");
        result.setFinished(finishedElement.isJsonNull() ? null : finishedElement.getAsString());

        return result;
    }

    /**
     * A null status makes each of these checks throw NullPointerException. A status outside the
     * four constants makes all four return false. At most one check can be true for a given
     * status.
     */
    public boolean isWaitingConfirmation() {
        return getStatus().equals(WAITING_CONFIRM_STATUS);
    }

    public boolean isSuccessful() {
        return getStatus().equals(SUCCESS_STATUS);
    }

    public boolean isPending() {
        return getStatus().equals(PENDING_STATUS);
    }

    public boolean isFailed() {
        return getStatus().equals(FAILED_STATUS);
    }
}
