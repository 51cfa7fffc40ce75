// Stand-in for a media3 effect task for a job; kind says which step it runs.
package O;

public final class u_2 {
    public final y_2 job;
    public final int kind;

    public u_2(y_2 job, int kind) {
        this.job = job;
        this.kind = kind;
    }
}
