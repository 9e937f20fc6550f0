// Stand-in for the app-measurement service interface: the caller only reaches it through its
// ServiceProxy, so it declares nothing of its own.
package app.lifecycle;

import android.os.IInterface;

public interface IAppMeasurementService extends IInterface {
}
