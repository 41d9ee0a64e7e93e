/*
 * Saves a key string to an app-private file and reads it back. The file name is the
 * diversified_key_ prefix plus the caller's filename. Both methods print I/O errors and swallow
 * them, so nothing is thrown to callers.
 */
package alletor.nedapaccess.com.crypto;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class DiversifiedKeyStorage {

    public static void saveKey(String key, Context context, String filename) {
        try {
            // MODE_PRIVATE replaces any existing file of that name, and try-with-resources closes
            // the writer, which flushes the key to disk.
            try (BufferedWriter fileOutput = new BufferedWriter(
                    new OutputStreamWriter(
                            context.openFileOutput(String.format("diversified_key_%s", filename), Context.MODE_PRIVATE)
                    )
            )) {
                fileOutput.write(key);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String loadKey(Context context, String filename) {
        StringBuffer fileContent = new StringBuffer();

        try {
            try (BufferedReader fileInput = new BufferedReader(
                    new InputStreamReader(context.openFileInput(String.format("diversified_key_%s", filename)))
            )
            ) {
                String line;

                //noinspection ConstantConditions
                while ((line = fileInput.readLine()) != null) {
                    // Lines are appended without their line breaks, so a key that contains
                    // newlines loads back joined into one line.
                    fileContent.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A missing or unreadable file yields an empty string, never null.
        return fileContent.toString();
    }
}
