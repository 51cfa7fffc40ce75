// Stand-in for media3's Clock: creates a handler for a looper.
package K;

import android.os.Handler;
import android.os.Looper;

public interface C_2 {
    E_2 a(Looper looper, Handler.Callback callback);
}
