package com.torsato.base;

/**
 * The torsato channel's form of the framework interface; it adds nothing.
 */
public interface ILifecycleBase extends com.ralsatec.base.ILifecycleBase {
}
