// Stand-in for androidx core's fetched font info: result status and font file uri.
package fonts;

import android.net.Uri;

public class FontResult {
    public final int status;
    public final Uri uri;

    public FontResult(int status, Uri uri) {
        this.status = status;
        this.uri = uri;
    }
}
