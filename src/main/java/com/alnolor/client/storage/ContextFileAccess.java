/*
 * Implements FileAccess on Android by joining each name to Context.getFilesDir() and handing the
 * result to java.io.File and its streams; the directory is looked up again on every call.
 */
package com.alnolor.client.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Resolves all paths against the app's private files directory.
public final class ContextFileAccess implements FileAccess {
    private Context context;

    public ContextFileAccess(Context ctx) {
        context = ctx;
    }

    @Override
    public final OutputStream openOutput(String f) throws FileNotFoundException {
        File file = new File(context.getFilesDir(), f);
        // Missing parent directories are created so nested names like "a/b.dat" can be written; a
        // failed mkdirs surfaces as FileNotFoundException from the stream.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return new FileOutputStream(file);
    }

    @Override
    public final InputStream openInput(String f) throws FileNotFoundException {
        File file = new File(context.getFilesDir(), f);
        return new FileInputStream(file);
    }

    @Override
    public final boolean rename(String f, String f2) {
        return new File(context.getFilesDir(), f).renameTo(new File(context.getFilesDir(), f2));
    }

    @Override
    public final boolean exists(String f) {
        return new File(context.getFilesDir(), f).exists();
    }

    @Override
    public final void delete(String f) {
        // The boolean from File.delete is discarded, so callers cannot tell whether anything was
        // removed.
        new File(context.getFilesDir(), f).delete();
    }
}
