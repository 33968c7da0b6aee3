import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * Build step, run by exec-maven-plugin as a Java source file: some served libraries (material
 * dialogs, the bottom navigation, crouton) exist only for the old Android support library. This
 * rewrites their AARs in the given directory to the androidx names with Google's jetifier, once
 * per AAR, so that they run beside the app's androidx libraries. AndroidX and material AARs are
 * left alone.
 */
public class Jetify {
    public static void main(String[] args) throws IOException {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, true, null);
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar")
                && !name.startsWith("androidx.") && !name.startsWith("com.google.android.material."));
        for (File aar : aars == null ? new File[0] : aars) {
            File done = new File(aar.getPath() + ".jetified");
            if (done.exists() && done.lastModified() >= aar.lastModified()) continue;
            File out = File.createTempFile("jetified", ".aar");
            out.delete();
            processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
            Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            done.createNewFile();
        }
    }
}
