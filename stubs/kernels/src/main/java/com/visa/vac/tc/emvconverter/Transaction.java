package com.visa.vac.tc.emvconverter;

import java.util.HashMap;

/** Stand-in for the Visa VAC thin client's transaction: what goes in, and what the kernel fills in. */
public class Transaction {
    public String amount;
    public String transactionType;
    public EmvReader emvReader;
    public String cvm;
    public String finalStatus;
    public HashMap<String, byte[]> resultTlv = new HashMap<>();
}
