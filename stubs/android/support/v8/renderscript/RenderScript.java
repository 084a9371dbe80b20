// Stand-in for the RenderScript support library (android.support.v8.renderscript): no registry
// serves it. The app's blur runs in Java (StackBlur); it only creates a context object.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
