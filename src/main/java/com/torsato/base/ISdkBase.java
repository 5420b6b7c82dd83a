package com.torsato.base;

/**
 * The torsato channel's form of the framework interface; it adds nothing.
 */
public interface ISdkBase extends com.ralsatec.base.ISdkBase {
}
