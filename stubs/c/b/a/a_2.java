package c.b.a;

/** Stand-in for the LAN server library's device record: b name, c id, d, e, f flag. */
public class a_2
{
    public String b;
    public String c;
    public String d;
    public String e;
    public boolean f;
}
