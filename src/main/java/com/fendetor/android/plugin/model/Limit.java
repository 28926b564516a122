/*
 * Mutable spending-limit model holding an amount, a balance, a currency code, a reset interval, an
 * id and a reset value stored as a long.
 */
package com.fendetor.android.plugin.model;

import java.util.UUID;

public class Limit {

    private double amount;
    private double balance;
    private String currencyCode;
    private ResetInterval resetInterval;
    private UUID id;
    private long reset;

    /**
     * Leaves every field at its Java default, for setters to fill in.
     */
    public Limit() {
    }

    /**
     * Sets only the three given fields; balance stays 0.0, id stays null and reset stays 0.
     */
    public Limit(double amount, String currencyCode, ResetInterval resetInterval) {

        this.amount = amount;
        this.currencyCode = currencyCode;
        this.resetInterval = resetInterval;

    }

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public UUID getId() {
        return id;
    }

    public long getReset() {
        return reset;
    }

    public ResetInterval getResetInterval() {
        return resetInterval;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setReset(long reset) {
        this.reset = reset;
    }

    public void setResetInterval(ResetInterval resetInterval) {
        this.resetInterval = resetInterval;
    }

}
