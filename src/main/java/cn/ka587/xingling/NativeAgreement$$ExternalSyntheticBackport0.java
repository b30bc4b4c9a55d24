/*
 * Declares an empty public final class with no members of its own.
 */
package cn.ka587.xingling;

public final class NativeAgreement$$ExternalSyntheticBackport0 {}
