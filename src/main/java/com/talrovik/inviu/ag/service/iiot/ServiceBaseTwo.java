/*
 * Empty abstract base class with no members or behavior.
 */
package com.talrovik.inviu.ag.service.iiot;

public abstract class ServiceBaseTwo {}
