/*
 * Declares an empty final class with no members.
 */
package com.ralsatec.global.api;

public final class b$$ExternalSyntheticBackport0 {
}
