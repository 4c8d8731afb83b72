package com.soldelin.core.frontend.payment.log;

/**
 * The area a log message belongs to; its name is the logcat tag.
 */
public enum LoggerTag {
    Initialization,
    Connection,
    ProductsRequest,
    Purchase,
    PendingPurchase,
    Provider,
    CorporateSystems,
    SessionStorage,
    Tracking
}
