package image;

import android.content.Context;
import android.net.Uri;

import app.photoedit.PhotoEditFiles;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The picture being edited, read from its uri when it came as one, else from its path; an edited
 * copy of it goes where PhotoEditFiles says.
 */
public class ImageSource {
    private final Uri uri;
    private final String path;

    public ImageSource(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    /**
     * Opens a new stream on each call; null when the picture can't be read.
     */
    public InputStream openStream(Context context) {
        try {
            return uri != null ? context.getContentResolver().openInputStream(uri) : new FileInputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getOutputPath() {
        return PhotoEditFiles.createEditedPath(path);
    }
}
