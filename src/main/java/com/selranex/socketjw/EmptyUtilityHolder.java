/*
 * Declares a final class with no members beyond a package-private constructor.
 */
package com.selranex.socketjw;

public final class EmptyUtilityHolder {

	EmptyUtilityHolder(){}

}
