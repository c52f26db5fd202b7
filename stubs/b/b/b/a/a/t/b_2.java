package b.b.b.a.a.t;

/** Stand-in for the mobile ads SDK's initialisation status. */
public interface b_2 {
}
