// Stand-in for the second part of app.cachekey.CacheKey; callers use it as a type only (equality
// is identity).
package app.keys;

public class SecondaryKey {
}
