/*
 * Implements FileAccess by treating each name as a plain file-system path, so relative names
 * resolve against the process working directory, as java.io.File does.
 */
package com.alnolor.client.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class PlainFileAccess implements FileAccess {

    @Override
    public final OutputStream openOutput(String f) throws FileNotFoundException {
        File file = new File(f);
        // A bare file name has a null parent and skips directory creation.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return new FileOutputStream(file);
    }

    @Override
    public final InputStream openInput(String f) throws FileNotFoundException {
        return new FileInputStream(new File(f));
    }

    @Override
    public final boolean rename(String f, String f2) {
        return new File(f).renameTo(new File(f2));
    }

    @Override
    public final boolean exists(String f) {
        return new File(f).exists();
    }

    @Override
    public final void delete(String f) {
        // File.delete's result is dropped, so a failed delete goes unreported.
        new File(f).delete();
    }

}
