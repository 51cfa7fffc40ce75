// Stand-in for androidx core's fetched font info: result status and font file uri.
package fonts;

import android.net.Uri;

public class FontResult {
    public int status;
    public Uri uri;
}
