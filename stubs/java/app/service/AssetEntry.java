// Stand-in for the install-profile writer's per-dex profile entry; AssetStreamLoader holds an array
// of them and uses the type only.
package app.service;

public final class AssetEntry {
}
