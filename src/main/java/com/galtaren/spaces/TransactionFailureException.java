package com.galtaren.spaces;

/**
 * Represents an exception that occurs during a transaction.
 */
public class TransactionFailureException extends SpacesException {
}
