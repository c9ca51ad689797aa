/*
 * Immutable holder of four payment-mode labels, read back in a fixed order. The redeem test
 * expects them at spinner positions one to four, after a prompt at position zero, so position 1 is
 * "Qiwi кошелёк" and position 3 is "Мобильный баланс".
 */
package com.obvevo.free.Util;

public class AppSettings {

    private final String firstPaymentMode, secondPaymentMode, thirdPaymentMode, fourthPaymentMode;

    public AppSettings(String firstPaymentMode, String secondPaymentMode, String thirdPaymentMode, String fourthPaymentMode) {
        this.firstPaymentMode = firstPaymentMode;
        this.secondPaymentMode = secondPaymentMode;
        this.thirdPaymentMode = thirdPaymentMode;
        this.fourthPaymentMode = fourthPaymentMode;
    }

    public String getFirstPaymentMode() {
        return firstPaymentMode;
    }

    public String getSecondPaymentMode() {
        return secondPaymentMode;
    }

    public String getThirdPaymentMode() {
        return thirdPaymentMode;
    }

    public String getFourthPaymentMode() {
        return fourthPaymentMode;
    }
}
