/*
 * Read-only holder of a card's fields. There are no setters or constructor arguments, so the
 * fields are set only by something that writes fields directly.
 */
package com.raltazo.acebell.bean;

/** A bank card of the wallet: bankType 0..2 picks the bank, cardType "0" debit. */
public class BankBean {
    private int bankType;
    private String cardType;
    private String cardNumber;

    public int getBankType() {
        return bankType;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
