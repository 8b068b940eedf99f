package c.b.a;

/** Stand-in for the LAN server library's listener: b, e, f server events, d a device announcing itself. */
public interface c_2
{
    void b();

    void d(String id, String name, boolean flag, String fifth, String fourth, String extra);

    void e();

    void f();
}
