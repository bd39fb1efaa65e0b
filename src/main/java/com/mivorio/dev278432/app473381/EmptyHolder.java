/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.mivorio.dev278432.app473381;

public final class EmptyHolder {
}
