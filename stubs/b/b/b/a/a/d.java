package b.b.b.a.a;

/** Stand-in for the mobile ads SDK's ad request and its builder. */
public class d {

    public d(a_2 builder, Object extra) {
    }

    public static class a_2 {
    }
}
