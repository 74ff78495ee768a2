package app.media;

import com.obrolio.entities.MediaType;

/**
 * Start-up hook of the media types: ClassPreloader calls initialize so the media-type table is
 * built before the first media widget looks a type up.
 */
public abstract class MediaSupport {

    /** Builds the media-type table and returns the type with the given value, or null. */
    public static MediaType initialize(String value) {
        return MediaType.getMediaTypeByValue(value);
    }
}
