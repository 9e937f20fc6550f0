// Stand-in for the install-profile writer's diagnostics callback: told when a profile asset is
// stored compressed and given each result code with its data.
package app.service;

public interface AudioCapture {

    public void onAssetCompressed();

    public void onResult(int code, Object data);
}
