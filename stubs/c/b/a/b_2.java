package c.b.a;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the LAN server library's server that announces the group to the students' machines:
 * keeps its state (listeners, on, announcing, address and config) and opens no socket.
 */
public class b_2
{
    private final Context context;
    private final ArrayList<c_2> listeners = new ArrayList<c_2>();
    private boolean running = false;
    private boolean announcing = false;
    private String address = "";
    private String config = "";

    public b_2(Context context)
    {
        this.context = context;
    }

    public void s(c_2 listener)
    {
        this.listeners.add(listener);
    }

    public void v(c_2 listener)
    {
        this.listeners.remove(listener);
    }

    public void z(boolean on)
    {
        this.running = on;
    }

    public void A(String address, String config)
    {
        this.address = address;
        this.config = config;
        this.announcing = true;
    }

    public void t()
    {
        this.announcing = false;
    }

    public void w()
    {
        this.announcing = false;
        this.address = "";
        this.config = "";
    }

    public void c()
    {
        this.running = true;
    }
}
