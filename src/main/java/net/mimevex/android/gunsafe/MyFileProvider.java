package net.mimevex.android.gunsafe;

import androidx.core.content.FileProvider;

/**
 * A FileProvider whose shareable paths come from the file_paths XML resource.
 */
public class MyFileProvider extends FileProvider {
    public MyFileProvider() {
        super(R.xml.file_paths);
    }
}
