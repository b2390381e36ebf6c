/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.galtaren.spaces.txn;

public class TxnConfig {
}
