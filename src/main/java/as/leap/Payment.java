/*
 * Models one in-app payment event and turns it into the JSON record sent for analytics. The four
 * package-level factories differ only in the Status they pass to create, which checks the required
 * fields and fills a new instance; nothing in the class changes the fields after that. toJson, the
 * EventuallyDTO hook, combines those stored fields with the current user, installation, channel,
 * app and device values. It reads those values each time it is called, so the record reflects
 * state at serialization time, not at creation time.
 */
package as.leap;

import as.leap.utils.DeviceInfo;
import as.leap.utils.JSONDelegate;
import as.leap.utils.LCUtils;
import as.leap.utils.ManifestInfo;
import as.leap.utils.Validator;

import java.util.Date;

import org.json.JSONObject;

public class Payment extends EventuallyDTO {

    private String productId, type;
    private long amount;
    private String currency, title, description;
    private Status status;
    private String sessionId, paySource;
    private boolean isVirtualCurrency;
    private long virtualCurrencyAmount;
    private String mission;
    private String transactionId;

    /**
     * toJson sends the code, not the ordinal, under status, so a canceled payment goes out as 1
     * and an error as 2. Reordering the constants changes nothing on the wire, but changing a code
     * changes what is sent.
     */
    public enum Status {
        BILLING_REQUEST_START(0),
        BILLING_RESPONSE_RESULT_USER_CANCELED(1),
        BILLING_RESPONSE_RESULT_ERROR(2),
        BILLING_RESPONSE_RESULT_OK(3);

        private int code;

        Status(int code) {
            this.code = code;
        }

        public int get() {
            return code;
        }
    }

    static Payment newRequest(String transactionId, String productId, String type, String title,
                              String description, long amount, String currency, String sessionId,
                              String paySource, boolean isVirtualCurrency, long virtualCurrencyAmount,
                              String mission) {
        return create(transactionId, productId, type, title, description, amount, currency,
                Status.BILLING_REQUEST_START, sessionId, paySource, isVirtualCurrency,
                virtualCurrencyAmount, mission);
    }

    static Payment newSuccess(String transactionId, String productId, String type, String title,
                              String description, long amount, String currency, String sessionId,
                              String paySource, boolean isVirtualCurrency,
                              long virtualCurrencyAmount, String mission) {
        return create(transactionId, productId, type, title, description, amount, currency,
                Status.BILLING_RESPONSE_RESULT_OK, sessionId, paySource, isVirtualCurrency,
                virtualCurrencyAmount, mission);
    }

    static Payment newError(String transactionId, String productId, String type, String title,
                            String description, long amount, String currency, String sessionId,
                            String paySource, boolean isVirtualCurrency,
                            long virtualCurrencyAmount, String mission) {
        return create(transactionId, productId, type, title, description, amount, currency,
                Status.BILLING_RESPONSE_RESULT_ERROR, sessionId, paySource, isVirtualCurrency,
                virtualCurrencyAmount, mission);
    }

    static Payment newCanceled(String transactionId, String productId, String type, String title,
                               String description, long amount, String currency, String sessionId,
                               String paySource, boolean isVirtualCurrency,
                               long virtualCurrencyAmount, String mission) {
        return create(transactionId, productId, type, title, description, amount, currency,
                Status.BILLING_RESPONSE_RESULT_USER_CANCELED, sessionId, paySource, isVirtualCurrency,
                virtualCurrencyAmount, mission);
    }

    /**
     * Only currency, paySource, type and productId are null-checked, and amount must pass the
     * non-negative check, so an amount of 0 is accepted. Title, description, sessionId, mission,
     * transactionId and virtualCurrencyAmount are stored as given. All checks run before the
     * instance is built.
     */
    private static Payment create(String transactionId, String productId, String type, String title,
                                  String description, long amount, String currency, Status status,
                                  String sessionId, String paySource, boolean isVirtualCurrency,
                                  long virtualCurrencyAmount,String mission) {
        Validator.assertNotNull(currency, "currency");
        Validator.assertNotNull(paySource, "paySource");
        Validator.assertNotNull(type, "type");
        Validator.assertNotNull(productId, "productId");
        Validator.assertIsPositiveNumberOrZero(amount, "amount");

        Payment payment = new Payment();
        payment.productId = productId;
        payment.type = type;
        payment.title = title;
        payment.description = description;
        payment.amount = amount;
        payment.currency = currency;
        payment.status = status;
        payment.sessionId = sessionId;
        payment.paySource = paySource;
        payment.isVirtualCurrency = isVirtualCurrency;
        payment.virtualCurrencyAmount = virtualCurrencyAmount;
        payment.mission = mission;
        payment.transactionId = transactionId;

        return payment;
    }

    @Override
    JSONObject toJson() {


        // The user, installation time and channel are looked up here rather than stored on the
        // payment, so two calls on the same payment can differ if the current user or installation
        // changed in between.
        String userId = LCUser.getCurrentUserId();
        System.out.println("xyz");
        System.out.println("xyz:"+userId);
        Date date = LCInstallation.getCurrentCreatedTime();
        String channel = LCInstallation.getCurrentChannel();
        // A missing channel aborts serialization with an unchecked exception instead of producing
        // a record without a channel, so callers of toJson must be ready for a RuntimeException.
        if (channel == null) {
            throw new RuntimeException("Please set las_channel in AndroidManifest.xml before using analytics.");
        }

        JSONDelegate delegate = new JSONDelegate()
                .putAlways("os", "android")
                .putAlways("productId", productId)
                .putAlways("type", type)
                .putAlways("priceAmount", amount)
                .putAlways("priceCurrency", currency)
                .putAlways("title", title)
                .putAlways("description", description)
                .putAlways("status", status.get())
                .putAlways("installationId", LCInstallation.getCurrentInstallationId())
                .putAlways("appId", LeapCloud.getApplicationId())
                .putAlways("channel", channel)
                .putAlways("language", DeviceInfo.getLanguage())
                .putAlways("paySource", paySource)
                .putAlways("appVersion", ManifestInfo.getAppVersion(LeapCloud.getApplicationContext()))
                .putAlways("uuid", LCUtils.getUUID())
                .putAlways("userId", userId)
                .putAlways("national", DeviceInfo.getNational())
                .putAlways("transactionId", transactionId)
                .putAlways("sessionId", sessionId);

        // userCreateTime is written in every record: it is the formatted installation creation
        // time, or the number 0 when no creation time is known.
        if (date != null) {
            delegate.putAlways("userCreateTime", formatTime(date.getTime()));
        } else {
            delegate.putAlways("userCreateTime", 0);
        }

        // The three virtual-currency keys are added only for virtual-currency payments, with
        // isVirtualCurrency sent as the string "1". For other payments all three keys are left out
        // rather than set to false or 0.
        if (isVirtualCurrency) {
            delegate.putAlways("isVirtualCurrency", "1")
                    .putAlways("virtualCurrencyAmount", virtualCurrencyAmount)
                    .putAlways("mission", mission);
        }

        return delegate.build();
    }
}
