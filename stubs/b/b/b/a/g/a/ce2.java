package b.b.b.a.g.a;

import android.content.Context;

import b.b.b.a.a.t.c_2;

/** Stand-in for the mobile ads SDK's entry point: no ad service is reached, initialising does nothing. */
public class ce2 {

    private static final ce2 instance = new ce2();

    public static ce2 b() {
        return instance;
    }

    public void a(Context context, String appId, c_2 listener) {
    }
}
