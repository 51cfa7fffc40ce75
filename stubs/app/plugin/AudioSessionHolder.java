// Stand-in for media3's audio session holder: the latest session id and the handler it is posted on.
package app.plugin;

public class AudioSessionHolder {
    public Integer counter;
    public Object host;
}
