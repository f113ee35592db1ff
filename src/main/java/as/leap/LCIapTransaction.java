/*
 * Describes one in-app purchase for the analytics charge methods: product id, type, price and
 * currency, title, description, order id, pay source, and a virtual-currency flag and amount.
 * Every constructor ends in the full one, which sets the pay source to google_play. The shorter
 * constructors fill a price of 0, USD currency, or null title and description. The object is
 * mutable, and LCGameAnalytics reads its getters and, for failed and cancelled charges, sets the
 * package-private virtual-currency flag to true.
 */
package as.leap;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LCIapTransaction {
    /**
     * 支付渠道：谷歌
     */
    public static final String PAYSOURCE_GOOGLE_PLAY = "google_play";
    /**
     * 支付渠道：亚马逊支付
     */
    public static final String PAYSOURCE_AMAZON_STORE = "amazon_store";
    /**
     * 支付渠道：支付宝
     */
    public static final String PAYSOURCE_ALIPAY = "alipay";
    /**
     * 支付渠道：贝宝
     */
    public static final String PAYSOURCE_PAYPAL = "paypal";
    /**
     * 货币默认单位为美金。
     */
    public static final String DEFAULT_CURRENCY = "USD";
    /**
     * 套餐的类型:产品套餐
     */
    public static final String TYPE_IN_APP = "inapp";
    /**
     * 套餐的类型:订阅套餐
     */
    public static final String TYPE_SUBS = "subs";

    /**
     * SOURCE retention means the StringDef only guides static checks toward TYPE_IN_APP and
     * TYPE_SUBS; at run time any string is accepted by the constructors and setType.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TYPE_IN_APP, TYPE_SUBS})
    public @interface Type {
    }

    private String paySource;
    private String productId;
    private String type;
    private String title;
    private String description;
    /**
     * Stored as a whole number and passed unchanged into Payment and RewardEvents records; no unit
     * is applied here.
     */
    private long priceAmount;
    private String priceCurrency;
    /**
     * Stays null until setOrderId is called, and that null is what the charge records receive.
     */
    private String orderId;
    /**
     * False by default; only code in this package can change it, through the package-private
     * setter.
     */
    private boolean virtualCurrency;
    /**
     * Defaults to 0 unless setVirtualCurrencyAmount is called.
     */
    private long virtualCurrencyAmount;

    /**
     * @param productId     产品套餐对应的id
     * @param type          套餐的类型:产品套餐｜LCIapTransaction.TYPE_IN_APP
     * @param priceAmount   生成该订单货品的售价
     * @param priceCurrency 货币单位
     * @param title         套餐标题
     * @param description   套餐描述
     */
    public LCIapTransaction(String productId, @Type String type, long priceAmount,
                            String priceCurrency, String title, String description) {
        this.productId = productId;
        this.type = type;
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
        this.title = title;
        this.description = description;
        // The pay source is always google_play after construction, whatever the other arguments
        // are; use setPaySource to change it.
        paySource = PAYSOURCE_GOOGLE_PLAY;
    }

    public LCIapTransaction(String productId, @Type String type) {
        // Example: new LCIapTransaction("p1", TYPE_IN_APP) gives price 0, currency "USD", and null
        // title and description.
        this(productId, type, 0, DEFAULT_CURRENCY, null, null);
    }

    public LCIapTransaction(String productId, @Type String type, long priceAmount,
                            String priceCurrency) {
        // Keeps the given price and currency but leaves title and description null.
        this(productId, type, priceAmount, priceCurrency, null, null);
    }


    /**
     * 获取当前订单货品套餐描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置套餐描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 获取当前订单货品或套餐标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置货品名称
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取货币类型
     */
    public String getPriceCurrency() {
        return priceCurrency;
    }

    /**
     * 设置货币类型
     */
    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    /**
     * 获取订单货品或套餐的售价
     */
    public long getPriceAmount() {
        return priceAmount;
    }

    /**
     * 设置订单货品或套餐的售价
     */
    public void setPriceAmount(long priceAmount) {
        this.priceAmount = priceAmount;
    }

    /**
     * 获取当前套餐的类型
     */
    public String getType() {
        return type;
    }

    /**
     * 设置当前的套餐的类型
     *
     * @param type 套餐类型LCIapTransaction.TYPE_IN_APP（产品套餐）｜LCIapTransaction.TYPE_SUBS（订阅套餐）
     */
    public void setType(@Type String type) {
        this.type = type;
    }

    /**
     * 获取当前套餐的id
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 设置套餐id
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * 获取此次订单使用的支付渠道
     */
    public String getPaySource() {
        return paySource;
    }

    /**
     * 设定此次订单支付的渠道
     *
     * @param paySource 支付渠道，请使用LCIapTransaction.PAYSOURCE_GOOGLE_PLAY（谷歌商店）｜LCIapTransaction.PAYSOURCE_AMAZON_STORE（亚马逊商店）｜LCIapTransaction.PAYSOURCE_ALIPAY(支付宝)
     */
    public void setPaySource(String paySource) {
        // Any string is accepted; it is not checked against the PAYSOURCE constants.
        this.paySource = paySource;
    }

    /**
     * 获取此次购买时，是否使用虚拟货币或者虚拟道具
     */
    public boolean isVirtualCurrency() {
        return virtualCurrency;
    }

    /**
     * 设置购买此套餐时，是否使用虚拟货币或者虚拟道具支付
     */
    void setVirtualCurrency(boolean virtualCurrency) {
        // Package-private, so apps cannot set this flag directly.
        this.virtualCurrency = virtualCurrency;
    }

    /**
     * 请调用此方法设置全部支付过程中产生虚拟货币或者虚拟道具数量
     */
    public void setVirtualCurrencyAmount(long virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    /**
     * 获取支付过程中虚拟货币或者虚拟道具的数量
     */
    public long getVirtualCurrencyAmount() {
        return this.virtualCurrencyAmount;
    }

    /**
     * 设置该订单的唯一标识id
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * 获取此次订单的唯一标识id
     */
    public String getOrderId() {
        return orderId;
    }
}
