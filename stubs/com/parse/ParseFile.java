// Stand-in for the Parse Android SDK's ParseFile (the real SDK needs a Parse server and unserved
// packages; see Parse.java). A saved file's bytes live in files/parse_files/<unique name> in the
// app's private storage; objects refer to it by that name.
package com.parse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ParseFile {

    private String mName;
    private byte[] mData;
    private boolean mSaved;

    public ParseFile(String name, byte[] data) {
        mName = name;
        mData = data;
    }

    /** A file read back from a stored object: its bytes are read when asked for. */
    ParseFile(String storedName) {
        mName = storedName;
        mSaved = true;
    }

    synchronized String getStoredName() {
        return mName;
    }

    /**
     * A null callback makes the posted task throw on the main thread, whereas the SDK skips the
     * callback when none is given.
     */
    public void saveInBackground(final SaveCallback callback) {
        ParseException error = null;
        try {
            saveNow();
        } catch (ParseException e) {
            error = e;
        }
        final ParseException result = error;
        Parse.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }

    synchronized void saveNow() throws ParseException {
        if (mSaved) {
            return;
        }
        String name = ParseObject.randomId() + "-" + mName;
        try {
            FileOutputStream out = new FileOutputStream(new File(folder(), name));
            try {
                out.write(mData);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
        }
        mName = name;
        mSaved = true;
    }

    public void getDataInBackground(final GetDataCallback callback) {
        byte[] data = null;
        ParseException error = null;
        try {
            data = getData();
        } catch (ParseException e) {
            error = e;
        }
        final byte[] resultData = data;
        final ParseException result = error;
        Parse.post(new Runnable() {
            @Override
            public void run() {
                callback.done(resultData, result);
            }
        });
    }

    private synchronized byte[] getData() throws ParseException {
        if (mData == null) {
            File file = new File(folder(), mName);
            try {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                mData = data;
            } catch (IOException e) {
                throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
            }
        }
        return mData;
    }

    private static File folder() {
        File folder = new File(Parse.context().getFilesDir(), "parse_files");
        folder.mkdirs();
        return folder;
    }
}
