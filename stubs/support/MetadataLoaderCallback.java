// Stand-in for emoji2's metadata loader callback and media3's upper-case country helper.
package support;

import java.util.Locale;

import emoji.GlyphRepository;

public abstract class MetadataLoaderCallback {
    public abstract void onLoaded(GlyphRepository repository);

    public abstract void onFailed(Throwable error);

    public static String normalizeCountry(String country) {
        return country == null ? null : country.toUpperCase(Locale.US);
    }
}
