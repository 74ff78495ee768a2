package com.talrovik.inviu.ag.service.iiot.config;

/**
 * Changes in Inventory or DeviceLifeCycle linked to gateway device.
 */
public enum DeviceLifeCycleEvent {

    /**
     * ordinal() follows declaration order, so inserting a constant shifts the ordinals of every
     * constant after it.
     */
    Production,

    /**
     * delivery to the customer
     */
    Delivery,

    ReturnToTalroVik,

    /**
     * takeback -> to stock
     */
    TakeBackOnStock,

    ModificationDueToCustomerRequest,

    RemoteForensics,

    /**
     * stock -> to customer
     */
    ShipmentToCustomer,

    Trashed
}
