// Stand-in for the streaming engine's continuation type: something that can be resumed with a value.
package async;

import java.io.IOException;

public interface Callback {
    Object resume(Object value) throws IOException;
}
