package com.BrataZa.CardReaders;

/**
 * The card data that ReadBaseCardInfo and ReadAllCardInfo return.
 */
public class IDCardInfo {
}
