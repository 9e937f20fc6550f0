package A0;

/**
 * Empty base of app.collections.IterableBase.
 */
public abstract class g_2 {}
