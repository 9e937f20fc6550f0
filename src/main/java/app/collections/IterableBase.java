/*
 * Abstract base that adds no members of its own to its superclass.
 */
package app.collections;

import A0.g_2;

public abstract class IterableBase extends g_2 {}
