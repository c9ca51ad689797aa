// Stand-in for the context wrapper of a font library that can't be had here. The app sets no font,
// so it hands back the context it is given.
package d.a.a.a;

import android.content.Context;

public class g_2 {

    public static Context b(Context base) {
        return base;
    }
}
