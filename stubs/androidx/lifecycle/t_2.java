// Stand-in for androidx.lifecycle's ProcessLifecycleOwner: started/resumed counts, pause/stop flags, registry.
package androidx.lifecycle;

public class t_2 {
    public int e;
    public int f;
    public boolean g = true;
    public boolean h = true;
    public final n_2 j = new n_2();
}
