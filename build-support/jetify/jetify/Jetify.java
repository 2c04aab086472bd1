/*
 * Runs Jetifier, with its default configuration and previous timestamps kept, over each library
 * file named on the command line, rewriting each file in place. One processor serves every
 * argument, and each file is first written to a sibling ".jetified" file.
 */
package jetify;

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/** Build support: runs the real Jetifier on the libraries built on the old support library (rewritten in place). */
public final class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        for (String arg : args) {
            File in = new File(arg);
            File out = new File(in.getPath() + ".jetified");
            processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
            // The replace happens only after transform2 returns, so a file whose transform throws
            // stays untouched. Files handled before it are already rewritten.
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
