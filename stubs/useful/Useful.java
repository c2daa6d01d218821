// Stand-in for the "useful" helper library, which cannot be had: only the two resource readers
// the game calls are written here.
package useful;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Useful {

    private Useful() {
    }

    /**
     * The lines of a UTF-8 text resource on the class path, without their line ends.
     * A missing resource throws IOException.
     */
    public static String[] getResourceStrs(ClassLoader loader, String name) throws IOException {
        InputStream in = loader.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Reads back the String[] that was written to fileName with an ObjectOutputStream.
     */
    public static String[] getResourceStrs(String fileName) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName))) {
            return (String[]) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("not a String[]: " + fileName, e);
        }
    }
}
