package com.ralvalix.playerapp;

/**
 * Payout bank account. Only BCPBankAccountCallback names it, as its result type.
 */
public class BankAccount {
}
