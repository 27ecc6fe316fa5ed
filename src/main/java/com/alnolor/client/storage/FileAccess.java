/*
 * Abstracts named-file storage as stream opening, rename, existence check and delete, so callers
 * need not know how names map to paths.
 */
package com.alnolor.client.storage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileAccess {
    public OutputStream openOutput(String f) throws FileNotFoundException;

    public InputStream openInput(String f) throws FileNotFoundException;

    public boolean rename(String f1, String f2);

    public boolean exists(String f);

    public void delete(String f);
}
