import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every file of a folder into one file in the format ResourceLoader reads. The
 * index holds, per file, its name (UTF), its offset from the start and its size (both unsigned
 * 16-bit), and ends with the key *EOF*; the data follows in index order.
 * Usage: java ResourcePacker.java FOLDER OUTPUT
 */
public class ResourcePacker {
    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles(File::isFile);
        Arrays.sort(files);
        int offset = 2 + "*EOF*".length();
        for (File f : files) {
            offset += 2 + f.getName().length() + 4;
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        for (File f : files) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            out.writeUTF(f.getName());
            out.writeChar(offset);
            out.writeChar(bytes.length);
            data.write(bytes);
            offset += bytes.length;
        }
        out.writeUTF("*EOF*");
        if (offset > 0xFFFF) {
            throw new IOException("packed resources pass 64 KiB: " + offset);
        }
        File target = new File(args[1]);
        target.getParentFile().mkdirs();
        data.writeTo(index);
        Files.write(target.toPath(), index.toByteArray());
    }
}
