/*
 * Static helper that sets whether a window's decor fits system windows.
 */
package app.window;

import android.view.Window;

public abstract class WindowUtils {
   
   public static void fitSystemWindows(Window window, boolean decorFitsSystemWindows) {
      window.setDecorFitsSystemWindows(decorFitsSystemWindows);
   }
}
