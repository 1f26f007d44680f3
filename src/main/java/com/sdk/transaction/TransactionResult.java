/*
 * Collects what one card transaction produced: the command and response APDUs in the order they
 * were added, the result data by tag, and the final status. create starts an empty result. begin
 * empties both APDU lists but leaves the result data and status as they were until they are set
 * again. The getters hand out the live lists and map, so changes a caller makes to them show up
 * here.
 */
package com.sdk.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The outcome of a card transaction: its status, its result data by tag and the APDUs exchanged. */
public final class TransactionResult {
    private final List<byte[]> commands = new ArrayList<>();
    private final List<byte[]> responses = new ArrayList<>();
    private Map<String, byte[]> resultTlv;
    private TransactionStatus status;

    public static TransactionResult create() {
        return new TransactionResult();
    }

    public void begin() {
        commands.clear();
        responses.clear();
    }

    public void addCommand(byte[] command) {
        commands.add(command);
    }

    public void addResponse(byte[] response) {
        responses.add(response);
    }

    public List<byte[]> getCommands() {
        return commands;
    }

    public List<byte[]> getResponses() {
        return responses;
    }

    public Map<String, byte[]> getResultTlv() {
        return resultTlv;
    }

    public void setResultTlv(Map<String, byte[]> resultTlv) {
        this.resultTlv = resultTlv;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }
}
